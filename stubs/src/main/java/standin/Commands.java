// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The few commands of the server itself: op, deop, list, say, stop (the game's) and plugins. */
final class Commands {
    private Commands() {}

    static List<BukkitCommand> all(SServer server) {
        List<BukkitCommand> l = new ArrayList<>();
        l.add(new Vanilla(server, "op", "<player>", "minecraft.command.op"));
        l.add(new Vanilla(server, "deop", "<player>", "minecraft.command.deop"));
        l.add(new Vanilla(server, "list", "", null));
        l.add(new Vanilla(server, "say", "<message>", "minecraft.command.say"));
        l.add(new Vanilla(server, "stop", "", "minecraft.command.stop"));
        l.add(new Plugins(server));
        return l;
    }

    /** A command of the game itself. */
    static final class Vanilla extends BukkitCommand {
        private final SServer server;

        Vanilla(SServer server, String name, String args, String permission) {
            super(name, "A Minecraft command", "/" + name + (args.isEmpty() ? "" : " " + args), new ArrayList<>());
            this.server = server;
            setPermission(permission);
        }

        @Override public boolean execute(CommandSender sender, String label, String[] args) {
            if (!testPermission(sender)) return true;
            switch (getName()) {
                case "op":
                case "deop": {
                    if (args.length != 1) { sender.sendMessage("Usage: " + getUsage()); return false; }
                    OfflinePlayer o = server.getOfflinePlayerIfCached(args[0]);
                    if (o == null) o = server.getOfflinePlayer(SServer.offlineId(args[0]));
                    String name = o.getName() != null ? o.getName() : args[0];
                    boolean op = getName().equals("op");
                    if (o.isOp() == op) { sender.sendMessage(op ? "Nothing changed. The player already is an operator" : "Nothing changed. The player is not an operator"); return true; }
                    if (o instanceof Player) o.setOp(op); else server.setOp(o.getUniqueId(), name, op);
                    sender.sendMessage(op ? "Made " + name + " a server operator" : "Made " + name + " no longer a server operator");
                    return true;
                }
                case "list": {
                    List<String> names = new ArrayList<>();
                    for (Player p : server.getOnlinePlayers()) names.add(p.getName());
                    sender.sendMessage("There are " + names.size() + " of a max of " + server.getMaxPlayers() + " players online: " + String.join(", ", names));
                    return true;
                }
                case "say":
                    if (args.length == 0) { sender.sendMessage("Usage: " + getUsage()); return false; }
                    server.broadcastMessage("[" + (sender instanceof Player ? sender.getName() : "Server") + "] " + String.join(" ", args));
                    return true;
                case "stop":
                    sender.sendMessage("Stopping the server");
                    server.shutdown();
                    return true;
                default:
                    return false;
            }
        }
    }

    /** Lists the plug-ins. */
    static final class Plugins extends BukkitCommand {
        private final SServer server;

        Plugins(SServer server) {
            // No permission is set, so any sender may run this command in this stub, whereas
            // Bukkit's plugins command requires bukkit.command.plugins.
            super("plugins", "Gets a list of plugins running on the server", "/plugins", List.of("pl"));
            this.server = server;
        }

        @Override public boolean execute(CommandSender sender, String label, String[] args) {
            List<String> names = new ArrayList<>();
            // A disabled plug-in is marked with a " (disabled)" suffix in this stub, whereas
            // Bukkit shows enabled plug-ins in green and disabled ones in red.
            for (Plugin p : server.getPluginManager().getPlugins()) names.add(p.getName() + (p.isEnabled() ? "" : " (disabled)"));
            sender.sendMessage("Plugins (" + names.size() + "): " + String.join(", ", names));
            return true;
        }
    }
}
