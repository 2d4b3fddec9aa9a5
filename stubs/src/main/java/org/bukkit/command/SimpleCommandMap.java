// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;

/** The server's command map: commands kept by lower-case label in {@link #knownCommands}. */
public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();
    private final Server server;

    public SimpleCommandMap(Server server) { this.server = server; }

    @Override public boolean register(String fallbackPrefix, Command command) { return register(command.getName(), fallbackPrefix, command); }

    @Override public synchronized boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = put(label, command, false, fallbackPrefix);
        // Aliases whose plain label is taken stay in the command's alias list, and
        // command.register(this) is never called; Bukkit removes such aliases, then calls it.
        for (String alias : command.getAliases()) put(alias.toLowerCase(Locale.ROOT).trim(), command, true, fallbackPrefix);
        if (!registered) command.setLabel(fallbackPrefix + ":" + label);
        return registered;
    }

    private boolean put(String label, Command command, boolean alias, String prefix) {
        knownCommands.put(prefix + ":" + label, command);
        if (knownCommands.containsKey(label)) return false; // taken: only the prefixed label
        knownCommands.put(label, command);
        if (!alias) command.setLabel(label);
        return true;
    }

    @Override public synchronized Command getCommand(String label) {
        return label == null ? null : knownCommands.get(label.toLowerCase(Locale.ROOT));
    }

    @Override public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] parts = commandLine.split(" ", -1);
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) return false;
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            target.execute(sender, label, args);
        } catch (CommandException e) {
            throw e;
        } catch (Throwable t) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, t);
        }
        return true;
    }

    @Override public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        Command target = getCommand(parts[0]);
        if (parts.length == 1) { // the label itself
            List<String> out = new ArrayList<>();
            synchronized (this) {
                // Offers every matching label with a slash, unchecked against permissions; Bukkit
                // skips commands the sender cannot use and adds the slash only for players.
                for (String k : knownCommands.keySet()) if (k.startsWith(parts[0].toLowerCase(Locale.ROOT))) out.add("/" + k);
            }
            out.sort(String.CASE_INSENSITIVE_ORDER);
            return out;
        }
        if (target == null) return null;
        return target.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** All known commands, each once. */
    public synchronized List<Command> getCommands() {
        List<Command> out = new ArrayList<>();
        for (Command c : knownCommands.values()) if (!out.contains(c)) out.add(c);
        return out;
    }

    public Server getServer() { return server; }
}
