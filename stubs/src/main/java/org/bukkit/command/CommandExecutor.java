// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {
    /** false: the command's usage is shown to the sender. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
