// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Service providers by service class; the highest priority wins, the first registered among equals. */
final class SServices implements ServicesManager {
    private final List<RegisteredServiceProvider<?>> all = new ArrayList<>();

    /**
     * Registering and unregistering fire no ServiceRegisterEvent or ServiceUnregisterEvent here.
     * Bukkit's services manager calls those events through the plugin manager.
     */
    @Override public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        all.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        Collections.sort(all);
    }

    @Override public synchronized void unregisterAll(Plugin plugin) { all.removeIf(r -> r.getPlugin() == plugin); }
    @Override public synchronized void unregister(Object provider) { all.removeIf(r -> r.getProvider() == provider); }

    @Override public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    @SuppressWarnings("unchecked")
    @Override public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        for (RegisteredServiceProvider<?> r : all) if (r.getService() == service) return (RegisteredServiceProvider<T>) r;
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> r : all) if (r.getService() == service) out.add((RegisteredServiceProvider<T>) r);
        return out;
    }

    @Override public <T> boolean isProvidedFor(Class<T> service) { return getRegistration(service) != null; }
}
