// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** A liquid flows (or a dragon egg teleports) from one block into another. */
public class BlockFromToEvent extends CancellableBlockEvent {
    private final Block to;

    public BlockFromToEvent(Block block, Block toBlock) { super(block); this.to = toBlock; }

    public Block getToBlock() { return to; }
}
