// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A command: a name, its usage and description, and what it does. */
public abstract class Command {
    private final String name;
    private String label;
    protected String description;
    protected String usageMessage;
    private List<String> aliases;
    private String permission;
    private String permissionMessage;

    protected Command(String name) { this(name, "", "/" + name, new ArrayList<>()); }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
    }

    /** Runs the command; false when it failed. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Completions of the last argument: by default the online players whose name starts with it. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        if (args.length == 0) return Collections.emptyList();
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers())
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) out.add(p.getName());
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    public String getName() { return name; }
    public String getLabel() { return label; }
    public boolean setLabel(String label) { this.label = label; return true; }
    public String getDescription() { return description; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public Command setPermissionMessage(String message) { this.permissionMessage = message; return this; }

    /** Whether the sender may run it; tells the sender when not. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        String m = permissionMessage == null ? "I'm sorry, but you do not have permission to perform this command." : permissionMessage;
        if (!m.isEmpty()) for (String line : m.replace("<permission>", permission).split("\n")) target.sendMessage(line);
        return false;
    }

    @Override public String toString() { return getClass().getName() + "(" + name + ")"; }
}
