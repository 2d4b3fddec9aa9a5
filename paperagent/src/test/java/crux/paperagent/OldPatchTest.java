/*
 * Runs Agent.OldPatch, built from a tiny file written per test and a form number from 0 to 4, over
 * nested classes. Hosts renames these to the mapped short names and passes them through the patch
 * as they load. Each test binds the Bridge handles the patched code should reach, calls the
 * renamed classes by reflection and checks the call tags and arguments recorded in Hosts.LOG.
 * After each test, reset closes any open scope, unbinds every handle and clears the log. The last
 * test drives Agent.entitySync and Agent.oldPaper through a proxy Instrumentation and restores the
 * static fields it changes.
 */
package crux.paperagent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static crux.paperagent.Hosts.args;
import static crux.paperagent.Hosts.bind;
import static crux.paperagent.Hosts.call;
import static crux.paperagent.Hosts.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Agent.OldPatch, one test per form, on classes under obfuscated names from a tiny file written here. */
class OldPatchTest {
    // placeholders shared by the forms (each Hosts gives them its own names)
    public static class Lvl {}
    /**
     * These are empty; each test's Hosts pairs give them the names its form needs, for example Chk
     * is a/ca in form 0 and c/ch in form 2.
     */
    public static class Chk {}
    public static class T1 {}
    public static class T2 {}

    // form 0
    public interface Wgl { Lvl b(); }
    /**
     * This is the level object passed to form 0. Its b() is mapped as getLevel, so the test
     * expects the scope to open on lvl, not on this object.
     */
    public static class WglImpl implements Wgl {
        public final Lvl lvl = new Lvl();
        public Lvl b() { return lvl; }
    }
    /**
     * The body is empty, so any BEGIN or END recorded for it must come from the patched method.
     */
    public static class Gen0 { public void a(Wgl level, Chk chunk, T1 structures) {} }

    // form 1
    public static class Reg1 {
        public final Lvl lvl = new Lvl();
        public final Chk chunk = new Chk();
        /**
         * These record the coordinates of the last c(int, int) call, so the test can see which
         * chunk the patched generator asked for.
         */
        public int lastX, lastZ;
        public Lvl l() { return lvl; }
        /**
         * x() and z() are the mapped getCenterX and getCenterZ; the test expects 3 and 4 to reach
         * c(x, z) and REGION_XZ.
         */
        public int x() { return 3; }
        public int z() { return 4; }
        public Chk c(int x, int z) { lastX = x; lastZ = z; return chunk; }
        /**
         * This is the four-argument getChunk. Inside a scope, the test expects its chunk to go
         * through REGION_XZ together with the call's x and z and the center 3, 4.
         */
        public Chk c(int x, int z, T2 status, boolean load) { return chunk; }
    }
    public static class Gen1 { public void a(Reg1 region, T1 structures) {} }

    // form 2
    public interface Gen2 { Chk g(int x, int z); }
    /**
     * This returns a fresh chunk; the test expects provide's result to be swapped for whatever
     * CHUNK_OF returns.
     */
    public static class Gen2Impl implements Gen2 { public Chk g(int x, int z) { return new Chk(); } }
    public static class Cps2 {
        public final Gen2 gen = new Gen2Impl();
        public Chk provide(int x, int z) { return gen.g(x, z); }
        /**
         * This static method has the same (II) chunk shape; the last test expects the patch to
         * leave it alone.
         */
        public static Chk make(int x, int z) { return new Chk(); }
    }
    public static class World2 {
        public final Chk chunk = new Chk();
        /**
         * This is getChunk in the mapped World; the test expects its result to pass through
         * CHUNK112 along with the world and the coordinates.
         */
        public Chk a(int x, int z) { return chunk; }
    }

    // form 3
    public static class World3 {
        /**
         * Counts how often c's body runs, so a value of 0 shows the lighting check was skipped.
         */
        public int bodies;
        public boolean c(T1 sky, T2 pos) { bodies++; return false; }
        public boolean e(T2 pos) { return false; }
    }
    /**
     * This returns true, so a false result after patching shows that READY112 decided the answer.
     */
    public static class Chunk3 { public boolean isReady() { return true; } }

    // form 4
    public static class World4 {
        public final List<Integer> seen = new ArrayList<>(); // meta, flags of each setBlock
        public boolean s(int x, int y, int z, T1 block, int m, int f) { seen.add(m); seen.add(f); return true; }
    }
    public static class Liquid4 {
        public void n(World4 w, int x, int y, int z) {
            // two is a local, so the second call's flags argument is loaded from a variable rather
            // than being a literal. Traced: the first call records meta 2 and flags 3 from
            // QUIET17, the second records 2 and 2.
            int two = 2;
            w.s(x, y, z, null, 2, 2);
            w.s(x, y, z, null, 2, two);
        }
    }
    public static class Server4 {
        /**
         * It throws on request, so the test can check that TICK_OUT still runs when the body
         * fails.
         */
        public boolean t(boolean fail) {
            if (fail) throw new IllegalStateException();
            return true;
        }
    }

    /**
     * Shared by the form 4 test and the hook-key test, with setBlock, func_149811_n and
     * tickUpdates mapped to s, n and t.
     */
    static final String FORM4 = "c net/minecraft/world/World e/w\n m (IIILnet/minecraft/block/Block;II)Z setBlock s\n"
            + "c net/minecraft/block/Block e/b\n"
            + "c net/minecraft/block/BlockDynamicLiquid e/dl\n m (Lnet/minecraft/world/World;III)V func_149811_n n\n"
            + "c net/minecraft/world/WorldServer e/ws\n m (Z)Z tickUpdates t\n";

    static Hosts hosts(String tiny, int form, String... pairs) throws Exception {
        // Names is loaded without a class loader, so member names come straight from the file with
        // no hierarchy search.
        return new Hosts(OldPatchTest.class, Hosts.of(new Agent.OldPatch(Hosts.tiny(tiny, null), form)), pairs);
    }

    @AfterEach
    void reset() throws Exception { Hosts.reset(); }

    @Test
    void form0FeaturesRunInAScopeOfTheLevelAndChunk() throws Exception {
        Hosts h = hosts("c net/minecraft/world/level/chunk/ChunkGenerator a/cg\n"
                + " m (Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;"
                + "Lnet/minecraft/world/level/StructureManager;)V applyBiomeDecoration a\n"
                + "c net/minecraft/world/level/WorldGenLevel a/wgl\n m ()Lnet/minecraft/server/level/ServerLevel; getLevel b\n"
                + "c net/minecraft/server/level/ServerLevel a/sl\nc net/minecraft/world/level/chunk/ChunkAccess a/ca\n"
                + "c net/minecraft/world/level/StructureManager a/sm\n", 0,
                "Gen0", "a/cg", "Wgl", "a/wgl", "WglImpl", "a/wi", "Lvl", "a/sl", "Chk", "a/ca", "T1", "a/sm");
        // BEGIN takes two objects and returns an Object; END takes no arguments.
        bind("BEGIN", "scope", Object.class, Object.class, Object.class);
        bind("END", null, void.class);
        // level is WglImpl under a/wi, which implements a/wgl; BEGIN should receive its lvl, not
        // the level itself.
        Object level = h.make("a/wi"), chunk = h.make("a/ca");
        call(h.make("a/cg"), "a", level, chunk, null);
        assertEquals(List.of("BEGIN", "END"), Hosts.tags());
        assertArrayEquals(new Object[] {get(level, "lvl"), chunk}, args("BEGIN"));
    }

    @Test
    void form1FeaturesUseTheRegionCenterAndRegionChunksPassCenterXZ() throws Exception {
        Hosts h = hosts("c net/minecraft/world/level/chunk/ChunkGenerator b/cg\n"
                + " m (Lnet/minecraft/server/level/WorldGenRegion;Lnet/minecraft/world/level/StructureFeatureManager;)V applyBiomeDecoration a\n"
                + "c net/minecraft/server/level/WorldGenRegion b/wr\n m ()Lnet/minecraft/server/level/ServerLevel; getLevel l\n"
                + " m ()I getCenterX x\n m ()I getCenterZ z\n m (II)Lnet/minecraft/world/level/chunk/ChunkAccess; getChunk c\n"
                + " m (IILnet/minecraft/world/level/chunk/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess; getChunk c\n"
                + "c net/minecraft/server/level/ServerLevel b/sl\nc net/minecraft/world/level/chunk/ChunkAccess b/ca\n"
                + "c net/minecraft/world/level/chunk/ChunkStatus b/cs\nc net/minecraft/world/level/StructureFeatureManager b/sf\n", 1,
                "Gen1", "b/cg", "Reg1", "b/wr", "Lvl", "b/sl", "Chk", "b/ca", "T1", "b/sf", "T2", "b/cs");
        // chunk is the region's own chunk, which both c overloads return; other is a separate
        // chunk used as REGION_XZ's result.
        Object region = h.make("b/wr"), other = h.make("b/ca"), chunk = get(region, "chunk");
        bind("BEGIN", "scope", Object.class, Object.class, Object.class);
        bind("END", null, void.class);
        call(h.make("b/cg"), "a", region, null);
        assertArrayEquals(new Object[] {get(region, "lvl"), chunk}, args("BEGIN"));
        // The center 3, 4 from x() and z() must have reached c(int, int) during the generator
        // call.
        assertEquals(List.of(3, 4), List.of(get(region, "lastX"), get(region, "lastZ")));
        bind("REGION_XZ", other, Object.class, Object.class, int.class, int.class, int.class, int.class);
        // Inside a scope, the four-argument c returns REGION_XZ's value instead of the region's
        // chunk.
        Hosts.inScope(() -> assertSame(other, call(region, "c", 1, 2, null, true)));
        // The recorded arguments are the original chunk, the requested 1, 2 and the center 3, 4.
        assertArrayEquals(new Object[] {chunk, 1, 2, 3, 4}, args("REGION_XZ"));
    }

    @Test
    void form2WrapsTheGeneratorAndPassesProviderAndWorldChunksThrough() throws Exception {
        Hosts h = hosts("c net/minecraft/world/gen/ChunkProviderServer c/cps\n"
                + "c net/minecraft/world/gen/IChunkGenerator c/gen\n m (II)Lnet/minecraft/world/chunk/Chunk; generateChunk g\n"
                + "c net/minecraft/world/chunk/Chunk c/ch\n"
                + "c net/minecraft/world/World c/w\n m (II)Lnet/minecraft/world/chunk/Chunk; getChunk a\n", 2,
                "Cps2", "c/cps", "Gen2", "c/gen", "Gen2Impl", "c/gi", "World2", "c/w", "Chk", "c/ch");
        Object swapped = h.make("c/ch"), world = h.make("c/w");
        bind("GEN_BEFORE", null, void.class);
        bind("GEN_AFTER", null, void.class);
        // Both chunk handles return swapped, so assertSame on it shows the result went through the
        // handle.
        bind("CHUNK_OF", swapped, Object.class, Object.class);
        bind("CHUNK112", swapped, Object.class, Object.class, Object.class, int.class, int.class);
        assertSame(swapped, call(h.make("c/cps"), "provide", 1, 2));
        // GEN_BEFORE and GEN_AFTER bracket the generator call inside provide, and CHUNK_OF then
        // sees its result.
        assertEquals(List.of("GEN_BEFORE", "GEN_AFTER", "CHUNK_OF"), Hosts.tags());
        assertSame(swapped, call(world, "a", 5, 6));
        // The arguments are the chunk the body returned, the world, and the coordinates 5, 6.
        assertArrayEquals(new Object[] {get(world, "chunk"), world, 5, 6}, args("CHUNK112"));
    }

    @Test
    void form3SkipsLightingAndCountsBlocksLoadedWhenNoLightSaysSo() throws Exception {
        Hosts h = hosts("c net/minecraft/world/World d/w\n"
                + " m (Lnet/minecraft/world/EnumSkyBlock;Lnet/minecraft/util/BlockPos;)Z checkLightFor c\n"
                + " m (Lnet/minecraft/util/BlockPos;)Z isBlockLoaded e\n"
                + "c net/minecraft/world/EnumSkyBlock d/sky\nc net/minecraft/util/BlockPos d/bp\n"
                + "c net/minecraft/world/chunk/Chunk d/ch\n", 3,
                "World3", "d/w", "Chunk3", "d/ch", "T1", "d/sky", "T2", "d/bp");
        Object world = h.make("d/w");
        // Each handle returns the opposite of what its method body would, so every result shows
        // which handle decided it.
        bind("NO_LIGHT", true, boolean.class, Object.class);
        bind("READY112", false, boolean.class, Object.class);
        // c answers true even though its body returns false, and bodies stays 0 because the body
        // never ran.
        assertEquals(true, call(world, "c", null, null));
        assertEquals(0, get(world, "bodies"));
        assertEquals(true, call(world, "e", (Object) null));
        assertEquals(false, call(h.make("d/ch"), "isReady"));
    }

    @Test
    void form4QuietsLiquidUpdatesAndBracketsTicks() throws Exception {
        Hosts h = hosts(FORM4, 4, "World4", "e/w", "Liquid4", "e/dl", "Server4", "e/ws", "T1", "e/b");
        Object world = h.make("e/w"), server = h.make("e/ws");
        // QUIET17 takes no arguments and supplies 3 in place of the constant it replaces.
        bind("QUIET17", 3, int.class);
        call(h.make("e/dl"), "n", world, 1, 2, 3);
        // only a constant 2 right before setBlock is replaced
        assertEquals(List.of(2, 3, 2, 2), get(world, "seen"));
        bind("TICK_IN", null, void.class);
        bind("TICK_OUT", null, void.class);
        // One normal tick and one throwing tick each record TICK_IN and then TICK_OUT.
        call(server, "t", false);
        assertThrows(IllegalStateException.class, () -> call(server, "t", true));
        assertEquals(List.of("QUIET17", "TICK_IN", "TICK_OUT", "TICK_IN", "TICK_OUT"), Hosts.tags());
    }

    @Test
    void hooksAreKeyedByRuntimeNamesAndProviderStaticsAreLeftAlone() throws Exception {
        // The patch is built directly so its hooks map can be read; the key is the mapped class
        // e/ws with t(Z)Z, not the long name.
        Agent.OldPatch p = new Agent.OldPatch(Hosts.tiny(FORM4, null), 4);
        assertTrue(p.hooks.get("e/ws").containsKey("t(Z)Z"));
        // These are the same class bytes under the long WorldServer name; null from transform
        // means the class is unchanged.
        byte[] b = new Hosts(OldPatchTest.class, null, "Server4", "net/minecraft/world/WorldServer").bytes("net/minecraft/world/WorldServer");
        assertNull(p.transform(null, "net/minecraft/world/WorldServer", null, null, b));
        // form 2: a static (II)Chunk method of the provider is not a chunk source
        Hosts h = hosts("c net/minecraft/world/gen/ChunkProviderServer c/cps\nc net/minecraft/world/chunk/Chunk c/ch\n", 2,
                "Cps2", "c/cps", "Gen2", "c/gen", "Gen2Impl", "c/gi", "Chk", "c/ch");
        // CHUNK_OF is bound, yet calling the static make must record nothing.
        bind("CHUNK_OF", null, Object.class, Object.class);
        assertNotNull(call(h.cls("c/cps"), "make", 1, 2));
        assertEquals(List.of(), Hosts.tags());
    }

    /** Agent.oldPaper registers OldPatch even when entitySync has already filled Agent.OLD. */
    @Test
    void oldPaperRegistersItsHooksAfterEntitySyncLoadedTheNames() throws Exception {
        // added collects every transformer passed to addTransformer; the proxy answers
        // getAllLoadedClasses with an empty array and every other call with null.
        List<Object> added = new ArrayList<>();
        Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(Instrumentation.class.getClassLoader(),
                new Class<?>[] {Instrumentation.class}, (o, m, a) -> switch (m.getName()) {
                    case "addTransformer" -> { added.add(a[0]); yield null; }
                    case "getAllLoadedClasses" -> new Class<?>[0];
                    default -> null;
                });
        String tiny = Hosts.tinyGz("c net/minecraft/world/level/chunk/ChunkGenerator a/cg\n").toString();
        // INST is private, so reflection swaps in the proxy, and the finally block sets it back to
        // null.
        Field on = Agent.class.getDeclaredField("INST");
        on.setAccessible(true);
        on.set(null, inst);
        try {
            // entitySync runs first on the same tiny file; both calls are expected to return null.
            assertNull(Agent.entitySync("paper.jar", tiny, null));
            assertNull(Agent.oldPaper("paper.jar", tiny, null));
            // The last transformer added must be an OldPatch; the whole list is printed on
            // failure.
            assertTrue(added.get(added.size() - 1) instanceof Agent.OldPatch, added.toString());
        } finally {
            // Resets INST, OLD and the entitySyncOn and oldOn flags, so later tests see Agent
            // without these set.
            on.set(null, null);
            Agent.OLD = null;
            for (String flag : new String[] {"entitySyncOn", "oldOn"}) {
                Field f = Agent.class.getDeclaredField(flag);
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
        }
    }
}
