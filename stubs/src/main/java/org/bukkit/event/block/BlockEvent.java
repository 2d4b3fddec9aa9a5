// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event about a block. */
public abstract class BlockEvent extends Event {
    protected Block block;

    protected BlockEvent(Block block) { this.block = block; }

    public final Block getBlock() { return block; }
}
