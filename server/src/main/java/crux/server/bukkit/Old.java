package crux.server.bukkit;

import java.lang.reflect.Method;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/** Version shims: each decides by whether the API member exists, so one jar serves 1.7 to 1.21.
 *  Members that only old servers have are called by reflection. */
final class Old {
    private Old() {}

    /** 1.13+ flattening: block data instead of ids and metadata. */
    static final boolean FLAT = cls("org.bukkit.block.data.BlockData");
    static final boolean HEADER_FOOTER = has("org.bukkit.entity.Player", "setPlayerListHeaderFooter", "java.lang.String", "java.lang.String");
    /** Per-entity hiding, 1.18+. */
    static final boolean HIDE_ENTITY = has("org.bukkit.entity.Player", "hideEntity", "org.bukkit.plugin.Plugin", "org.bukkit.entity.Entity");
    /** Particles with END_ROD, 1.9+. */
    static final boolean PARTICLES = has("org.bukkit.entity.Player", "spawnParticle", "org.bukkit.Particle", "org.bukkit.Location",
            "int", "double", "double", "double", "double") && field("org.bukkit.Particle", "END_ROD");
    static final boolean FORCE_LOADED = has("org.bukkit.World", "getForceLoadedChunks");
    /** Paper's World.getChunkAtAsync(int, int). */
    static final boolean ASYNC_CHUNK = has("org.bukkit.World", "getChunkAtAsync", "int", "int");
    /** Main and off hand, 1.9+. */
    private static final boolean HANDS = has("org.bukkit.inventory.PlayerInventory", "getItemInMainHand");
    private static final boolean EVENT_HAND = has("org.bukkit.event.player.PlayerInteractEvent", "getHand");
    private static final boolean HIDE_PLUGIN = has("org.bukkit.entity.Player", "hidePlayer", "org.bukkit.plugin.Plugin", "org.bukkit.entity.Player");
    private static final boolean OBJECTIVE_NAME = has("org.bukkit.scoreboard.Scoreboard", "registerNewObjective",
            "java.lang.String", "java.lang.String", "java.lang.String");

    /** Whether the class exists; it is really loaded (not initialised) through this plugin's loader. */
    static boolean cls(String name) {
        try { Class.forName(name, false, Old.class.getClassLoader()); return true; }
        catch (ClassNotFoundException | LinkageError e) { return false; }
    }

    /** Whether the public method exists; parameter types are given by name (primitives as "int"...). */
    private static boolean has(String owner, String name, String... params) {
        try {
            Class<?>[] types = new Class<?>[params.length];
            for (int i = 0; i < params.length; i++) types[i] = type(params[i]);
            Class.forName(owner, false, Old.class.getClassLoader()).getMethod(name, types);
            return true;
        } catch (ReflectiveOperationException | LinkageError e) { return false; }
    }

    private static boolean field(String owner, String name) {
        try { Class.forName(owner, false, Old.class.getClassLoader()).getField(name); return true; }
        catch (ReflectiveOperationException | LinkageError e) { return false; }
    }

    private static Class<?> type(String n) throws ClassNotFoundException {
        switch (n) {
            case "int": return int.class;
            case "double": return double.class;
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            default: return Class.forName(n, false, Old.class.getClassLoader());
        }
    }

    /** Calls a public method that only some versions have; null when it is missing or fails. */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try { return method(target, name, types).invoke(target, args); }
        catch (ReflectiveOperationException | RuntimeException e) { return null; }
    }

    /** Runs such a method; false when it is missing or fails. */
    private static boolean run(Object target, String name, Class<?>[] types, Object... args) {
        try { method(target, name, types).invoke(target, args); return true; }
        catch (ReflectiveOperationException | RuntimeException e) { return false; }
    }

    private static Method method(Object target, String name, Class<?>[] types) throws NoSuchMethodException {
        Method m = target.getClass().getMethod(name, types);
        m.setAccessible(true); // the implementing class may not be public
        return m;
    }

    /** The block's state string: block data on 1.13+, "minecraft:name" plus "[meta=N]" (N not 0) before. */
    static String state(Block b) {
        if (FLAT) return b.getBlockData().getAsString();
        return legacy(b.getType(), call(b, "getData", new Class<?>[0]));
    }

    static String state(BlockState s) {
        if (FLAT) return s.getBlockData().getAsString();
        return legacy(s.getType(), call(s, "getRawData", new Class<?>[0]));
    }

    private static String legacy(Material m, Object data) {
        int meta = data instanceof Number ? ((Number) data).intValue() : 0;
        return "minecraft:" + m.name().toLowerCase(Locale.ROOT) + (meta != 0 ? "[meta=" + meta + "]" : "");
    }

    /** The legacy global id (block id << 4 | meta) of the block; -1 when unknown. */
    static int id(Block b) {
        return legacyId(call(b, "getTypeId", new Class<?>[0]), call(b, "getData", new Class<?>[0]));
    }

    /** The legacy global id of "minecraft:name" or "minecraft:name[meta=N]", the name Minecraft's own (flowing_water,
     *  leaves2) or as {@link #state(Block)} writes it; -1 for other properties or a name the server does not know. */
    static int id(String state) {
        int at = state.indexOf('[');
        Object unsafe = call(Bukkit.getServer(), "getUnsafe", new Class<?>[0]);
        // the server's registry answers air for a name it does not know: then Bukkit's material name
        Object named = unsafe == null ? null : call(unsafe, "getMaterialFromInternalName", new Class<?>[] { String.class },
                at < 0 ? state : state.substring(0, at));
        Material m = named instanceof Material && named != Material.AIR ? (Material) named : material(state);
        if (m == null || !m.isBlock()) return -1;
        if (at >= 0 && !(state.startsWith("[meta=", at) && state.endsWith("]"))) return -1;
        try { return legacyId(call(m, "getId", new Class<?>[0]), at < 0 ? 0 : Integer.parseInt(state.substring(at + 6, state.length() - 1))); }
        catch (NumberFormatException e) { return -1; }
    }

    private static int legacyId(Object id, Object meta) {
        if (!(id instanceof Number) || !(meta instanceof Number)) return -1;
        int m = ((Number) meta).intValue();
        return m >= 0 && m < 16 ? ((Number) id).intValue() << 4 | m : -1;
    }

    /** Legacy setBlock from a state string as {@link #state(Block)} writes it; false when unknown. */
    static boolean place(Block b, String state) {
        Material m = material(state);
        if (m == null) return false;
        int meta = 0;
        int at = state.indexOf("[meta=");
        if (at >= 0) try { meta = Integer.parseInt(state.substring(at + 6, state.indexOf(']', at))); }
        catch (RuntimeException e) { return false; }
        if (!run(b, "setType", new Class<?>[] { Material.class, boolean.class }, m, false)
                && !run(b, "setType", new Class<?>[] { Material.class }, m)) return false;
        return meta == 0 || run(b, "setData", new Class<?>[] { byte.class, boolean.class }, (byte) meta, false);
    }

    /** The material named by a key ("minecraft:stone", "stone", states and "[meta=N]" ignored); null when unknown. */
    private static Material material(String key) {
        if (key == null) return null;
        String n = key;
        int bracket = n.indexOf('[');
        if (bracket >= 0) n = n.substring(0, bracket);
        if (n.startsWith("minecraft:")) n = n.substring(10);
        return Material.getMaterial(n.toUpperCase(Locale.ROOT));
    }

    /** "minecraft:name" of a material: its namespaced key on 1.13+, the lower-case name before. */
    static String key(Material m) {
        return FLAT ? m.getKey().toString() : "minecraft:" + m.name().toLowerCase(Locale.ROOT);
    }

    /** One item of the material the key names; stone when unknown, never null. */
    static ItemStack item(String key) {
        Material m = material(key);
        if (m == null || m == Material.AIR) m = Material.STONE;
        return new ItemStack(m);
    }

    /** The item in the main hand (the only hand before 1.9); may be null. */
    static ItemStack mainHand(Player p) {
        if (HANDS) return p.getInventory().getItemInMainHand();
        return (ItemStack) call(p, "getItemInHand", new Class<?>[0]);
    }

    /** Whether the interaction is made with the main hand; always before 1.9. */
    static boolean mainHand(PlayerInteractEvent e) {
        return !EVENT_HAND || e.getHand() == EquipmentSlot.HAND;
    }

    /** Puts the item in the main hand; null clears it. */
    static void setMainHand(Player p, ItemStack st) {
        if (HANDS) p.getInventory().setItemInMainHand(st);
        else run(p, "setItemInHand", new Class<?>[] { ItemStack.class }, st);
    }

    static boolean air(ItemStack st) { return st == null || st.getType() == Material.AIR || st.getAmount() <= 0; }

    /** At most max characters, without a colour sign left dangling at the end. */
    static String cut(String s, int max) {
        if (s == null || s.length() <= max) return s;
        String c = s.substring(0, max);
        return c.endsWith("\u00a7") ? c.substring(0, max - 1) : c;
    }

    /** Team prefix or suffix: 16 characters at most before 1.13. */
    static String teamText(String s) { return FLAT ? s : cut(s, 16); }

    /** Hides the target from the viewer, or shows it again. */
    static void hide(Plugin plugin, Player viewer, Player target, boolean hide) {
        if (HIDE_PLUGIN) {
            if (hide) viewer.hidePlayer(plugin, target);
            else viewer.showPlayer(plugin, target);
        } else run(viewer, hide ? "hidePlayer" : "showPlayer", new Class<?>[] { Player.class }, target);
    }

    /** Registers a "dummy" objective with that display name (32 characters at most before 1.13). */
    static Objective dummy(Scoreboard sb, String name, String displayName) {
        if (OBJECTIVE_NAME) return sb.registerNewObjective(name, "dummy", displayName);
        Objective o = (Objective) call(sb, "registerNewObjective", new Class<?>[] { String.class, String.class }, name, "dummy");
        if (o == null) throw new IllegalStateException("objective " + name);
        run(o, "setDisplayName", new Class<?>[] { String.class }, FLAT ? displayName : cut(displayName, 32));
        return o;
    }

    /** A score entry unique to its line: the index as trailing colour codes, so equal lines stay apart;
     *  40 characters at most before 1.13. */
    static String scoreLine(String line, int index) {
        StringBuilder tag = new StringBuilder();
        int i = index;
        do { tag.append('\u00a7').append(Character.forDigit(i % 16, 16)); i /= 16; } while (i > 0);
        return (FLAT ? line : cut(line, 40 - tag.length())) + tag;
    }
}
