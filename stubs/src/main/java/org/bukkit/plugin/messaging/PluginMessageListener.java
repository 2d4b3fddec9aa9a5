// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives plugin messages a client (or a proxy, through a client's connection) sends on a channel. */
@FunctionalInterface
public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
