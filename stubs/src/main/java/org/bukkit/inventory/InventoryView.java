// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * An open window: a top inventory over the player's own. Raw slots count the top inventory's slots
 * first, then the player's 27 main slots (9-35) and hotbar (0-8).
 */
public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    /** The inventory a raw slot is in; null outside the window. */
    Inventory getInventory(int rawSlot);
    /** The index within its inventory of a raw slot. */
    int convertSlot(int rawSlot);
    ItemStack getItem(int rawSlot);
    void setItem(int rawSlot, ItemStack item);
    int countSlots();
    void close();
}
