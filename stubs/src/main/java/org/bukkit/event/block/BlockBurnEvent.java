// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** Fire destroys a block. */
public class BlockBurnEvent extends CancellableBlockEvent {
    public BlockBurnEvent(Block block) { super(block); }
}
