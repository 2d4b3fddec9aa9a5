// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The base of a plug-in's main class. The host constructs it with the no-argument constructor and
 * hands it its server, description, data folder and logger (through {@code init}) before onLoad.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    public JavaPlugin() {}

    /** Called once by the host (by reflection) right after construction. */
    final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        if (this.server != null) throw new IllegalStateException("Plugin already initialized");
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override public final Server getServer() { return server; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public final String getName() { return description.getName(); }
    @Override public final boolean isEnabled() { return enabled; }

    /** Turns the plug-in on (onEnable) or off (onDisable); the plugin manager calls it. */
    protected final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    /** This plug-in's command of that name (from plugin.yml), or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand c = server.getPluginCommand(name.toLowerCase(java.util.Locale.ROOT));
        if (c == null) c = server.getPluginCommand(description.getName().toLowerCase(java.util.Locale.ROOT) + ":" + name.toLowerCase(java.util.Locale.ROOT));
        return c != null && c.getPlugin() == this ? c : null;
    }

    /** A resource of the plug-in's jar, or null. */
    public InputStream getResource(String filename) { return getClass().getClassLoader().getResourceAsStream(filename); }

    @Override public String toString() { return description == null ? getClass().getName() : description.getFullName(); }
}
