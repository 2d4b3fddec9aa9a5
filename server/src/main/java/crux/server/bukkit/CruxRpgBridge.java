package crux.server.bukkit;

import crux.server.core.Crux;
import crux.server.core.Module;
import crux.server.core.Rpg;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/** Counts players' mob kills into the rpg stats. */
final class CruxRpgBridge implements Listener {
    private final CruxBukkit plugin;
    private final Crux crux;
    private final boolean folia;

    private CruxRpgBridge(CruxBukkit plugin, Crux crux, boolean folia) { this.plugin = plugin; this.crux = crux; this.folia = folia; }

    static void install(CruxBukkit plugin, Crux crux, boolean folia) {
        plugin.getServer().getPluginManager().registerEvents(new CruxRpgBridge(plugin, crux, folia), plugin);
    }

    /** A mob killed by a player counts, keyed by its type ("minecraft:zombie"). */
    @EventHandler(priority = EventPriority.MONITOR) public void onDeath(EntityDeathEvent e) {
        LivingEntity dead = e.getEntity();
        Player killer = dead.getKiller();
        if (killer == null || dead instanceof Player) return;
        String mob = "minecraft:" + dead.getType().name().toLowerCase(Locale.ROOT);
        kill(plugin, crux, folia, killer.getUniqueId(), mob);
    }

    /** Hands the kill to the rpg module when it is on; on Folia through the global thread, where the
     *  modules run. */
    static void kill(CruxBukkit plugin, Crux crux, boolean folia, UUID id, String mob) {
        Module m = crux.module("rpg");
        if (!(m instanceof Rpg) || !m.on()) return;
        if (folia) plugin.runSync(() -> ((Rpg) m).kill(id, mob));
        else ((Rpg) m).kill(id, mob);
    }
}
