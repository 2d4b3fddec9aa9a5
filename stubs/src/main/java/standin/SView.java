// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** An open window: the top inventory over the player's own (main slots, then hotbar). */
final class SView implements InventoryView {
    final SInventory top;
    private final SPlayerInventory bottom;
    private final SPlayer player;

    SView(SInventory top, SPlayer player) {
        this.top = top;
        this.bottom = (SPlayerInventory) player.getInventory();
        this.player = player;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public String getTitle() { return top.title; }
    @Override public int countSlots() { return top.getSize() + 36; }

    @Override public Inventory getInventory(int raw) {
        if (raw == OUTSIDE || raw < 0 || raw >= countSlots()) return null;
        return raw < top.getSize() ? top : bottom;
    }

    @Override public int convertSlot(int raw) {
        if (raw < top.getSize()) return raw;
        int i = raw - top.getSize();
        return i < 27 ? i + 9 : i - 27;
    }

    @Override public ItemStack getItem(int raw) {
        Inventory inv = getInventory(raw);
        return inv == null ? null : inv.getItem(convertSlot(raw));
    }

    @Override public void setItem(int raw, ItemStack item) {
        Inventory inv = getInventory(raw);
        if (inv != null) inv.setItem(convertSlot(raw), item);
    }

    @Override public void close() { player.closeInventory(); }
}
