// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/** A "namespace:key" identifier. */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !valid(namespace, "._-")) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (key == null || !valid(key, "/._-")) throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** "ns:key" or "key" (namespace minecraft); null when not a valid key. */
    public static NamespacedKey fromString(String s) {
        // Null or empty input gives null here, where Bukkit's fromString throws
        // IllegalArgumentException.
        if (s == null || s.isEmpty()) return null;
        int c = s.indexOf(':');
        try {
            return c < 0 ? minecraft(s) : new NamespacedKey(c == 0 ? MINECRAFT : s.substring(0, c), s.substring(c + 1));
        } catch (IllegalArgumentException e) { return null; }
    }

    private static boolean valid(String s, String extra) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!(ch >= 'a' && ch <= 'z') && !(ch >= '0' && ch <= '9') && extra.indexOf(ch) < 0) return false;
        }
        return true;
    }

    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey && ((NamespacedKey) o).namespace.equals(namespace) && ((NamespacedKey) o).key.equals(key);
    }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
