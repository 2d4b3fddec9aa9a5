// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** A block fades, melts or dries away by itself (ice, snow, coral, fire). */
public class BlockFadeEvent extends CancellableBlockEvent {
    public BlockFadeEvent(Block block) { super(block); }
}
