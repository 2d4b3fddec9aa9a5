// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package standin.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in's numbering of block states, one for the whole run: id 0 is "minecraft:air", a fixed
 * starting table follows, and any other well-formed state gets the next id the first time it is seen.
 * This is the stand-in's own numbering, not the game's.
 */
public final class Registry {

    private Registry() {}

    /** the starting table, in id order. */
    private static final String[] START = {
        "minecraft:air",
        "minecraft:stone",
        "minecraft:granite",
        "minecraft:diorite",
        "minecraft:andesite",
        "minecraft:deepslate[axis=y]",
        "minecraft:dirt",
        "minecraft:grass_block[snowy=false]",
        "minecraft:bedrock",
        "minecraft:sand",
        "minecraft:gravel",
        "minecraft:water[level=0]",
        "minecraft:lava[level=0]",
        "minecraft:coal_ore",
        "minecraft:iron_ore",
        "minecraft:copper_ore",
        "minecraft:gold_ore",
        "minecraft:redstone_ore[lit=false]",
        "minecraft:lapis_ore",
        "minecraft:emerald_ore",
        "minecraft:diamond_ore",
        "minecraft:deepslate_coal_ore",
        "minecraft:deepslate_iron_ore",
        "minecraft:deepslate_copper_ore",
        "minecraft:deepslate_gold_ore",
        "minecraft:deepslate_redstone_ore[lit=false]",
        "minecraft:deepslate_lapis_ore",
        "minecraft:deepslate_emerald_ore",
        "minecraft:deepslate_diamond_ore",
        "minecraft:nether_quartz_ore",
        "minecraft:nether_gold_ore",
        "minecraft:netherrack",
        "minecraft:end_stone",
        "minecraft:oak_log[axis=y]",
        "minecraft:cave_air",
        "minecraft:void_air",
        "minecraft:cobblestone",
        "minecraft:tuff",
        "minecraft:calcite",
        "minecraft:clay",
        "minecraft:sandstone",
        "minecraft:snow_block",
        "minecraft:ice",
        "minecraft:grass_block[snowy=true]",
        "minecraft:oak_planks",
        "minecraft:glass",
    };

    public static final int AIR = 0;
    private static final int CAVE_AIR = 34, VOID_AIR = 35;

    /** canonical state to id. */
    private static final Map<String, Integer> IDS = new ConcurrentHashMap<>();
    /** any string already seen, as given, to its id (-1 malformed); saves parsing on every lookup. */
    private static final Map<String, Integer> SEEN = new ConcurrentHashMap<>();
    /** id to canonical state; guarded by itself. */
    private static final List<String> STATES = new ArrayList<>();

    static {
        for (final String s : START) add(canonical(s));
        if (!"minecraft:cave_air".equals(STATES.get(CAVE_AIR)) || !"minecraft:void_air".equals(STATES.get(VOID_AIR)))
            throw new IllegalStateException("starting table out of order");
    }

    private static int add(final String canon) {
        synchronized (STATES) {
            final Integer had = IDS.get(canon);
            if (had != null) return had;
            final int id = STATES.size();
            STATES.add(canon);
            IDS.put(canon, id);
            return id;
        }
    }

    /** the id of a state string, giving a new id to a state not seen before; -1 if malformed. */
    public static int id(final String state) {
        if (state == null) return -1;
        final Integer seen = SEEN.get(state);
        if (seen != null) return seen;
        final String canon = canonical(state);
        final int id;
        if (canon == null) id = -1;
        else {
            final Integer had = IDS.get(canon);
            id = had != null ? had : add(canon);
        }
        SEEN.put(state, id);
        return id;
    }

    /** the canonical state string of an id, or null if no state has it. */
    public static String state(final int id) {
        synchronized (STATES) {
            return id >= 0 && id < STATES.size() ? STATES.get(id) : null;
        }
    }

    /** how many ids are given out so far. */
    public static int size() {
        synchronized (STATES) {
            return STATES.size();
        }
    }

    /** air, cave air and void air: what a chunk section does not count as a block. */
    public static boolean isAir(final int id) {
        return id == AIR || id == CAVE_AIR || id == VOID_AIR;
    }

    /**
     * The canonical form of a state string, or null if malformed: "ns:name" (the namespace
     * "minecraft" when missing), then the properties, if any, in sorted key order as
     * "[k=v,k2=v2]". Lower case is kept as the game writes it; upper case letters are taken as
     * lower case. Empty brackets are dropped.
     */
    public static String canonical(final String state) {
        if (state == null) return null;
        String s = state.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.isEmpty()) return null;
        String props = null;
        final int open = s.indexOf('[');
        if (open >= 0) {
            if (!s.endsWith("]") || s.indexOf('[', open + 1) >= 0 || s.indexOf(']') != s.length() - 1) return null;
            props = s.substring(open + 1, s.length() - 1);
            s = s.substring(0, open);
        } else if (s.indexOf(']') >= 0) return null;
        final int colon = s.indexOf(':');
        final String ns = colon < 0 ? "minecraft" : s.substring(0, colon);
        final String name = colon < 0 ? s : s.substring(colon + 1);
        if (!word(ns, "_-.") || !word(name, "_-./")) return null;
        final StringBuilder out = new StringBuilder(ns.length() + name.length() + 16).append(ns).append(':').append(name);
        if (props == null || props.isEmpty()) return out.toString();
        final TreeMap<String, String> sorted = new TreeMap<>();
        for (final String kv : props.split(",", -1)) {
            final int eq = kv.indexOf('=');
            if (eq < 0) return null;
            final String k = kv.substring(0, eq).trim(), v = kv.substring(eq + 1).trim();
            if (!word(k, "_") || !word(v, "_") || sorted.put(k, v) != null) return null;
        }
        out.append('[');
        boolean first = true;
        for (final Map.Entry<String, String> e : sorted.entrySet()) {
            if (!first) out.append(',');
            first = false;
            out.append(e.getKey()).append('=').append(e.getValue());
        }
        return out.append(']').toString();
    }

    /** a non-empty run of a-z, 0-9 and the extra characters given. */
    private static boolean word(final String s, final String extra) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && extra.indexOf(c) < 0) return false;
        }
        return true;
    }
}
