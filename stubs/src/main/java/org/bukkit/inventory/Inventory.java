// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

/** Slots holding item stacks (null: an empty slot). */
public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** A copy of the slots, in order. */
    ItemStack[] getContents();
    /** Sets the slots in order; IllegalArgumentException when there are more items than slots. */
    void setContents(ItemStack[] items) throws IllegalArgumentException;
    /** Adds the stacks, filling similar stacks first; what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;
    int firstEmpty();
    void clear();
    InventoryHolder getHolder();
    List<HumanEntity> getViewers();
}
