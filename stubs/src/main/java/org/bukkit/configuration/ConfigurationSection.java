// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.configuration;

import java.util.List;

/** A tree of values addressed by dotted paths ("a.b.c"). */
public interface ConfigurationSection {
    int getInt(String path, int def);
    boolean getBoolean(String path, boolean def);
    boolean isList(String path);
    List<Integer> getIntegerList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
