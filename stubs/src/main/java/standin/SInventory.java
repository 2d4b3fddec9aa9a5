// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** An inventory: slots, a holder, a title and the players looking at it. */
class SInventory implements Inventory {
    private final InventoryHolder holder;
    final ItemStack[] slots;
    final String title;
    final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    SInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    /** The slots addItem fills (all of them here). */
    int storageSize() { return slots.length; }

    @Override public int getSize() { return slots.length; }
    @Override public ItemStack getItem(int index) { return slots[index]; }

    @Override public void setItem(int index, ItemStack item) { slots[index] = Items.empty(item) ? null : item.clone(); }

    @Override public ItemStack[] getContents() { return slots.clone(); }

    @Override public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            if (Items.empty(item)) continue;
            int rest = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                ItemStack s = slots[i];
                if (s == null || !s.isSimilar(item) || s.getAmount() >= max) continue;
                int put = Math.min(rest, max - s.getAmount());
                s.setAmount(s.getAmount() + put);
                rest -= put;
            }
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                if (slots[i] != null) continue;
                int put = Math.min(rest, max);
                ItemStack s = item.clone();
                s.setAmount(put);
                slots[i] = s;
                rest -= put;
            }
            if (rest > 0) {
                ItemStack l = item.clone();
                l.setAmount(rest);
                left.put(n, l);
            }
        }
        return left;
    }

    @Override public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (Items.empty(slots[i])) return i;
        return -1;
    }

    @Override public void clear() { java.util.Arrays.fill(slots, null); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    @Override public String toString() { return "Inventory{\"" + title + "\", " + slots.length + " slots}"; }
}
