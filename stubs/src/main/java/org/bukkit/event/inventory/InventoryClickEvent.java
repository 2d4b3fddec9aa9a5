// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player clicks a slot of an open view (raw slots: the top inventory first, then the player's). */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot; this.click = click;
    }

    /** The slot's index within the clicked inventory. */
    public int getSlot() { return transaction.convertSlot(rawSlot); }
    /** The inventory the slot is in; null outside the window. */
    public Inventory getClickedInventory() { return transaction.getInventory(rawSlot); }
    public boolean isRightClick() { return click.isRightClick(); }
}
