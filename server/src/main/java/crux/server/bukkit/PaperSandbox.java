/*
 * Attaches a helper agent to the running server JVM, then uses reflection to hook two features
 * into the agent's bridge class: an entity sync and a chunk-decoration sandbox. start tries each
 * one on its own and keeps its result as a status string ("on …", "off (reason)" or "fail …"),
 * which watch, stat and syncStat read later. The sandbox path works out the server's naming scheme
 * and Minecraft version, and extracts bundled name files where needed. It then checks that the
 * bridge reports every patch it needs, loads the sandbox classes through a byte-transforming class
 * loader and stores method handles in bridge fields, setting the begin hook last. active() decides
 * per call whether the sandbox runs, from policy, the yield watcher and idle state.
 */
package crux.server.bukkit;

import crux.server.core.SeedTerrain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Bukkit-family servers: attaches the crux agent, then wires the decoration sandbox and the
 * entity sync into the agent's bridge.
 */
final class PaperSandbox {
    private PaperSandbox() {}

    /**
     * Sandbox status. It is "off" until start runs, then holds run's result, or "fail " plus the
     * throwable. watch only schedules its check when this starts with "on".
     */
    static volatile String state = "off";
    private static volatile Class<?> sandbox; // the wired sandbox class, read by stat()
    /**
     * Both calls sit in their own try blocks, so any Throwable from the sandbox wiring still lets
     * the entity sync be tried. Both paths call attach, and the second call gets the result the
     * agent already recorded in the crux.paperagent system property.
     */
    static void start(CruxBukkit plugin) {
        try { state = run(plugin); } catch (Throwable t) { state = "fail " + t; }
        plugin.getLogger().info("Paper sandbox: " + state);
        try { sync = sync(plugin); } catch (Throwable t) { sync = "fail " + t; }
        plugin.getLogger().info("Paper entity sync: " + sync);
    }

    // Entity sync, wired independently of the chunk-gen sandbox. CRUX_PUSH_SYNC=off disables.
    static volatile String sync = "off";

    /**
     * Cached getBukkitEntity method. near looks it up again whenever the entity passed in is not
     * an instance of the cached method's declaring class. It is volatile so that bridge callers on
     * any thread see the latest lookup.
     */
    private static volatile Method bukkitOf;
    /**
     * Steps run in this order: environment opt-out, version parse, attach, the agent's entitySync,
     * then the bridge hooks. Any exception rises to start, which records "fail".
     */
    private static String sync(CruxBukkit plugin) throws Exception {
        // Only the value "off", in any letter case, disables the sync. An unset variable or any
        // other value continues.
        if ("off".equalsIgnoreCase(System.getenv("CRUX_PUSH_SYNC"))) return "off (CRUX_PUSH_SYNC)";
        // The presence of ChunkStatusTasks under its Mojang name is taken as the sign that the
        // server already uses Mojang class names.
        var mojang = Old.cls("net.minecraft.world.level.chunk.status.ChunkStatusTasks");
        // Captures the leading major.minor or major.minor.patch of the Bukkit version string. For
        // example, "1.20.4-R0.1-SNAPSHOT" gives "1.20.4".
        var vm = Pattern.compile("^(\\d+\\.\\d+(?:\\.\\d+)?)").matcher(Bukkit.getBukkitVersion());
        if (!vm.find()) return "off (version " + Bukkit.getBukkitVersion() + ")";
        String mc = vm.group(1);
        // attach returns null only when the agent is on. Any other value is its reason, reported
        // as off.
        var kind = attach(plugin); if (kind != null) return "off (agent " + kind + ")";
        ClassLoader server = Bukkit.getServer().getClass().getClassLoader();
        // The agent's entry class is resolved and initialized through the system class loader.
        Class<?> ag = Class.forName("crux.paperagent.Agent", true, ClassLoader.getSystemClassLoader());
        String jar = null, tiny = null;
        if (!mojang) {
            // Path of the file the server implementation class was loaded from. It is passed to
            // the agent only for servers that do not use Mojang names.
            jar = new java.io.File(Bukkit.getServer().getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            // ver gives, for example, "1.16.5" → 1016005, which is below 1017000, while "1.17" →
            // 1017000 is not.
            if (ver(mc) < 1017000) { // before 1.17: names come from the bundled reobf file
                java.io.File ad = new java.io.File(plugin.getDataFolder(), "agent");
                if (!ad.isDirectory() && !ad.mkdirs()) return "off (no folder)";
                java.io.File t = new java.io.File(ad, "reobf-" + mc + ".tiny.gz");
                // Checks for the bundled name file first, so a version without one returns off
                // instead of making copy throw.
                if (PaperSandbox.class.getClassLoader().getResource("sandbox/" + mc + "/reobf.tiny.gz") == null) return "off (no names for " + mc + ")";
                copy("sandbox/" + mc + "/reobf.tiny.gz", t); tiny = t.getPath(); }
        }
        // entitySync returns null when it succeeds, otherwise a reason. jar and tiny stay null on
        // Mojang-named servers.
        Object why = ag.getMethod("entitySync", String.class, String.class, ClassLoader.class).invoke(null, jar, tiny, server);
        if (why != null) return "off (" + why + ")";
        // Class.forName with a null loader searches the bootstrap class loader.
        var bridge = Class.forName("crux.paperagent.bridge.Bridge", true, null);
        // Bridge asks whether an entity is within 32 blocks of a player in its world.
        bridge.getField("NEAR").set(null, (java.util.function.Predicate<Object>) PaperSandbox::near);
        // Leaf sync is optional: a missing BlockPos only logs and keeps the entity sync on.
        try {
            // On Mojang-named servers the class name is used as is. Otherwise the agent's
            // runtimeClass translates it. The class is loaded from the server's loader without
            // being initialized.
            Class<?> bp = Class.forName(Old.cls("net.minecraft.core.BlockPos")
                    ? "net.minecraft.core.BlockPos" : String.valueOf(ag.getMethod("runtimeClass", String.class).invoke(null, "net.minecraft.core.BlockPos")),
                    false, server);
            // Builds a block position at x = z = 29999000, y = 0 through the public (int, int,
            // int) constructor, and stores it as FAR_POS.
            Object far = bp.getConstructor(int.class, int.class, int.class).newInstance(29999000, 0, 29999000);
            bridge.getField("LEAF").set(null, (java.util.function.BiPredicate<Object, Object>) PaperSandbox::leafOnly);
            bridge.getField("FAR_POS").set(null, far);
        } catch (Throwable t2) { plugin.getLogger().info("Paper leaf sync: off " + t2); }
        // The status reports the bridge's ITEM_EVERY value and its comma-separated patched list.
        return "on " + mc + " item " + bridge.getField("ITEM_EVERY").get(null)
                + " \u2014 patched " + bridge.getField("patched").get(null);
    }
    // True if the entity is within 32 blocks of a player in its world; errors count as near.
    private static boolean near(Object nms) {
        try {
            Method m = bukkitOf;
            // Looks the method up again when nothing is cached or when the entity's class is not
            // covered by the cached method's class.
            if (m == null || !m.getDeclaringClass().isInstance(nms)) bukkitOf = m = nms.getClass().getMethod("getBukkitEntity");
            Entity e = (Entity) m.invoke(nms);
            Location at = e.getLocation();
            // 1024.0 is 32 squared, so comparing squared distances avoids a square root. Only
            // players in the entity's own world are checked.
            for (Player p : e.getWorld().getPlayers()) if (p.getLocation().distanceSquared(at) < 1024.0) return true;
            return false;
        } catch (Throwable t) { return true; }
    }
    // True when two block states are the same leaves block and differ at most in the distance digit.
    private static boolean leafOnly(Object tag, Object other) {
        // ni is where the marker "_leaves}[" begins. Without the marker the state is not treated
        // as leaves, and the method returns false.
        String t = String.valueOf(tag); int ni = t.indexOf("_leaves}[");
        if (ni < 0) return false;
        String name = String.valueOf(other);
        // Both strings must have the same length and the same text up to the marker, which means
        // the same block name.
        if (t.length() != name.length() || !t.regionMatches(0, name, 0, ni)) return false;
        // The search for "distance=" starts at the marker, so it only looks inside the property
        // list.
        int d = t.indexOf("distance=", ni);
        // "distance=" is 9 characters, so the character at d + 9 is the one digit left out of the
        // comparison. For example, "…[distance=3,persistent=false]" against
        // "…[distance=5,persistent=false]" gives true, while a difference in persistent gives
        // false.
        return d >= 0 && t.regionMatches(0, name, 0, d + 9)
                && t.regionMatches(d + 10, name, d + 10, t.length() - d - 10);
    }
    // The bridge's cut counters, or "" when the bridge is absent.
    static String syncStat() {
        // Any failure, including a missing bridge or a missing field, produces "".
        try { var b = Class.forName("crux.paperagent.bridge.Bridge", true, null);
              return " entsync itemCut " + b.getField("itemCut").get(null) + " pushCut " + b.getField("pushCut").get(null)
                      + " jumpCut " + b.getField("jumpCut").get(null) + " leafCut " + b.getField("leafCut").get(null);
        } catch (Throwable t) { return ""; }
    }

    /**
     * Steps run in this order: opt-outs, flavour and version detection, bundled-build check,
     * attach, name files and the agent's rename setup, class loading, patch check, transforming
     * loader, and finally the version-specific wire method.
     */
    private static String run(CruxBukkit plugin) throws Exception {
        // Only the value "off", in any letter case, disables the sandbox.
        if ("off".equalsIgnoreCase(System.getenv("CRUX_SANDBOX"))) return "off (CRUX_SANDBOX)";
        // Forge/NeoForge hybrids are not handled here.
        if (Old.cls("net.minecraftforge.common.MinecraftForge") || Old.cls("net.neoforged.neoforge.common.NeoForge")) return "off (hybrid)";
        // newForm means ChunkStatusTasks exists under its Mojang name. mojang also needs
        // WorldGenRegion under that name, so newForm without mojang is a newer server that uses
        // other names.
        boolean newForm = Old.cls("net.minecraft.world.level.chunk.status.ChunkStatusTasks");
        boolean mojang = newForm && Old.cls("net.minecraft.server.level.WorldGenRegion");
        // Neither Paper config class present: plain Spigot
        boolean spigot = !Old.cls("io.papermc.paper.configuration.GlobalConfiguration")
            && !Old.cls("com.destroystokyo.paper.PaperConfig");
        // Reduces the server class's package to its last dot-separated segment, such as v1_8_R3,
        // to build the versioned RegionLimitedWorldAccess name below.
        String cb = Bukkit.getServer().getClass().getPackage().getName();
        cb = cb.substring(cb.lastIndexOf('.') + 1);
        var vm = Pattern.compile("^(\\d+\\.\\d+(?:\\.\\d+)?)").matcher(Bukkit.getBukkitVersion());
        if (!vm.find()) return "off (version " + Bukkit.getBukkitVersion() + ")"; String mc = vm.group(1);
        // v112 covers servers without Mojang names before 1.13. v189 is its 1.8.x slice (1008000 ≤
        // ver < 1009000), and v17 is anything below 1.8.
        boolean v112 = !mojang && ver(mc) < 1013000;
        boolean v189 = v112 && ver(mc) >= 1008000 && ver(mc) < 1009000;
        // A server of 1.13 or later without Mojang names must show one of three region class
        // names, otherwise it returns off.
        if (!mojang && !v112 && !Old.cls("net.minecraft.server.level.WorldGenRegion") && !Old.cls("net.minecraft.server.level.RegionLimitedWorldAccess") && !Old.cls("net.minecraft.server." + cb + ".RegionLimitedWorldAccess"))
            return "off (old names)";
        boolean v17 = v112 && ver(mc) < 1008000;
        // Bundled resources are kept per exact version string, so the sandbox classes and name
        // files live under "sandbox/<mc>/".
        String base = "sandbox/" + mc + "/";
        String dsName = v17   ? "crux.server.forgemcp.DecoSandbox17"
            : v189 ? "crux.server.forgemcp.DecoSandbox189"
            : v112 ? "crux.server.forgemcp.DecoSandbox112" : "crux.server.vanilla.DecoSandbox";
        // Looks for the chosen class stored as a ".cls" resource, for example base +
        // "crux/server/vanilla/DecoSandbox.cls".
        if (PaperSandbox.class.getClassLoader().getResource(base + dsName.replace('.', '/') + ".cls") == null)
            return "off (no build for " + mc + ")"; // no bytes for this exact build
        var kind = attach(plugin); if (kind != null) return "off (agent " + kind + ")";
        ClassLoader server = Bukkit.getServer().getClass().getClassLoader();
        Class<?> ag = Class.forName("crux.paperagent.Agent", true, ClassLoader.getSystemClassLoader());
        // v116 is true for any server before 1.17 without Mojang names, which includes every v112
        // case.
        boolean v116 = !mojang && ver(mc) < 1017000;
        if (!mojang) {
            var jar = new java.io.File(Bukkit.getServer().getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
            String tiny = null;
            // Unlike sync, this path does not check for the resource first. A missing name file
            // makes copy throw, and start records that as fail.
            if (v116 || v112) { // older builds: the bundled reobf names
                var dir = new java.io.File(plugin.getDataFolder(), "agent");
                if (!dir.isDirectory() && !dir.mkdirs()) return "off (no folder)";
                java.io.File t = new java.io.File(dir, "reobf-" + mc + ".tiny.gz");
                copy(base + "reobf.tiny.gz", t); tiny = t.getPath();
            } else if (spigot) { // Spigot: the bundled Spigot names
                var tr = PaperSandbox.class.getClassLoader().getResource(base + "reobf-spigot.tiny.gz");
                if (tr == null) return "off (no spigot names for " + mc + ")";
                var dir = new java.io.File(plugin.getDataFolder(), "agent");
                if (!dir.isDirectory() && !dir.mkdirs()) return "off (no folder)";
                java.io.File t = new java.io.File(dir, "reobf-spigot-" + mc + ".tiny.gz");
                copy(base + "reobf-spigot.tiny.gz", t); tiny = t.getPath();
            }
            // Newer servers go to spigotNew with the name file. Older ones go to oldPaper, which
            // also gets the server jar path. Both return null on success.
            Object why = newForm ? ag.getMethod("spigotNew", String.class, ClassLoader.class).invoke(null, tiny, server)
                                 : ag.getMethod("oldPaper", String.class, String.class, ClassLoader.class).invoke(null, jar.getPath(), tiny, server);
            if (why != null) return "off (" + (newForm ? "spigot names: " : "old paper: ") + why + ")";
        }
        // Translates a Mojang class name to the server's runtime name through the agent. If the
        // reflective call fails, it returns the name unchanged.
        java.util.function.Function<String, String> rt = n -> {
            try { return (String) ag.getMethod("runtimeClass", String.class).invoke(null, n); } catch (ReflectiveOperationException e) { return n; }
        };
        String moon = "ca.spottedleaf.moonrise.patches.chunk_system.scheduling.task.ChunkLightTask";
        boolean moonrise = Old.cls(moon);
        // lichen is true for servers without Mojang names from 1.17 through 1.18.2 (ver ≤
        // 1018002). It adds MultifaceBlock to the classes loaded and "lichen" to the patches
        // required.
        boolean lichen = !mojang && !v116 && ver(mc) <= 1018002;
        // Load the patch targets so the agent has transformed them before the checks below.
        String[] load = v17 ? new String[]{"net.minecraft.world.chunk.Chunk", "net.minecraft.world.World", "net.minecraft.world.WorldServer", "net.minecraft.world.gen.ChunkProviderServer", "net.minecraft.world.gen.structure.StructureStart", "net.minecraft.world.gen.feature.WorldGenBigTree", "net.minecraft.block.BlockDynamicLiquid", "net.minecraft.block.BlockStaticLiquid"}
            : v189 ? new String[]{"net.minecraft.world.chunk.Chunk", "net.minecraft.world.World", "net.minecraft.world.WorldServer", "net.minecraft.world.gen.ChunkProviderServer", "net.minecraft.world.gen.structure.StructureStart", "net.minecraft.world.gen.feature.WorldGenBigTree"}
            : v112 ? new String[]{"net.minecraft.world.chunk.Chunk", "net.minecraft.world.World", "net.minecraft.world.gen.ChunkProviderServer"}
            : newForm ? new String[]{"net.minecraft.world.level.chunk.status.ChunkStatusTasks", "net.minecraft.server.level.WorldGenRegion", moonrise ? moon : null}
            : new String[]{"net.minecraft.world.level.chunk.ChunkGenerator", "net.minecraft.server.level.ThreadedLevelLightEngine", "net.minecraft.server.level.WorldGenRegion",
                           lichen ? "net.minecraft.world.level.block.MultifaceBlock" : null};
        // Names starting with "ca." are used as they are instead of going through rt. Null
        // entries, left by unmet conditions, are skipped.
        for (String c : load) if (c != null) Class.forName(c.startsWith("ca.") ? c : rt.apply(c), false, server);
        var bridge = Class.forName("crux.paperagent.bridge.Bridge", true, null);
        // every patch the chosen sandbox relies on must be reported by the bridge
        String patched = String.valueOf(bridge.getField("patched").get(null));
        for (String need : v17 ? new String[]{"pop189", "chunk112", "noLight"}
                         : v189 ? new String[]{"pop189", "chunk112", "noLight"}
                         : v112 ? new String[]{"pop", "chunk112", "chunkOf"}
                         : new String[]{"features", "featuresEnd", moonrise ? "moonLight" : "light", "region", lichen ? "lichen" : null })
            if (need != null && !("," + patched + ",").contains("," + need + ",")) return "off (not patched: " + need + " \u2014 patched " + patched + ")";
        // The byte transform, possibly null, is handed to the loader that defines the sandbox
        // classes from their ".cls" resources.
        MethodHandle fix = fixer(rt, mojang);
        ClassLoader cl = new Cls(base, PaperSandbox.class.getClassLoader(), fix);
        Class<?> ds = Class.forName(dsName, true, cl);
        // On any failure it clears SeedTerrain.sandboxHook before rethrowing to start.
        try { return v17 ? wire17(plugin, bridge, ds, mc) : v189 ? wire189(plugin, bridge, ds, mc) : v112 ? wire112(plugin, bridge, ds, mc) : wire(plugin, bridge, ds, cl, mc, rt, mojang, v116); }
        catch (Throwable t) { SeedTerrain.sandboxHook = false; throw t; }
    }

    // CRUX_SANDBOX_YIELD=on: pause the sandbox while chunks around players are still unloaded.
    static final boolean YIELD = "on".equalsIgnoreCase(System.getenv("CRUX_SANDBOX_YIELD"));
    // radius in chunks around each player that must be loaded, clamped to 0..8
    static final int YIELD_R = Math.max(0, Math.min(8, Integer.getInteger("crux.sandbox.yieldR",
            parseInt(System.getenv("CRUX_SANDBOX_YIELD_R"), 2))));
    /**
     * behind is written by watch. yielded counts the active() calls refused because of it.
     */
    static volatile boolean behind; static volatile long yielded;
    static volatile long behindTicks; // ticks spent marked behind
    /**
     * Returns d for null or non-numeric input, after trimming spaces: " 3 " → 3, "x" → 2 for d =
     * 2. The crux.sandbox.yieldR property takes priority, and this fallback is used when the
     * property is absent or unparsable.
     */
    private static int parseInt(String s, int d) { try { return s == null ? d : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return d; } }
    /**
     * The check runs only when yield is enabled and the sandbox is on. Each run passes 10 to
     * plugin.repeat and adds 10 to behindTicks while behind. With R = 2, each player needs
     * (2·2+1)² = 25 loaded chunks.
     */
    static void watch(CruxBukkit plugin) {
        if (!YIELD || !state.startsWith("on")) return;
        plugin.repeat(10, () -> {
            boolean b = false;
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Shifting right by 4 turns block coordinates into chunk coordinates, rounding
                // down for negatives: x = -1 → chunk -1, x = 17 → chunk 1.
                World w = p.getWorld(); int cx = p.getLocation().getBlockX() >> 4, cz = p.getLocation().getBlockZ() >> 4;
                // The break leaves the dz loop, the !b test stops the dx loop, and the check after
                // it stops the player loop. The scan ends at the first unloaded chunk.
                for (int dx = -YIELD_R; dx <= YIELD_R && !b; dx++) for (int dz = -YIELD_R; dz <= YIELD_R; dz++)
                    if (!w.isChunkLoaded(cx + dx, cz + dz)) { b = true; break; }
                if (b) break;
            }
            // behind is replaced on every run, so it clears as soon as a scan finds every chunk
            // loaded.
            behind = b; if (b) behindTicks += 10;
        });
    }
    /**
     * Idle gating is on unless CRUX_SANDBOX_IDLEOFF is "off".
     */
    private static final boolean IDLE_OFF = !"off".equalsIgnoreCase(System.getenv("CRUX_SANDBOX_IDLEOFF"));
    /**
     * Checks run in this order: no crux yet → run; seedTerrain policy off → skip; yielding and
     * behind → skip and count; idle gating off → run. Otherwise the sandbox runs only when there
     * is a guest or no player online. Errors in that last check count as run.
     */
    private static boolean active(CruxBukkit plugin) {
        var c = plugin.crux;
        if (c == null) return true;
        if (!c.policy.seedTerrain()) return false;
        if (YIELD && behind) { yielded++; return false; }
        if (!IDLE_OFF) return true;
        try {
            return c.seed.anyGuest() || Bukkit.getOnlinePlayers().isEmpty();
        } catch (Throwable ex) { return true; }
    }
    // 1.9–1.12 populate hooks.
    private static String wire112(CruxBukkit plugin, Class<?> bridge, Class<?> ds, String mc) throws Exception {
        // The sandbox class's own ON flag can turn wiring off after the classes have loaded.
        if (!ds.getField("ON").getBoolean(null)) return "off (CRUX_SANDBOX)";
        ds.getField("policy").set(null, (java.util.function.BooleanSupplier) () -> active(plugin));
        // publicLookup only finds public members of public classes, so each sandbox hook has to be
        // public static.
        var lk = MethodHandles.publicLookup();
        MethodHandle chunk = lk.findStatic(ds, "chunk", MethodType.methodType(Object.class, Object.class, Object.class, int.class, int.class));
        MethodHandle end = lk.findStatic(ds, "end", MethodType.methodType(void.class));
        MethodHandle begin = lk.findStatic(ds, "begin", MethodType.methodType(void.class, Object.class));
        // The core populate hooks are required, and a missing one throws to run.
        bridge.getField("CHUNK112").set(null, chunk);
        bridge.getField("CHUNK_OF").set(null, lk.findStatic(ds, "chunkOf", MethodType.methodType(Object.class, Object.class)));
        bridge.getField("POP_END").set(null, end);
        try { bridge.getField("GEN_BEFORE").set(null, lk.findStatic(ds, "genBefore", MethodType.methodType(void.class)));
              bridge.getField("GEN_AFTER").set(null, lk.findStatic(ds, "genAfter", MethodType.methodType(void.class))); } catch (ReflectiveOperationException x) { }
        // This group is optional. The first failed lookup skips the rest of the group, and only
        // the tick-edit subgroup is logged separately.
        try {
            bridge.getField("READY112").set(null, lk.findStatic(ds, "ready", MethodType.methodType(boolean.class, Object.class)));
            bridge.getField("STRUCT_GEN").set(null, lk.findStatic(ds, "structGen", MethodType.methodType(boolean.class, Object.class, Object.class, Object.class, Object.class)));
            bridge.getField("BIG_TREE").set(null, lk.findStatic(ds, "bigTree", MethodType.methodType(void.class, Object.class)));
            bridge.getField("NO_TICK").set(null, lk.findStatic(ds, "noTick", MethodType.methodType(boolean.class, Object.class, Object.class, Object.class)));
            try { bridge.getField("EDIT").set(null, lk.findStatic(ds, "edit", MethodType.methodType(void.class, Object.class, Object.class)));
                  bridge.getField("TICK_OUT").set(null, lk.findStatic(ds, "tickOut", MethodType.methodType(void.class)));
                  bridge.getField("TICK_IN").set(null, lk.findStatic(ds, "tickIn", MethodType.methodType(void.class))); }
            catch (ReflectiveOperationException ex2) { plugin.getLogger().info("[Crux] sandbox112 tickEdits off: " + ex2); }
        } catch (ReflectiveOperationException ex) { plugin.getLogger().info("[Crux] sandbox112 ready off: " + ex); }
        bridge.getField("POP_BEGIN").set(null, begin); // begin is set last, once everything else is wired
        // Setting sandbox makes stat report this class.
        sandbox = ds;
        return "on " + mc + " (1.12 populate)";
    }

    // 1.8 (v1_8_R3) populate hooks.
    private static String wire189(CruxBukkit plugin, Class<?> bridge, Class<?> ds, String mc) throws Exception {
        if (!ds.getField("ON").getBoolean(null)) return "off (CRUX_SANDBOX)";
        // Unlike wire112 and wire, this policy checks only seedTerrain, with no yield or idle
        // gating.
        ds.getField("policy").set(null, (java.util.function.BooleanSupplier) () -> { var c = plugin.crux; return c == null || c.policy.seedTerrain(); });
        var lk = MethodHandles.publicLookup();
        MethodType v = MethodType.methodType(void.class);
        MethodHandle chunk = lk.findStatic(ds, "chunk", MethodType.methodType(Object.class, Object.class, Object.class, int.class, int.class));
        bridge.getField("CHUNK112").set(null, chunk);
        bridge.getField("POP_END").set(null, lk.findStatic(ds, "end", v));
        bridge.getField("READY112").set(null, lk.findStatic(ds, "ready", MethodType.methodType(boolean.class, Object.class)));
        // The sandbox reads a chunk's entity lists through this function over Chunk.getEntitySlices.
        var slices = Class.forName("net.minecraft.server.v1_8_R3.Chunk").getMethod("getEntitySlices");
        ds.getField("ENT_LISTS").set(null, (java.util.function.Function<Object, Object[]>)
            c -> { try { return (Object[]) slices.invoke(c); } catch (ReflectiveOperationException x) { throw new RuntimeException(x); } });
        bridge.getField("NO_LIGHT").set(null, lk.findStatic(ds, "noLight", MethodType.methodType(boolean.class, Object.class)));
        bridge.getField("GEN_BEFORE").set(null, lk.findStatic(ds, "genBefore", v));
        bridge.getField("GEN_AFTER").set(null, lk.findStatic(ds, "genAfter", v));
        bridge.getField("STRUCT_GEN").set(null, lk.findStatic(ds, "structGen", MethodType.methodType(boolean.class, Object.class, Object.class, Object.class, Object.class)));
        bridge.getField("BIG_TREE").set(null, lk.findStatic(ds, "bigTree", MethodType.methodType(void.class, Object.class)));
        bridge.getField("NO_TICK").set(null, lk.findStatic(ds, "noTick", MethodType.methodType(boolean.class, Object.class, Object.class, Object.class)));
        bridge.getField("EDIT").set(null, lk.findStatic(ds, "edit", MethodType.methodType(void.class, Object.class, Object.class)));
        bridge.getField("TICK_OUT").set(null, lk.findStatic(ds, "tickOut", v));
        bridge.getField("TICK_IN").set(null, lk.findStatic(ds, "tickIn", v));
        // begin last
        bridge.getField("POP_BEGIN189").set(null, lk.findStatic(ds, "begin", MethodType.methodType(void.class, Object.class, int.class, int.class)));
        sandbox = ds;
        return "on " + mc + " (1.8 populate)";
    }

    // 1.7 populate hooks.
    private static String wire17(CruxBukkit plugin, Class<?> bridge, Class<?> ds, String mc) throws Exception {
        if (!ds.getField("ON").getBoolean(null)) return "off (CRUX_SANDBOX)";
        // This version has no optional groups, so any missing hook throws to run.
        ds.getField("policy").set(null, (java.util.function.BooleanSupplier) () -> { var c = plugin.crux; return c == null || c.policy.seedTerrain(); });
        var lk = MethodHandles.publicLookup();
        MethodType v = MethodType.methodType(void.class);
        bridge.getField("CHUNK112").set(null, lk.findStatic(ds, "chunk", MethodType.methodType(Object.class, Object.class, Object.class, int.class, int.class)));
        bridge.getField("POP_END").set(null, lk.findStatic(ds, "end", v));
        bridge.getField("READY112").set(null, lk.findStatic(ds, "ready", MethodType.methodType(boolean.class, Object.class)));
        bridge.getField("NO_LIGHT").set(null, lk.findStatic(ds, "noLight", MethodType.methodType(boolean.class, Object.class)));
        bridge.getField("GEN_BEFORE").set(null, lk.findStatic(ds, "genBefore", v));
        bridge.getField("GEN_AFTER").set(null, lk.findStatic(ds, "genAfter", v));
        bridge.getField("STRUCT_GEN").set(null, lk.findStatic(ds, "structGen", MethodType.methodType(boolean.class, Object.class, Object.class, Object.class, Object.class)));
        bridge.getField("BIG_TREE").set(null, lk.findStatic(ds, "bigTree", MethodType.methodType(void.class, Object.class)));
        // The 1.7 tick and edit hooks take three int coordinates, so they fill the separate *17
        // fields.
        bridge.getField("NO_TICK17").set(null, lk.findStatic(ds, "noTick", MethodType.methodType(boolean.class, Object.class, int.class, int.class, int.class, Object.class)));
        bridge.getField("EDIT17").set(null, lk.findStatic(ds, "edit", MethodType.methodType(void.class, Object.class, int.class, int.class, int.class)));
        // quietLiquid takes no arguments and returns an int.
        bridge.getField("QUIET17").set(null, lk.findStatic(ds, "quietLiquid", MethodType.methodType(int.class)));
        bridge.getField("TICK_OUT").set(null, lk.findStatic(ds, "tickOut", v));
        bridge.getField("TICK_IN").set(null, lk.findStatic(ds, "tickIn", v));
        bridge.getField("POP_BEGIN189").set(null, lk.findStatic(ds, "begin", MethodType.methodType(void.class, Object.class, int.class, int.class)));
        sandbox = ds;
        return "on " + mc + " (1.7 populate)";
    }

    /**
     * Each of the first three parts takes three decimal digits, for example "1.8" → 1008000 and
     * "1.12.2" → 1012002. Parts after the third are ignored, and a non-numeric part throws
     * NumberFormatException.
     */
    private static int ver(String v) { // "1.21.8" → 1021008; a missing part counts as 0
        String[] a = v.split("\\.");
        int r = 0; for (int i = 0; i < 3; i++) r = r * 1000 + (i < a.length ? Integer.parseInt(a[i]) : 0); return r;
    }

    /**
     * Hooks are looked up with the sandbox's typed signatures, resolved through cl, then cast to
     * Object signatures. That way the bridge can call them without knowing the server's classes.
     */
    private static String wire(CruxBukkit plugin, Class<?> bridge, Class<?> ds, ClassLoader cl, String mc, java.util.function.Function<String, String> rt, boolean mojang, boolean v116) throws Exception {
        if (!ds.getField("ON").getBoolean(null)) return "off (CRUX_SANDBOX)";
        ds.getField("policy").set(null, (java.util.function.BooleanSupplier) () -> active(plugin));
        Class<?> level = Class.forName(rt.apply("net.minecraft.server.level.ServerLevel"), false, cl);
        Class<?> chunk = Class.forName(rt.apply("net.minecraft.world.level.chunk.ChunkAccess"), false, cl);
        Class<?> pos = Class.forName(rt.apply("net.minecraft.world.level.ChunkPos"), false, cl);
        var lk = MethodHandles.publicLookup();
        MethodType two = MethodType.methodType(void.class, Object.class, Object.class);
        // asType widens (ServerLevel, ChunkAccess)Object to (Object, Object)Object. The casts are
        // checked when the handle is called.
        MethodHandle begin = lk.findStatic(ds, "begin", MethodType.methodType(Object.class, level, chunk))
                .asType(MethodType.methodType(Object.class, Object.class, Object.class));
        MethodHandle end = lk.findStatic(ds, "endCurrent", MethodType.methodType(void.class));
        MethodHandle light = lk.findStatic(ds, "light", MethodType.methodType(void.class, level, chunk));
        // Without ChunkStatusTasks the first argument is mapped to its level first.
        if (!Old.cls("net.minecraft.world.level.chunk.status.ChunkStatusTasks"))
            light = MethodHandles.filterArguments(light, 0, lk.findStatic(ds, "levelOf", MethodType.methodType(level, Object.class)));
        light = light.asType(two);
        if (v116) { // raw x/z instead of a ChunkPos
            // Before 1.17 regionChunk takes four ints. Later it takes a ChunkPos, and each variant
            // is put in its own bridge field.
            MethodHandle region = lk.findStatic(ds, "regionChunk", MethodType.methodType(chunk, chunk, int.class, int.class, int.class, int.class))
                    .asType(MethodType.methodType(Object.class, Object.class, int.class, int.class, int.class, int.class));
            bridge.getField("REGION_XZ").set(null, region);
        } else {
            MethodHandle region = lk.findStatic(ds, "regionChunk", MethodType.methodType(chunk, chunk, int.class, int.class, pos))
                    .asType(MethodType.methodType(Object.class, Object.class, int.class, int.class, Object.class));
            bridge.getField("REGION").set(null, region);
        }
        // If the sandbox has no regionLight method, the NoSuchMethodException is swallowed. A
        // missing light-engine class, or the bridge lacking the "regionLight" patch, still throws
        // to run.
        try {
            Class<?> le = Class.forName(rt.apply("net.minecraft.world.level.lighting.LevelLightEngine"), false, cl);
            MethodHandle rl = lk.findStatic(ds, "regionLight", MethodType.methodType(le, le, level))
                    .asType(MethodType.methodType(Object.class, Object.class, Object.class));
            if (!("," + String.valueOf(bridge.getField("patched").get(null)) + ",").contains(",regionLight,")) throw new IllegalStateException("not patched: regionLight");
            bridge.getField("REGION_LIGHT").set(null, rl);
        } catch (NoSuchMethodException ok) { /* sandbox has no regionLight: keep light only */ }
        bridge.getField("LIGHT").set(null, light);
        bridge.getField("END").set(null, end);
        String hold = "";
        // Hold wiring applies to Mojang-named servers and to newer servers with other names. Only
        // Mojang-named ones get begin wrapped by PaperHold.withOrder.
        if (mojang || !v116) {
            if (mojang) begin = PaperHold.withOrder(plugin, begin);
            for (String c : new String[]{"ca.spottedleaf.moonrise.patches.chunk_system.player.RegionizedPlayerChunkLoader$PlayerChunkLoaderData", "io.papermc.paper.chunk.system.RegionizedPlayerChunkLoader$PlayerChunkLoaderData"})
                Old.cls(c);
            hold = " \u00b7 " + PaperHold.wireHold(plugin, bridge);
        }
        bridge.getField("BEGIN").set(null, begin);
        // begin is set last, once everything else is wired
        sandbox = ds;
        // The status marks servers that do not use Mojang names and appends the hold result, if
        // any.
        return "on " + mc + (mojang ? "" : " (spigot names)") + hold;
    }

    // Attaches the agent jars from the data folder by running Attach in a separate JVM.
    // Returns null once the agent is on, otherwise the reason it is not.
    private static String attach(CruxBukkit plugin) throws Exception {
        // The agent records its outcome in this property inside the server JVM. Once set, later
        // calls return it without launching anything.
        String now = System.getProperty("crux.paperagent");
        if (now != null) return now.startsWith("on") ? null : now; // attached earlier: use the recorded result
        var dir = new java.io.File(plugin.getDataFolder(), "agent");
        if (!dir.isDirectory() && !dir.mkdirs()) return "no folder";
        var agent = new java.io.File(dir, "crux-paper-agent.jar");
        var bridge = new java.io.File(dir, "crux-paper-bridge.jar");
        // Both jars are extracted on every call that gets this far, replacing earlier copies.
        copy("embedded/crux-paper-agent.jar", agent); copy("embedded/crux-paper-bridge.jar", bridge);
        // The runtime name has the form "pid@host", so the part before '@' is this JVM's process
        // id, passed to Attach.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0], msg = "";
        // Each candidate launcher runs Attach with the target pid and both jar paths, with stderr
        // merged into stdout.
        for (String javaExe : javas()) {
            Process p;
            // A launcher that cannot be started (missing JAVA_HOME, no java on PATH) is skipped.
            try { p = new ProcessBuilder(javaExe, "-cp", agent.getPath(), "crux.paperagent.Attach", pid, agent.getPath(), bridge.getPath())
                .redirectErrorStream(true).start(); }
            catch (IOException e) { if (msg.isEmpty()) msg = String.valueOf(e); continue; }
            // Only the first read of at most 4096 bytes is kept, and it is taken after the process
            // exits.
            byte[] out = new byte[4096]; int n = 0;
            try (InputStream in = p.getInputStream()) {
                // A launcher still running after 30 seconds is killed, and the next candidate is
                // tried.
                if (!p.waitFor(30, TimeUnit.SECONDS)) { p.destroyForcibly(); msg = "attach timeout"; continue; }
                n = in.read(out);
            }
            now = System.getProperty("crux.paperagent"); // set by the agent once it ran
            if (now != null && now.startsWith("on")) return null;
            msg = n > 0 ? new String(out, 0, n).trim() : "exit " + p.exitValue();
            // Without the property it keeps going: the launcher's output, or its exit code,
            // becomes the reason and the next java is tried.
            if (now != null) break; // the agent ran but reported a failure; another java won't help
        }
        // The reason includes a -javaagent hint with the extracted jar's path.
        return "attach failed: " + (now != null ? now : msg) + " \u2014 -javaagent:" + agent.getPath();
    }

    // Candidate java binaries, in order: the running runtime, JAVA_HOME, sibling installs by
    // descending name, then whatever PATH has.
    private static List<String> javas() {
        // The file separator tells Windows apart, where the launcher is java.exe.
        String exe = java.io.File.separatorChar == '\\' ? "java.exe" : "java";
        // LinkedHashSet keeps the first-added order and drops repeats, for example a JAVA_HOME
        // equal to java.home.
        var out = new LinkedHashSet<String>();
        java.io.File home = new java.io.File(System.getProperty("java.home"));
        out.add(new java.io.File(home, "bin/" + exe).getPath());
        String jh = System.getenv("JAVA_HOME"); if (jh != null && !jh.isEmpty()) out.add(new java.io.File(jh, "bin/" + exe).getPath());
        // A java.home ending in "jre" sits inside a JDK, so the install directory is two levels up
        // instead of one.
        java.io.File up = home.getName().equals("jre") ? home.getParentFile().getParentFile() : home.getParentFile();
        java.io.File[] sib = up == null ? null : up.listFiles(java.io.File::isDirectory);
        // Ordering is plain string order, so "jdk-8" comes before "jdk-17".
        if (sib != null) { java.util.Arrays.sort(sib, (x, y) -> y.getName().compareTo(x.getName())); // jdk-22 before jdk-17
            for (java.io.File d : sib) { java.io.File j = new java.io.File(d, "bin/" + exe); if (j.isFile()) out.add(j.getPath()); } }
        out.add(exe); // last resort: whatever PATH has
        return new ArrayList<>(out);
    }
    // resource → temp file → move over the target
    private static void copy(String res, java.io.File to) throws Exception {
        // Writes to a sibling ".tmp" file, then moves it over the target. If the move fails, the
        // temp file is deleted and the exception is not rethrown, so the target keeps its previous
        // content.
        try (InputStream in = PaperSandbox.class.getClassLoader().getResourceAsStream(res)) {
            if (in == null) throw new IllegalStateException("missing " + res);
            java.io.File tmp = new java.io.File(to.getPath() + ".tmp");
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try { Files.move(tmp.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ex) { Files.deleteIfExists(tmp.toPath()); }
        }
    }

    // The sandbox's own stat plus the bridge's error count and last error, or "" when nothing is wired.
    static String stat() {
        // Nothing is reported until a wire method has set sandbox. Any later reflective failure is
        // shown as " stat " plus the throwable.
        Class<?> ds = sandbox; if (ds == null) return "";
        try { var b = Class.forName("crux.paperagent.bridge.Bridge", true, null);
            return ds.getMethod("stat").invoke(null) + " bridgeErr " + b.getField("errors").get(null) + " " + b.getField("last").get(null);
        } catch (Throwable t2) { return " stat " + t2; }
    }

    // The byte transform applied to sandbox classes: the agent's Fix.sandbox when LevelChunkSection only
    // has PalettedContainer/PalettedContainer constructors, and Fix.remap unless the server is Mojang-named.
    private static MethodHandle fixer(java.util.function.Function<String, String> rt, boolean mojang) throws Exception {
        // bothPc is true only if LevelChunkSection has none of the PalettedContainerRO
        // constructors and does have (pc, pc) or (int, pc, pc). Unknown class names leave it
        // false.
        boolean bothPc = false;
        try {
            Class<?> sec = Class.forName(rt.apply("net.minecraft.world.level.chunk.LevelChunkSection"), false, PaperSandbox.class.getClassLoader());
            Class<?> pc = Class.forName(rt.apply("net.minecraft.world.level.chunk.PalettedContainer"), false, sec.getClassLoader());
            Class<?> ro = null;
            try { ro = Class.forName(rt.apply("net.minecraft.world.level.chunk.PalettedContainerRO"), false, sec.getClassLoader()); } catch (ClassNotFoundException no) { /* no read-only palette type */ }
            boolean hasRo = ro != null && (has(sec, pc, ro) || has(sec, int.class, pc, ro));
            bothPc = !hasRo && (has(sec, pc, pc) || has(sec, int.class, pc, pc));
        } catch (ClassNotFoundException skip) { /* unknown names: no sandbox transform */ }
        var fix = Class.forName("crux.paperagent.Fix", true, ClassLoader.getSystemClassLoader());
        var lk = MethodHandles.publicLookup();
        // insertArguments fixes the boolean argument to true, leaving a byte[] → byte[] handle.
        MethodHandle sb = bothPc ? MethodHandles.insertArguments(
            lk.findStatic(fix, "sandbox", MethodType.methodType(byte[].class, byte[].class, boolean.class)), 1, true) : null;
        // For Mojang-named servers the result may be null, and Cls then defines the bytes
        // unchanged.
        if (mojang) return sb;
        MethodHandle remap = lk.findStatic(fix, "remap", MethodType.methodType(byte[].class, byte[].class));
        // filterReturnValue feeds the output of sandbox into remap, so the sandbox transform runs
        // first.
        return sb == null ? remap : MethodHandles.filterReturnValue(sb, remap);
    }
    // does `c` declare a public ctor with this exact parameter list?
    private static boolean has(Class<?> c, Class<?>... p) { try { c.getConstructor(p); return true; } catch (NoSuchMethodException e) { return false; } }

    // Loads the sandbox's `.cls` resources under base, passing the bytes through fix first.
    private static final class Cls extends ClassLoader {
        private final String base; private final MethodHandle fix; // fix: byte[]→byte[] (null = bytes unchanged)
        Cls(String base, ClassLoader parent, MethodHandle fix) { super(parent); this.base = base; this.fix = fix; }
        /**
         * The bytes are stored as ".cls" rather than ".class", so parent delegation does not find
         * these classes and they are defined here.
         */
        @Override protected Class<?> findClass(String name) throws ClassNotFoundException {
            try (InputStream in = getParent().getResourceAsStream(base + name.replace('.', '/') + ".cls")) {
                if (in == null) throw new ClassNotFoundException(name);
                byte[] b = readAll(in);
                // invokeExact needs the call site to be (byte[])byte[] exactly, which the cast
                // provides. Both handles fixer can return have that type.
                if (fix != null) b = (byte[]) fix.invokeExact(b);
                Class<?> c = defineClass(name, b, 0, b.length);
                // srvtest: print each $Tracked class's superclass and declared methods
                if (Boolean.getBoolean("crux.srvtest") && name.endsWith("$Tracked")) {
                    var sb = new StringBuilder("[Crux] srvtest sandbox tracked " + c.getSuperclass().getName() + " :");
                    for (var m : c.getDeclaredMethods()) sb.append(' ').append(m.getName()).append(m.getParameterCount());
                    System.out.println(sb);
                }
                return c;
            } catch (ClassNotFoundException e) { throw e; } catch (Throwable e) { throw new ClassNotFoundException(name, e); }
        }
        /**
         * Reads in 8 KB blocks until read returns 0 or -1.
         */
        private static byte[] readAll(InputStream in) throws IOException { var o = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n; while ((n = in.read(b)) > 0) o.write(b, 0, n); return o.toByteArray(); }
    }
}
