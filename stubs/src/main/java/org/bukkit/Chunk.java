// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/** A 16x16 column of a world. */
public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Block getBlock(int x, int y, int z);
    Entity[] getEntities();
    BlockState[] getTileEntities();
    boolean isLoaded();
    boolean isForceLoaded();
    void setForceLoaded(boolean forced);
}
