/*
 * Passes two player events to core modules after other listeners have settled them: a move into
 * another block goes to the afk module with the destination block, and each teleport's start goes
 * to the back module. Each handler looks its module up per event and does nothing when it is
 * missing, of another type or off.
 */
package crux.server.bukkit;

import crux.server.core.Afk;
import crux.server.core.Back;
import crux.server.core.Module;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/** Player events the modules need that CruxBukkit does not listen to: moves for afk, teleports for back. */
final class CruxEvents implements Listener {
    private final CruxBukkit plugin;

    private CruxEvents(CruxBukkit plugin) { this.plugin = plugin; }

    static void install(CruxBukkit plugin) {
        plugin.getServer().getPluginManager().registerEvents(new CruxEvents(plugin), plugin);
    }

    /** A move to another block is activity. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onMove(PlayerMoveEvent e) {
        Location f = e.getFrom(), t = e.getTo();
        // Moves inside one block are ignored, e.g. 10.2,64,5.9 to 10.8,64,5.1 stays in block
        // 10,64,5; a null destination is ignored too.
        if (t == null || (f.getBlockX() == t.getBlockX() && f.getBlockY() == t.getBlockY() && f.getBlockZ() == t.getBlockZ())) return;
        Module m = plugin.crux.module("afk");
        if (m instanceof Afk && m.on())
            ((Afk) m).moved(plugin.crux, plugin.wrap(e.getPlayer()), t.getWorld().getName(), t.getBlockX(), t.getBlockY(), t.getBlockZ());
    }

    /** Remembers where the teleport started, for /back. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onTeleport(PlayerTeleportEvent e) {
        Module m = plugin.crux.module("back");
        Location f = e.getFrom();
        // The origin's world name is needed, so an origin without a world is skipped.
        if (m instanceof Back && m.on() && f.getWorld() != null)
            ((Back) m).from(e.getPlayer().getUniqueId(), f.getWorld().getName(), f.getX(), f.getY(), f.getZ());
    }
}
