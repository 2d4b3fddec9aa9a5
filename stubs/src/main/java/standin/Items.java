// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Item stacks as printed: "minecraft:diamond x3 \"Name\" (lore: a | b)". */
final class Items {
    private Items() {}

    static boolean empty(ItemStack st) { return st == null || st.getType().isAir() || st.getAmount() <= 0; }

    static String describe(ItemStack st) {
        if (empty(st)) return "air";
        StringBuilder b = new StringBuilder(st.getType().getKey().toString()).append(" x").append(st.getAmount());
        if (st.hasItemMeta()) {
            ItemMeta m = st.getItemMeta();
            if (m.hasDisplayName()) b.append(" \"").append(Out.flat(m.getDisplayName())).append('"');
            if (m.hasLore()) b.append(" (lore: ").append(Out.flat(String.join(" | ", m.getLore()))).append(')');
            if (m instanceof SkullMeta && ((SkullMeta) m).hasOwner()) b.append(" (head of ").append(((SkullMeta) m).getOwner()).append(')');
        }
        return b.toString();
    }

    /** The non-empty slots: "0=minecraft:stone x1, 4=..." or "(empty)". */
    static String slots(ItemStack[] items) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (empty(items[i])) continue;
            if (b.length() > 0) b.append(", ");
            b.append(i).append('=').append(describe(items[i]));
        }
        return b.length() == 0 ? "(empty)" : b.toString();
    }
}
