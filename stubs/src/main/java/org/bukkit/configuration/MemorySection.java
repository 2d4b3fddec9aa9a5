// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A configuration section kept in memory: values and child sections in insertion order. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    protected MemorySection() {}

    /** A section holding the values of a map read from YAML; nested maps become sections. */
    protected MemorySection(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet())
            map.put(String.valueOf(e.getKey()), e.getValue() instanceof Map ? new MemorySection((Map<?, ?>) e.getValue()) : e.getValue());
    }

    /** The value at a dotted path, or null. */
    private Object get(String path) {
        MemorySection s = this;
        int start = 0, dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            Object o = s.map.get(path.substring(start, dot));
            if (!(o instanceof MemorySection)) return null;
            s = (MemorySection) o;
            start = dot + 1;
        }
        return s.map.get(path.substring(start));
    }

    @Override public int getInt(String path, int def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    @Override public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (!(get(path) instanceof List<?> l)) return out;
        for (Object o : l) {
            if (o instanceof Number) out.add(((Number) o).intValue());
            else if (o instanceof String) try { out.add(Integer.valueOf(((String) o).trim())); } catch (NumberFormatException ignored) {}
        }
        return out;
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }
}
