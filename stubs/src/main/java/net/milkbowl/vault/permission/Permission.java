// Stand-in for Vault's API (VaultAPI): not the real API, only the members the plug-in uses; see README "The stand-in host".
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;

/** A permission provider that other plug-ins find through the services manager. The world argument
 *  may be null (every world). */
public abstract class Permission {
    public abstract String getName();
    public abstract boolean isEnabled();
    public abstract boolean playerHas(String world, OfflinePlayer player, String permission);
    public abstract boolean playerAdd(String world, OfflinePlayer player, String permission);
    public abstract boolean playerRemove(String world, OfflinePlayer player, String permission);
    public abstract String[] getPlayerGroups(String world, OfflinePlayer player);
    public abstract String getPrimaryGroup(String world, OfflinePlayer player);
    public abstract boolean playerAddGroup(String world, OfflinePlayer player, String group);
    public abstract boolean playerRemoveGroup(String world, OfflinePlayer player, String group);
}
