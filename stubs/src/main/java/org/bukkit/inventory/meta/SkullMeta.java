// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** A player head's meta: whose skin it shows. */
public interface SkullMeta extends ItemMeta {
    boolean hasOwner();
    @Deprecated String getOwner();
    @Deprecated boolean setOwner(String owner);
    OfflinePlayer getOwningPlayer();
    boolean setOwningPlayer(OfflinePlayer owner);
    @Override SkullMeta clone();
}
