// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

/** A block explodes (a bed in the nether, a respawn anchor); blocks left in the list are destroyed. */
public class BlockExplodeEvent extends CancellableBlockEvent {
    private final List<Block> blocks;
    private float yield;

    public BlockExplodeEvent(Block what, List<Block> blocks, float yield) { super(what); this.blocks = blocks; this.yield = yield; }

    public List<Block> blockList() { return blocks; }
    public float getYield() { return yield; }
    public void setYield(float yield) { this.yield = yield; }
}
