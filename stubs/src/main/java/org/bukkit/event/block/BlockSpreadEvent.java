// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** A block spreads from another (grass, mycelium, fire, vines). */
public class BlockSpreadEvent extends BlockFormEvent {
    public BlockSpreadEvent(Block block) { super(block); }
}
