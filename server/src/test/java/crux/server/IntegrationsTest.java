/*
 * Checks the Vault and PlaceholderAPI bridges by putting a small plug-in named after either one on
 * the StandIn class path. Other fetches the Permission and Economy providers from the Bukkit
 * services manager and echoes the provider names and results to the console. perms.json and
 * economy.json are then read back to confirm the changes were stored. A third test checks that
 * damaging a spawned mob to death counts as a kill in /stats.
 */
package crux.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crux.server.lib.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The other plug-ins' integrations CruxBukkit.onEnable wires on the stand-in host. */
class IntegrationsTest {
    @TempDir Path dir;

    /**
     * A test-only plug-in standing for Vault or PlaceholderAPI (by the name its plugin.yml gives).
     * Its command "/vault OP UUID [ARG]" calls the Permission and Economy providers registered with
     * the services manager and answers "PERMS/ECONOMY OP RESULT".
     */
    public static final class Other extends JavaPlugin {
        @Override public boolean onCommand(CommandSender s, Command c, String label, String[] a) {
            // Both registrations are fetched for every call, so both providers must be registered
            // even for an operation that uses only one.
            Permission perm = Bukkit.getServicesManager().getRegistration(Permission.class).getProvider();
            Economy eco = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
            // a[1] must be a UUID string; a[0] picks the operation and a[2] is its argument.
            OfflinePlayer p = Bukkit.getOfflinePlayer(UUID.fromString(a[1]));
            Object r;
            switch (a[0]) {
                case "has": r = perm.playerHas(null, p, a[2]); break;
                case "group": r = perm.playerAddGroup(null, p, a[2]); break;
                case "deposit": r = eco.depositPlayer(p, Double.parseDouble(a[2])).transactionSuccess(); break;
                case "withdraw": r = eco.withdrawPlayer(p, Double.parseDouble(a[2])).transactionSuccess(); break;
                // Any other operation, such as balance, reads the balance.
                default: r = eco.getBalance(p);
            }
            // The provider names come first, so the output reads "Crux/Crux ..." when Crux
            // registers both.
            s.sendMessage(perm.getName() + "/" + eco.getName() + " " + a[0] + " " + r);
            return true;
        }
    }

    /** A stand-in whose class path also holds a plugin.yml naming Other as the plug-in called name. */
    private StandIn with(String name) throws Exception {
        Path cp = Files.createDirectories(dir.resolve("other"));
        // The plugin.yml lets the host load Other under the given name and declares its vault
        // command.
        Files.writeString(cp.resolve("plugin.yml"), "name: " + name + "\nmain: " + Other.class.getName()
                + "\nversion: '1'\ncommands:\n  vault: {}\n");
        StandIn s = new StandIn(dir);
        s.classPath.add(cp);
        return s;
    }

    @Test
    void vaultFindsCruxPermissionsAndEconomy() throws Exception {
        // v prefixes each step so it runs as a console command.
        String alex = StandIn.id("Alex"), steve = StandIn.id("Steve"), v = "console vault ";
        StandIn s = with("Vault").write("perms.json", "{\"players\": {\"" + alex + "\": [\"admin\"]}}");
        StandIn.Out out = s.run(v + "has " + alex + " crux.admin", v + "has " + steve + " crux.admin", v + "group " + steve + " admin",
                v + "has " + steve + " crux.admin", v + "deposit " + steve + " 5", v + "withdraw " + steve + " 7",
                v + "withdraw " + steve + " 2", v + "balance " + steve);
        out.expect(v + "has " + alex + " crux.admin", "[console] Crux/Crux has true");
        out.expect(v + "has " + steve + " crux.admin", "[console] Crux/Crux has false");
        out.expect(v + "group " + steve + " admin", "[console] Crux/Crux group true");
        out.expect(v + "has " + steve + " crux.admin", "[console] Crux/Crux has true");
        // Balance trace: deposit 5; withdrawing 7 fails with only 5; withdrawing 2 succeeds,
        // leaving 5 - 2 = 3.
        out.expect(v + "deposit " + steve + " 5", "[console] Crux/Crux deposit true");
        out.expect(v + "withdraw " + steve + " 7", "[console] Crux/Crux withdraw false");
        out.expect(v + "withdraw " + steve + " 2", "[console] Crux/Crux withdraw true");
        out.expect(v + "balance " + steve, "[console] Crux/Crux balance 3.0");
        // The group added through Vault must be saved under Steve in perms.json.
        String perms = JsonParser.parseString(s.read("perms.json")).getAsJsonObject().getAsJsonObject("players").get(steve).toString();
        assertEquals("[\"admin\"]", perms);
        assertEquals(3.0, JsonParser.parseString(s.read("economy.json")).getAsJsonObject().get(steve).getAsDouble());
    }

    @Test
    void placeholderApiFillsTheUiLines() throws Exception {
        // The header is a PlaceholderAPI placeholder. After /nick, the next tab update shows the
        // new nickname.
        StandIn.Out out = with("PlaceholderAPI").write("config.json", "{\"ui\": {\"header\": \"%crux_nick%\", \"footer\": \"F\"}}")
                .run("join Steve", "tick 20", "Steve /nick Stevie", "tick 20");
        StandIn.Out.has(out.next("join Steve", "tick 20"), "[tab Steve] header \"Steve\" footer \"F\"");
        StandIn.Out.has(out.next("Steve /nick Stevie", "tick 20"), "[tab Steve] header \"Stevie\" footer \"F\"");
    }

    @Test
    void playerKillsOfMobsCountInTheStats() throws Exception {
        // #1 names the first spawned mob, and 100 damage kills it.
        StandIn.Out out = new StandIn(dir).run("mob world 0 64 0 zombie", "join Steve", "damage Steve #1 100", "Steve /stats");
        out.next("mob world 0 64 0 zombie", "join Steve");
        out.expect("damage Steve #1 100", "[death] zombie #1 killed by Steve");
        out.expect("Steve /stats", "[to Steve] Stats of Steve: broken 0, placed 0, deaths 0, advancements 0, kills 1");
        // printed searches the whole output for the spawn line.
        assertTrue(out.printed("[spawn] zombie #1 at world"), out.toString());
    }
}
