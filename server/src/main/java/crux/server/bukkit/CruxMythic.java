/*
 * Registers a listener that turns every MythicMobs death with a player killer into an rpg kill
 * keyed by the mob type's internal name; CruxRpgBridge.kill then checks that the rpg module is on
 * and picks the thread to run on.
 */
package crux.server.bukkit;

import io.lumine.mythic.bukkit.events.MythicMobDeathEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Counts players' kills of MythicMobs mobs into the rpg stats, keyed by the mob type's name. */
final class CruxMythic implements Listener {
    private final CruxBukkit plugin;

    private CruxMythic(CruxBukkit plugin) { this.plugin = plugin; }

    static void install(CruxBukkit plugin) {
        plugin.getServer().getPluginManager().registerEvents(new CruxMythic(plugin), plugin);
    }

    @EventHandler(priority = EventPriority.MONITOR) public void onMythicDeath(MythicMobDeathEvent e) {
        // A death with no player killer or no mob type counts for nobody.
        if (!(e.getKiller() instanceof Player) || e.getMobType() == null) return;
        CruxRpgBridge.kill(plugin, plugin.crux, plugin.folia, e.getKiller().getUniqueId(), e.getMobType().getInternalName());
    }
}
