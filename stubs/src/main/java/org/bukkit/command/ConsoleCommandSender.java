// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {}
