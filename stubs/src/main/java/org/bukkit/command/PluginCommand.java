// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command a plug-in declares in its plugin.yml; runs through the plug-in's executor. */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled())
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
        if (!testPermission(sender)) return true;
        boolean ok;
        try {
            // Always hands the command to the owning plug-in's onCommand, unlike Bukkit, which
            // calls the executor set through setExecutor, defaulting to the plug-in.
            ok = owningPlugin.onCommand(sender, this, commandLabel, args);
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin " + owningPlugin.getName(), t);
        }
        if (!ok && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        return ok;
    }

    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = null;
        try {
            out = owningPlugin.onTabComplete(sender, this, alias, args);
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias + "' in plugin " + owningPlugin.getName(), t);
        }
        return out == null ? super.tabComplete(sender, alias, args) : out;
    }

    public Plugin getPlugin() { return owningPlugin; }
}
