// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes metas: a head's meta for player heads, a plain one for everything else but air. */
final class SItemFactory implements ItemFactory {
    @Override public ItemMeta getItemMeta(Material material) {
        if (material == null || material.isAir()) return null;
        return material == Material.PLAYER_HEAD ? new SSkullMeta() : new SItemMeta();
    }
}
