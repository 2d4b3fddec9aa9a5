// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/** A player acts on an open inventory view; cancelled, nothing moves. */
public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private boolean cancel;

    protected InventoryInteractEvent(InventoryView view) { super(view); }

    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
