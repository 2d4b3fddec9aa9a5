// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player drags the cursor stack over several slots of an open view. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private final Map<Integer, ItemStack> added;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> slots) { super(view); this.added = slots; }

    public Map<Integer, ItemStack> getNewItems() { return Collections.unmodifiableMap(added); }
    public Set<Integer> getRawSlots() { return added.keySet(); }
}
