/*
 * Exposes crux's balances to other plugins as a Vault Economy service. register builds one
 * instance bound to the Crux core and hands it to Bukkit's services manager, and each call then
 * forwards to crux.extras by the player's UUID. Deposits and withdrawals report the balance read
 * back after the change, and a negative amount is refused before crux.extras is touched.
 */
package crux.server.bukkit;

import crux.server.core.Crux;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;

/** Vault economy provider over crux's balances (economy.json). */
final class VaultEco implements Economy {
    private final Crux crux;

    private VaultEco(Crux crux) { this.crux = crux; }

    static void register(CruxBukkit plugin, Crux crux) {
        Bukkit.getServicesManager().register(Economy.class, new VaultEco(crux), plugin, ServicePriority.Normal);
    }

    @Override public String getName() { return "Crux"; }
    @Override public boolean isEnabled() { return crux.extras.enabled(); }
    /**
     * Locale.ROOT gives two decimals with a dot whatever the server's locale: 3.5 gives "3.50",
     * 1234.567 gives "1234.57".
     */
    @Override public String format(double amount) { return String.format(Locale.ROOT, "%.2f", amount); }
    @Override public double getBalance(OfflinePlayer player) { return crux.extras.balance(player.getUniqueId()); }
    /**
     * Equal counts as enough: a balance of 10 has 10.
     */
    @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        // A negative deposit would act as a withdrawal, so it fails and the balance stays as it
        // was.
        if (amount < 0) return new EconomyResponse(amount, getBalance(player), ResponseType.FAILURE, "Cannot deposit a negative amount");
        crux.extras.deposit(player.getUniqueId(), amount);
        return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
    }

    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) return new EconomyResponse(amount, getBalance(player), ResponseType.FAILURE, "Cannot withdraw a negative amount");
        // Whether the withdrawal went through is crux.extras's answer; the balance reported below
        // is read after the call either way.
        boolean ok = crux.extras.withdraw(player.getUniqueId(), amount);
        return new EconomyResponse(amount, getBalance(player), ok ? ResponseType.SUCCESS : ResponseType.FAILURE,
                ok ? null : "Insufficient funds");
    }
}
