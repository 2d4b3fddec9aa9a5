// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** A block forms by itself (snow falling, ice freezing, concrete hardening). */
public class BlockFormEvent extends BlockGrowEvent {
    public BlockFormEvent(Block block) { super(block); }
}
