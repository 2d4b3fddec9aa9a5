// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;

/**
 * Block states as text: "minecraft:name[prop=value,...]" with every property of the block, in name
 * order, defaults filled in. The stand-in knows the blocks of {@link Material} and their properties.
 */
final class Blocks {
    private Blocks() {}

    /**
     * Only the blocks listed in the static block below have properties in this stub; any other
     * block is treated as having none, even one that has properties in the game, so a property
     * given for it is rejected.
     */
    private static final Map<Material, TreeMap<String, String>> DEFAULTS = new EnumMap<>(Material.class);
    /** Blocks that carry a block entity (chests, signs, heads...). */
    static final Set<Material> TILES = EnumSet.of(Material.FURNACE, Material.CHEST, Material.ENDER_CHEST, Material.BARREL,
        Material.HOPPER, Material.SPAWNER, Material.BEACON, Material.ENCHANTING_TABLE, Material.OAK_SIGN, Material.PLAYER_HEAD,
        Material.COMMAND_BLOCK);

    private static void props(String props, Material... ms) {
        TreeMap<String, String> m = new TreeMap<>();
        for (String kv : props.split(",")) m.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        for (Material x : ms) DEFAULTS.put(x, m);
    }

    static {
        props("snowy=false", Material.GRASS_BLOCK, Material.PODZOL, Material.MYCELIUM);
        props("axis=y", Material.DEEPSLATE, Material.OAK_LOG, Material.SPRUCE_LOG, Material.BIRCH_LOG, Material.JUNGLE_LOG,
            Material.ACACIA_LOG, Material.DARK_OAK_LOG);
        props("moisture=0", Material.FARMLAND);
        props("layers=1", Material.SNOW);
        props("level=0", Material.WATER, Material.LAVA);
        props("lit=false", Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE);
        props("distance=7,persistent=false,waterlogged=false", Material.OAK_LEAVES, Material.SPRUCE_LEAVES, Material.BIRCH_LEAVES);
        props("stage=0", Material.OAK_SAPLING);
        props("half=lower", Material.TALL_GRASS);
        props("age=0", Material.CACTUS, Material.SUGAR_CANE, Material.WHEAT);
        props("east=false,north=false,south=false,waterlogged=false,west=false", Material.GRAY_STAINED_GLASS_PANE, Material.OAK_FENCE);
        props("unstable=false", Material.TNT);
        props("facing=north,lit=false", Material.FURNACE);
        props("facing=north,type=single,waterlogged=false", Material.CHEST);
        props("facing=north,waterlogged=false", Material.ENDER_CHEST, Material.LADDER);
        props("facing=north,open=false", Material.BARREL);
        props("enabled=true,facing=down", Material.HOPPER);
        props("facing=north", Material.ANVIL);
        props("type=bottom,waterlogged=false", Material.OAK_SLAB);
        props("facing=north,half=bottom,shape=straight,waterlogged=false", Material.OAK_STAIRS);
        props("facing=north,half=lower,hinge=left,open=false,powered=false", Material.OAK_DOOR);
        props("rotation=0,waterlogged=false", Material.OAK_SIGN);
        props("eye=false,facing=north", Material.END_PORTAL_FRAME);
        props("powered=false,rotation=0", Material.PLAYER_HEAD);
        props("waterlogged=false", Material.BARRIER);
        props("conditional=false,facing=north", Material.COMMAND_BLOCK);
    }

    /** The block's default state. */
    static String state(Material m) { return canonical(m.getKey().toString()); }

    /** The full state string of a state text; IllegalArgumentException when it names no known block or property. */
    static String canonical(String data) {
        if (data == null) throw new IllegalArgumentException("Block data cannot be null");
        String s = data.trim();
        String props = null;
        int open = s.indexOf('[');
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Could not parse data: " + data);
            props = s.substring(open + 1, s.length() - 1);
            s = s.substring(0, open);
        }
        if (s.indexOf(':') < 0) s = "minecraft:" + s;
        if (!s.startsWith("minecraft:")) throw new IllegalArgumentException("Unknown block " + s);
        String name = s.substring(10);
        Material m = Material.getMaterial(name.toUpperCase(java.util.Locale.ROOT));
        if (m == null || !m.isBlock() || !name.equals(m.getKey().getKey())) throw new IllegalArgumentException("Unknown block " + s);
        TreeMap<String, String> defs = DEFAULTS.get(m);
        TreeMap<String, String> out = defs == null ? new TreeMap<>() : new TreeMap<>(defs);
        if (props != null && !props.trim().isEmpty()) {
            for (String kv : props.split(",", -1)) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv.trim() : kv.substring(0, eq).trim();
                String v = eq < 0 ? "" : kv.substring(eq + 1).trim();
                if (defs == null || !defs.containsKey(k)) throw new IllegalArgumentException("Block " + s + " has no property " + k);
                // Any lower-case value is accepted for a known property in this stub, unlike the
                // game, which checks it against that property's allowed values; for example,
                // axis=up would be kept here.
                if (!v.matches("[a-z0-9_]+")) throw new IllegalArgumentException("Bad value '" + v + "' for property " + k + " of " + s);
                out.put(k, v);
            }
        }
        if (out.isEmpty()) return s;
        StringBuilder b = new StringBuilder(s).append('[');
        for (Map.Entry<String, String> e : out.entrySet()) {
            if (b.charAt(b.length() - 1) != '[') b.append(',');
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.append(']').toString();
    }

    /** The material of a full state string. */
    static Material material(String state) {
        int open = state.indexOf('[');
        String name = (open < 0 ? state : state.substring(0, open));
        Material m = Material.matchMaterial(name);
        return m == null ? Material.AIR : m;
    }

    static boolean isAir(String state) {
        return state.equals("minecraft:air") || state.equals("minecraft:cave_air") || state.equals("minecraft:void_air");
    }
}
