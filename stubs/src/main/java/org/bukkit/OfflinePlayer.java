// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

/** A player known to the server, online or not. */
public interface OfflinePlayer extends ServerOperator {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    /** The online player, or null. */
    Player getPlayer();
    boolean hasPlayedBefore();
}
