// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes item metas. */
public interface ItemFactory {
    /** A new empty meta for the material; null for air. */
    ItemMeta getItemMeta(Material material);
}
