// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

/** A block explodes (a bed in the nether, a respawn anchor); blocks left in the list are destroyed. */
public class BlockExplodeEvent extends CancellableBlockEvent {
    private final List<Block> blocks;

    public BlockExplodeEvent(Block what, List<Block> blocks) { super(what); this.blocks = blocks; }

    public List<Block> blockList() { return blocks; }
}
