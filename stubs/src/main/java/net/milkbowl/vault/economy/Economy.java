// Stand-in for Vault's API (VaultAPI): not the real API, only the members the plug-in uses; see README "The stand-in host".
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy provider that other plug-ins find through the services manager. */
public interface Economy {
    String getName();
    boolean isEnabled();
    /** An amount as players read it. */
    String format(double amount);
    double getBalance(OfflinePlayer player);
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
