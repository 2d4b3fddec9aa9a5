// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item stack lying on the ground. */
public interface Item extends Entity {
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
}
