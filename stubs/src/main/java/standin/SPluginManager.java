// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-ins, and their {@link EventHandler} methods: an event goes to every handler whose
 * parameter type it is an instance of, by priority (LOWEST first, MONITOR last; registration order
 * within a priority), skipping handlers with ignoreCancelled once the event is cancelled.
 */
final class SPluginManager implements PluginManager {
    private final SServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private volatile List<Handler> sorted = List.of();

    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final Class<?> type;
        final EventPriority priority;
        final boolean ignoreCancelled;

        Handler(Plugin plugin, Listener listener, Method method, EventHandler h) {
            this.plugin = plugin; this.listener = listener; this.method = method;
            this.type = method.getParameterTypes()[0]; this.priority = h.priority(); this.ignoreCancelled = h.ignoreCancelled();
        }
    }

    SPluginManager(SServer server) { this.server = server; }

    void add(Plugin p) { synchronized (plugins) { plugins.put(p.getName(), p); } }

    @Override public Plugin getPlugin(String name) {
        synchronized (plugins) {
            Plugin p = plugins.get(name);
            if (p == null) for (Plugin q : plugins.values()) if (q.getName().equalsIgnoreCase(name)) return q;
            return p;
        }
    }

    @Override public Plugin[] getPlugins() { synchronized (plugins) { return plugins.values().toArray(new Plugin[0]); } }
    @Override public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    @Override public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugin.isEnabled(); }

    @Override public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        server.registerCommands(plugin);
        try {
            // Only the plug-in's own setEnabled runs here. Bukkit's loader also calls a
            // PluginEnableEvent after enabling a plug-in, and this stub never does.
            setEnabled(plugin, true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), t);
            disablePlugin(plugin);
        }
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            // No PluginDisableEvent is called here, unlike Bukkit's loader, which calls one when
            // it disables a plug-in.
            setEnabled(plugin, false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.scheduler().cancelTasks(plugin);
        server.services().unregisterAll(plugin);
        server.messenger().unregisterAll(plugin);
        synchronized (handlers) {
            handlers.removeIf(h -> h.plugin == plugin);
            resort();
        }
    }

    /** JavaPlugin.setEnabled (protected), as the loader calls it. */
    private static void setEnabled(Plugin plugin, boolean on) throws Throwable {
        if (!(plugin instanceof JavaPlugin)) throw new IllegalArgumentException("Not a JavaPlugin: " + plugin);
        Method m = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
        m.setAccessible(true);
        try { m.invoke(plugin, on); } catch (InvocationTargetException e) { throw e.getCause(); }
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (plugin == null || listener == null) throw new IllegalArgumentException("Listener and plugin cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        List<Handler> found = new ArrayList<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler h = m.getAnnotation(EventHandler.class);
                if (h == null || m.isBridge() || m.isSynthetic()) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                    continue;
                }
                m.setAccessible(true);
                found.add(new Handler(plugin, listener, m, h));
            }
        }
        synchronized (handlers) {
            handlers.addAll(found);
            resort();
        }
    }

    private void resort() {
        List<Handler> l = new ArrayList<>(handlers);
        l.sort(Comparator.comparing(h -> h.priority)); // stable: registration order within a priority
        sorted = l;
    }

    @Override public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        if (!event.isAsynchronous() && !server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        for (Handler h : sorted) {
            // Here any handler whose parameter type the event is an instance of receives it. In
            // Bukkit a handler sits on the HandlerList of the nearest class that declares one, so
            // it misses subclass events that keep their own list, and registering for a type with
            // no such class throws.
            if (!h.type.isInstance(event)) continue;
            if (h.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            if (!h.plugin.isEnabled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), e);
            }
        }
    }
}
