// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player the server knows of; keeps what the player had on leaving (position, inventory). */
final class SOffline implements OfflinePlayer {
    private final SServer server;
    private final UUID id;
    volatile String name;
    volatile boolean played;
    volatile Location lastLocation;
    volatile ItemStack[] inventory;

    SOffline(SServer server, UUID id, String name) { this.server = server; this.id = id; this.name = name; }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.getPlayer(id) != null; }
    @Override public Player getPlayer() { return server.getPlayer(id); }
    @Override public boolean hasPlayedBefore() { return played; }
    @Override public boolean isOp() { return server.isOp(id); }

    @Override public void setOp(boolean op) {
        Player p = getPlayer();
        if (p != null) p.setOp(op);
        else server.setOp(id, name, op);
    }

    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer && ((OfflinePlayer) o).getUniqueId().equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "OfflinePlayer{name=" + name + "}"; }
}
