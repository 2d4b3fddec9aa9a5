// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

/** Who runs a command: a player or the console. */
public interface CommandSender extends Permissible {
    void sendMessage(String message);
    void sendMessage(String... messages);
    String getName();
    Server getServer();
}
