// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** A block grows by itself (crops, sugar cane). */
public class BlockGrowEvent extends CancellableBlockEvent {
    public BlockGrowEvent(Block block) { super(block); }
}
