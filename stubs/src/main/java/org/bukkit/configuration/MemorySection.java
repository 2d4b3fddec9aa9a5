// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A configuration section kept in memory: values and child sections in insertion order. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String name;

    protected MemorySection() { this.name = ""; }
    protected MemorySection(String name) { this.name = name; }

    @Override public String getName() { return name; }

    @Override public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(out, "", deep);
        return out;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection)
                ((MemorySection) e.getValue()).collect(out, prefix + e.getKey() + ".", true);
        }
    }

    /** The section holding the last path element, creating sections on the way when asked. */
    private MemorySection parent(String path, boolean create) {
        MemorySection s = this;
        int start = 0, dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            String k = path.substring(start, dot);
            Object o = s.map.get(k);
            if (!(o instanceof MemorySection)) {
                if (!create) return null;
                MemorySection c = new MemorySection(k);
                s.map.put(k, c);
                o = c;
            }
            s = (MemorySection) o;
            start = dot + 1;
        }
        return s;
    }

    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    @Override public Object get(String path) { return get(path, null); }

    @Override public Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty()) return this;
        MemorySection s = parent(path, false);
        if (s == null) return def;
        Object v = s.map.get(last(path));
        return v == null ? def : v;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isSet(String path) { return get(path) != null; }

    @Override public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        if (value instanceof Map) { createSection(path, (Map<?, ?>) value); return; }
        MemorySection s = parent(path, value != null);
        if (s == null) return;
        if (value == null) s.map.remove(last(path)); else s.map.put(last(path), value);
    }

    @Override public ConfigurationSection createSection(String path) {
        MemorySection s = parent(path, true);
        MemorySection c = new MemorySection(last(path));
        s.map.put(last(path), c);
        return c;
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection c = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) c.set(String.valueOf(e.getKey()), e.getValue());
        return c;
    }

    @Override public String getString(String path) { return getString(path, null); }
    @Override public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
    }
    @Override public boolean isString(String path) { return get(path) instanceof String; }

    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }
    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }

    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : def;
    }
    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }

    @Override public double getDouble(String path) { return getDouble(path, 0); }
    @Override public double getDouble(String path, double def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    @Override public long getLong(String path) { return getLong(path, 0); }
    @Override public long getLong(String path, long def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    @Override public List<?> getList(String path) { return getList(path, null); }
    @Override public List<?> getList(String path, List<?> def) {
        Object v = get(path);
        return v instanceof List ? (List<?>) v : def;
    }
    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override public List<String> getStringList(String path) {
        List<?> l = getList(path);
        if (l == null) return new ArrayList<>();
        List<String> out = new ArrayList<>();
        for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }

    @Override public List<Integer> getIntegerList(String path) {
        List<?> l = getList(path);
        if (l == null) return new ArrayList<>();
        List<Integer> out = new ArrayList<>();
        for (Object o : l) {
            if (o instanceof Number) out.add(((Number) o).intValue());
            else if (o instanceof Character) out.add((int) (Character) o);
            else if (o instanceof String) try { out.add(Integer.valueOf(((String) o).trim())); } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    /** This section's values as plain nested maps. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet())
            out.put(e.getKey(), e.getValue() instanceof MemorySection ? ((MemorySection) e.getValue()).toMap() : e.getValue());
        return out;
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + name + "', keys=" + Collections.unmodifiableSet(new LinkedHashSet<>(map.keySet())) + "]"; }
}
