/*
 * Runs Agent.Patch over nested classes that Hosts renames to the class names in Agent (TASKS, CTX,
 * REGION, MOON_LIGHT, PCL_MOON) and to the server classes those use. Each test then checks which
 * Bridge handles the patched code calls, and with what arguments. One Hosts, built with a Patch
 * created before NEWN is set, serves every test but the last. The last test sets Agent.NEWN from
 * SPIGOT_TINY and loads a second set of classes under those names. After each test NEWN is cleared
 * and Hosts.reset unbinds the handles and empties the log, so each test starts with no recorded
 * calls.
 */
package crux.paperagent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import static crux.paperagent.Hosts.args;
import static crux.paperagent.Hosts.bind;
import static crux.paperagent.Hosts.call;
import static crux.paperagent.Hosts.calls;
import static crux.paperagent.Hosts.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Agent.Patch on Mojang-named (and, with NEWN set, Spigot-named) chunk task, region, Moonrise light and player loader classes. */
class PatchTest {
    static final String LVL = "net/minecraft/server/level/ServerLevel";
    static final String CHUNK = "net/minecraft/world/level/chunk/ChunkAccess";
    static final String ENGINE = "net/minecraft/world/level/lighting/LevelLightEngine";

    // placeholders, renamed by Hosts
    public static class Lvl {}
    public static class Chunk {}
    public static class Step {}
    public static class Cache {}
    public static class Pos {}
    public static class Status {}
    public static class Engine {}
    public static class Sched {}

    /**
     * level() returns the lvl field, so the level the hooks receive can be compared with get(ctx,
     * "lvl").
     */
    public static class Ctx {
        public final Lvl lvl = new Lvl();
        public Lvl level() { return lvl; }
    }

    /**
     * All three tasks share one signature and return the chunk unchanged; the test expects only
     * generateFeatures and light to be hooked.
     */
    public static class Tasks {
        public static CompletableFuture<Chunk> generateFeatures(Ctx c, Step s, Cache k, Chunk ch) {
            return CompletableFuture.completedFuture(ch);
        }
        public static CompletableFuture<Chunk> light(Ctx c, Step s, Cache k, Chunk ch) {
            return CompletableFuture.completedFuture(ch);
        }
        public static CompletableFuture<Chunk> generateNoise(Ctx c, Step s, Cache k, Chunk ch) {
            return CompletableFuture.completedFuture(ch);
        }
    }

    /**
     * Each getter returns a fixed field, so a hooked call's arguments can be matched by identity
     * against lvl, center, chunk and engine.
     */
    public static class Region {
        public final Lvl lvl = new Lvl();
        public final Pos center = new Pos();
        public final Chunk chunk = new Chunk();
        public final Engine engine = new Engine();
        public Lvl getLevel() { return lvl; }
        public Pos getCenter() { return center; }
        public Chunk getChunk(int x, int z) { return chunk; }
        public Chunk getChunk(int x, int z, Status s, boolean load) { return chunk; }
        public Engine getLightEngine() { return engine; }
    }

    public static class MoonTask {
        /**
         * The constructor body is empty, so the LIGHT call recorded when it is built comes from
         * the patch.
         */
        public MoonTask(Sched s, Lvl l, int x, int z, Chunk c, Object priority) {}
    }

    public static class Loader {
        public int sent;
        /**
         * sent counts sends that reach the body, which shows whether HOLD stopped one.
         */
        public void sendChunk(int x, int z) { sent++; }
        public void updateQueues(long time) {}
    }

    static Hosts hosts(BiFunction<String, byte[], byte[]> tf) {
        // Pairs of nested class name and target name; each test's objects are defined under the
        // target names.
        return new Hosts(PatchTest.class, tf, "Tasks", Agent.TASKS, "Ctx", Agent.CTX, "Lvl", LVL, "Chunk", CHUNK,
                "Step", "net/minecraft/world/level/chunk/status/ChunkStep", "Cache", "net/minecraft/util/StaticCache2D",
                "Region", Agent.REGION, "Pos", "net/minecraft/world/level/ChunkPos",
                "Status", "net/minecraft/world/level/chunk/status/ChunkStatus", "Engine", ENGINE,
                "Sched", "ca/spottedleaf/moonrise/patches/chunk_system/scheduling/ChunkTaskScheduler",
                "MoonTask", Agent.MOON_LIGHT, "Loader", Agent.PCL_MOON);
    }

    /** Spigot names: classes and the two methods the task hook names are renamed. */
    static final String SPIGOT_TINY = "c " + Agent.TASKS + " s/T\n m " + Agent.TASK_DESC + " generateFeatures gf\n"
            + "c " + Agent.CTX + " s/X\n m ()L" + LVL + "; level lv\n"
            + "c " + LVL + " s/L\nc " + CHUNK + " s/C\n";

    /**
     * Renames the classes, and through Name.method pairs renames generateFeatures and level to gf
     * and lv, matching SPIGOT_TINY. Step and Cache get names the tiny text does not list.
     */
    static Hosts spigotHosts(BiFunction<String, byte[], byte[]> tf) {
        return new Hosts(PatchTest.class, tf, "Tasks", "s/T", "Tasks.generateFeatures", "gf", "Ctx", "s/X",
                "Ctx.level", "lv", "Lvl", "s/L", "Chunk", "s/C", "Step", "s/S", "Cache", "s/K");
    }

    /**
     * The transformer's Patch is created with NEWN still null, so these hosts keep the long names.
     */
    final Hosts h = hosts(Hosts.of(new Agent.Patch()));

    @AfterEach
    void reset() throws Exception {
        // NEWN is static and, as the last test shows, changes which names a Patch targets, so it
        // is cleared before the handles are reset.
        Agent.NEWN = null;
        Hosts.reset();
    }

    @Test
    void chunkTasksOpenAScopeForFeaturesAndReportLight() throws Exception {
        // BEGIN and END open and close the scope; LIGHT takes the level and the chunk.
        bind("BEGIN", "scope", Object.class, Object.class, Object.class);
        bind("END", null, void.class);
        bind("LIGHT", null, void.class, Object.class, Object.class);
        Object ctx = h.make(Agent.CTX), chunk = h.make(CHUNK);
        Class<?> t = h.cls(Agent.TASKS);
        call(t, "generateFeatures", ctx, null, null, chunk);
        call(t, "light", ctx, null, null, chunk);
        call(t, "generateNoise", ctx, null, null, chunk); // same shape, other task: untouched
        // In order: generateFeatures gives BEGIN and then END around its body, light gives one
        // LIGHT, and generateNoise adds nothing.
        assertEquals(List.of("BEGIN", "END", "LIGHT"), Hosts.tags());
        assertArrayEquals(new Object[] {get(ctx, "lvl"), chunk}, args("BEGIN"));
        assertArrayEquals(new Object[] {get(ctx, "lvl"), chunk}, args("LIGHT"));
    }

    @Test
    void regionChunksAndLightEngineGoThroughTheBridge() throws Exception {
        Object region = h.make(Agent.REGION), other = h.make(CHUNK), engine = h.make(ENGINE);
        // REGION returns other and takes the original chunk, x, z and an Object, which the test
        // expects to be the region's center.
        bind("REGION", other, Object.class, Object.class, int.class, int.class, Object.class);
        bind("REGION_LIGHT", engine, Object.class, Object.class, Object.class);
        // Both getChunk overloads are called inside an open scope, and each is expected to return
        // other.
        Hosts.inScope(() -> {
            assertSame(other, call(region, "getChunk", 1, 2));
            assertSame(other, call(region, "getChunk", 3, 4, null, true));
        });
        List<Object[]> r = calls("REGION");
        assertEquals(2, r.size());
        // The second call recorded is from the four-argument overload: the original chunk, 3, 4
        // and the center.
        assertArrayEquals(new Object[] {get(region, "chunk"), 3, 4, get(region, "center")}, r.get(1));
        // getLightEngine runs outside any scope; REGION_LIGHT receives the region's engine and
        // then its level.
        assertSame(engine, call(region, "getLightEngine"));
        assertArrayEquals(new Object[] {get(region, "engine"), get(region, "lvl")}, args("REGION_LIGHT"));
    }

    @Test
    void moonriseLightTaskReportsItsLevelAndChunk() throws Exception {
        bind("LIGHT", null, void.class, Object.class, Object.class);
        Object lvl = h.make(LVL), chunk = h.make(CHUNK);
        // The scheduler and priority are null; only the level and the chunk are expected to reach
        // LIGHT.
        h.make(Agent.MOON_LIGHT, null, lvl, 1, 2, chunk, null);
        assertArrayEquals(new Object[] {lvl, chunk}, args("LIGHT"));
    }

    @Test
    void playerLoaderHoldsSendsAndReportsQueueUpdates() throws Exception {
        Object l = h.make(Agent.PCL_MOON);
        // A HOLD returning true stops the send, so sent stays 0 while HOLD sees the loader and the
        // coordinates.
        bind("HOLD", true, boolean.class, Object.class, int.class, int.class);
        call(l, "sendChunk", 1, 2);
        assertEquals(0, get(l, "sent"));
        assertArrayEquals(new Object[] {l, 1, 2}, args("HOLD"));
        // Rebinding HOLD to return false lets the body run, so sent becomes 1.
        bind("HOLD", false, boolean.class, Object.class, int.class, int.class);
        call(l, "sendChunk", 1, 2);
        assertEquals(1, get(l, "sent"));
        bind("REQUEUE", null, void.class, Object.class);
        bind("SENT", null, void.class, Object.class);
        // updateQueues(5) is expected to record REQUEUE and then SENT, each with the loader.
        call(l, "updateQueues", 5L);
        assertEquals(List.of("HOLD", "HOLD", "REQUEUE", "SENT"), Hosts.tags());
        assertArrayEquals(new Object[] {l}, args("SENT"));
    }

    @Test
    void spigotNamedTasksArePatchedOnceNewnIsSet() throws Exception {
        Agent.NEWN = Hosts.tiny(SPIGOT_TINY, null); // what spigotNew stores
        Hosts s = spigotHosts(Hosts.of(new Agent.Patch()));
        bind("BEGIN", "scope", Object.class, Object.class, Object.class);
        bind("END", null, void.class);
        Object ctx = s.make("s/X"), chunk = s.make("s/C");
        // gf is the renamed generateFeatures; the hook can only find it through NEWN's method
        // mapping.
        call(s.cls("s/T"), "gf", ctx, null, null, chunk);
        assertArrayEquals(new Object[] {get(ctx, "lvl"), chunk}, args("BEGIN"));
        // Exactly one END means the renamed task was wrapped once.
        assertEquals(1, calls("END").size());
        // the Mojang name is no longer a target
        assertNull(new Agent.Patch().transform(null, Agent.TASKS, null, null, h.bytes(Agent.TASKS)));
    }
}
