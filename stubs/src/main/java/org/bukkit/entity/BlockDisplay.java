// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/** An entity that shows a block state. */
public interface BlockDisplay extends Display {
    BlockData getBlock();
    void setBlock(BlockData block);
}
