// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An item stack on the ground. */
public final class SItem extends SEntity implements Item {
    private volatile ItemStack stack;

    SItem(SServer server, Location at, ItemStack stack) { super(server, at, EntityType.ITEM, UUID.randomUUID()); this.stack = stack; }

    @Override public ItemStack getItemStack() { return stack.clone(); }

    @Override public void setItemStack(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) throw new IllegalArgumentException("Cannot set an empty stack");
        this.stack = stack.clone();
    }

    @Override String details() { return " " + Items.describe(stack); }
}
