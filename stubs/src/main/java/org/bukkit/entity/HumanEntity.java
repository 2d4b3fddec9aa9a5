// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human: has an inventory and can look into others. */
public interface HumanEntity extends LivingEntity, org.bukkit.inventory.InventoryHolder {
    @Override PlayerInventory getInventory();
    /** Opens the inventory for this human; the view of it, or null when it did not open. */
    InventoryView openInventory(Inventory inventory);
    /** The open view; null when none is open. */
    InventoryView getOpenInventory();
    void closeInventory();
    /** The stack held on the cursor while an inventory is open; null when empty. */
    org.bukkit.inventory.ItemStack getItemOnCursor();
}
