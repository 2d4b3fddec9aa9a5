// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** The console: may do everything; what it is told is printed "[console] ...". */
final class SConsole implements ConsoleCommandSender {
    private final SServer server;

    SConsole(SServer server) { this.server = server; }

    @Override public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) Out.line("[console] " + line);
    }

    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }
    @Override public boolean isPermissionSet(String name) { return true; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public PermissionAttachment addAttachment(Plugin plugin) { return new PermissionAttachment(plugin, this); }
    @Override public void removeAttachment(PermissionAttachment attachment) {}
    @Override public void recalculatePermissions() {}
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
}
