// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

/** An item's display name and lore. */
class SItemMeta implements ItemMeta {
    /**
     * Only a display name and lore are held, so equals and hashCode compare just these two;
     * Bukkit's item meta also carries enchantments, item flags and other data that take part in
     * its comparisons.
     */
    private String displayName;
    private List<String> lore;

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }

    @Override public SItemMeta clone() {
        try {
            SItemMeta c = (SItemMeta) super.clone();
            if (lore != null) c.lore = new ArrayList<>(lore);
            return c;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }

    @Override public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        SItemMeta m = (SItemMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore); }
    @Override public String toString() { return "ItemMeta{name=" + displayName + ", lore=" + lore + "}"; }
}
