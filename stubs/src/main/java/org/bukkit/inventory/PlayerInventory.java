// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * A player's inventory: 0-8 the hotbar, 9-35 the rest, 36-39 boots, leggings, chestplate, helmet,
 * 40 the off hand.
 */
public interface PlayerInventory extends Inventory {
    @Override HumanEntity getHolder();
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    @Deprecated ItemStack getItemInHand();
    @Deprecated void setItemInHand(ItemStack item);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}
