// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.command.defaults;

import java.util.List;

import org.bukkit.command.Command;

/** A command the server itself (or code at run time) provides. */
public abstract class BukkitCommand extends Command {
    protected BukkitCommand(String name) { super(name); }
    protected BukkitCommand(String name, String description, String usageMessage, List<String> aliases) {
        super(name, description, usageMessage, aliases);
    }
}
