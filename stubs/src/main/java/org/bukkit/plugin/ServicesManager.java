// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.plugin;

import java.util.Collection;

/** Services plug-ins provide to each other (an economy, permissions). */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregisterAll(Plugin plugin);
    void unregister(Object provider);
    /** The highest-priority provider, or null. */
    <T> T load(Class<T> service);
    /** The highest-priority registration, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);
    <T> boolean isProvidedFor(Class<T> service);
}
