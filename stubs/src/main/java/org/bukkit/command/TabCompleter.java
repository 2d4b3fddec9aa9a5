// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.command;

import java.util.List;

/** Completes a command's last argument. */
public interface TabCompleter {
    /** The completions, or null for the default (online player names). */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
