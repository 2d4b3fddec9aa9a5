// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player is teleported. */
public class PlayerTeleportEvent extends PlayerMoveEvent {
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to) { this(player, from, to, TeleportCause.UNKNOWN); }
    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to); this.cause = cause; }

    public TeleportCause getCause() { return cause; }

    /** Why the teleport happens. */
    public enum TeleportCause { ENDER_PEARL, COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, SPECTATE, UNKNOWN }
}
