// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.inventory.meta;

import java.util.List;

/** An item's extra data: its display name and lore. */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    /** A copy of the lore lines, or null. */
    List<String> getLore();
    void setLore(List<String> lore);
    ItemMeta clone();
}
