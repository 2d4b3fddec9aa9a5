// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's 41 slots: hotbar 0-8, main 9-35, armor 36-39, off hand 40. */
final class SPlayerInventory extends SInventory implements PlayerInventory {
    private final HumanEntity owner;
    private volatile int held;

    SPlayerInventory(HumanEntity owner) {
        super(owner, 41, owner.getName());
        this.owner = owner;
    }

    @Override int storageSize() { return 36; }
    @Override public HumanEntity getHolder() { return owner; }
    @Override public ItemStack getItemInMainHand() { return slots[held] == null ? new ItemStack(org.bukkit.Material.AIR) : slots[held]; }
    @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
    @Override public ItemStack getItemInOffHand() { return slots[40] == null ? new ItemStack(org.bukkit.Material.AIR) : slots[40]; }
    @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    @Override public ItemStack getItemInHand() { return getItemInMainHand(); }
    @Override public void setItemInHand(ItemStack item) { setItemInMainHand(item); }
    @Override public int getHeldItemSlot() { return held; }

    @Override public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }
}
