// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block state: the block and its properties. */
public interface BlockData extends Cloneable {
    Material getMaterial();
    /** The state as text, e.g. "minecraft:oak_log[axis=y]" (properties in name order). */
    String getAsString();
    BlockData clone();
}
