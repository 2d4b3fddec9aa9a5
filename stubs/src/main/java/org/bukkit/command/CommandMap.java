// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.command;

import java.util.List;

/** The commands the server knows, by label. */
public interface CommandMap {
    /** Registers under "fallbackPrefix:name" and, when free, under its plain name and aliases; true if the plain name was free. */
    boolean register(String fallbackPrefix, Command command);
    boolean register(String label, String fallbackPrefix, Command command);
    /** The command for a label ("name" or "prefix:name"), or null. */
    Command getCommand(String label);
    /** Runs a command line (no leading slash); false when no command has that label. */
    boolean dispatch(CommandSender sender, String commandLine) throws CommandException;
    /** Completions for a partial command line, or null when no command has that label. */
    List<String> tabComplete(CommandSender sender, String commandLine);
}
