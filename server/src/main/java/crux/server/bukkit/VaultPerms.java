/*
 * Answers Vault's permission calls from crux.perms. register puts one instance, bound to the Crux
 * core, into Bukkit's services manager at normal priority, and each override turns the
 * OfflinePlayer into its UUID and forwards it. The world argument is never read. The add and
 * remove calls report success whatever crux.perms did, since the methods they call return nothing
 * here.
 */
package crux.server.bukkit;

import crux.server.core.Crux;

import java.util.List;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;

/** Vault permission provider over crux's perms.json: nodes and groups per player, every world alike. */
final class VaultPerms extends Permission {
    private final Crux crux;

    private VaultPerms(Crux crux) { this.crux = crux; }

    static void register(CruxBukkit plugin, Crux crux) {
        Bukkit.getServicesManager().register(Permission.class, new VaultPerms(crux), plugin, ServicePriority.Normal);
    }

    @Override public String getName() { return "Crux"; }
    /**
     * Vault sees the provider as enabled only while crux's perms module is.
     */
    @Override public boolean isEnabled() { return crux.perms.enabled(); }

    @Override public boolean playerHas(String world, OfflinePlayer player, String permission) {
        return crux.perms.has(player.getUniqueId(), permission);
    }

    @Override public boolean playerAdd(String world, OfflinePlayer player, String permission) {
        crux.perms.add(player.getUniqueId(), permission);
        // Always true, because the change made by add is not checked.
        return true;
    }

    @Override public boolean playerRemove(String world, OfflinePlayer player, String permission) {
        crux.perms.remove(player.getUniqueId(), permission);
        return true;
    }

    @Override public String[] getPlayerGroups(String world, OfflinePlayer player) {
        // The order is crux.perms's own, and getPrimaryGroup relies on it by taking the first
        // entry.
        return crux.perms.groups(player.getUniqueId()).toArray(new String[0]);
    }

    /** The first group the player is in; "default" for none. */
    @Override public String getPrimaryGroup(String world, OfflinePlayer player) {
        List<String> g = crux.perms.groups(player.getUniqueId());
        // Groups [admin, builder] give "admin"; an empty list gives "default" even though the
        // player is in no group of that name.
        return g.isEmpty() ? "default" : g.get(0);
    }

    @Override public boolean playerAddGroup(String world, OfflinePlayer player, String group) {
        crux.perms.addGroup(player.getUniqueId(), group);
        return true;
    }

    @Override public boolean playerRemoveGroup(String world, OfflinePlayer player, String group) {
        crux.perms.removeGroup(player.getUniqueId(), group);
        return true;
    }
}
