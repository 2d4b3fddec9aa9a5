package crux.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crux.server.CruxServerCore;
import crux.server.lib.gson.JsonObject;
import crux.server.lib.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on, below what the end-to-end tests reach. */
class CoreRulesTest {
    @TempDir Path dir;
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    final List<String> api = Collections.synchronizedList(new ArrayList<>());
    final CPlayer steve = proxy(CPlayer.class, (m, a) -> switch (m) {
        case "id" -> new UUID(1, 2);
        case "name" -> "Steve";
        case "ip" -> "10.0.0.5";
        default -> null;
    });

    interface Answer { Object of(String method, Object[] args); }

    /** An interface whose methods answer through a, or with zero, false or null. */
    static <T> T proxy(Class<T> type, Answer a) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            if (m.getName().equals("hashCode")) return System.identityHashCode(p);
            if (m.getName().equals("equals")) return p == args[0];
            Object r = a.of(m.getName(), args);
            Class<?> t = m.getReturnType();
            return r != null || !t.isPrimitive() || t == void.class ? r : Array.get(Array.newInstance(t, 1), 0);
        }));
    }

    /** A host with Chunky installed and no "rtp" feature, whose players() is empty and player(UUID) is Steve;
     *  its block ids are stone 1 and coal ore 2. */
    Crux crux() {
        Host h = proxy(Host.class, (m, a) -> switch (m) {
            case "dataDir" -> dir;
            case "hasPlugin" -> "Chunky".equals(a[0]);
            case "supports" -> !"rtp".equals(a[0]);
            case "players" -> List.of();
            case "repeat" -> (Runnable) () -> {};
            case "log" -> { log.add((String) a[0]); yield null; }
            case "apiPayload" -> api.add(new String((byte[]) a[1], StandardCharsets.UTF_8));
            case "player" -> a[0] instanceof UUID ? steve : null;
            case "blockId" -> a[0].equals("minecraft:stone") ? 1 : a[0].equals("minecraft:coal_ore") ? 2 : -1;
            case "extraHidden" -> List.of();
            default -> null;
        });
        return new Crux(h, new CruxServerCore(h, dir.resolve("crux.properties"), true));
    }

    @Test
    void spiralCoversEachSquareOnceRingByRing() {
        assertEquals(List.of(0, 0), List.of(Crux.spiral(0)[0], Crux.spiral(0)[1]));
        Set<Long> seen = new HashSet<>();
        int i = 0;
        for (int r = 0; r <= 20; r++) {
            for (; i < (2 * r + 1) * (2 * r + 1); i++) {
                int[] c = Crux.spiral(i);
                assertTrue(Math.max(Math.abs(c[0]), Math.abs(c[1])) == r, "index " + i + " outside ring " + r);
                assertTrue(seen.add(ChunkCache.keyOf(c[0], c[1])), "index " + i + " repeats a cell");
            }
            assertEquals((2 * r + 1) * (2 * r + 1), seen.size());
        }
        // ring boundaries far out, where Pregen resumes from a large saved index
        for (int r : new int[] {100, 999, 4096, 23169}) {
            int last = (2 * r + 1) * (2 * r + 1) - 1;
            int[] a = Crux.spiral(last), b = Crux.spiral(last + 1);
            assertEquals(r, Math.max(Math.abs(a[0]), Math.abs(a[1])), "last of ring " + r);
            assertEquals(r + 1, Math.max(Math.abs(b[0]), Math.abs(b[1])), "first of ring " + (r + 1));
        }
    }

    static byte[] brand(String s) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int n = t.length;
        for (; (n & ~0x7F) != 0; n >>>= 7) o.write(n & 0x7F | 0x80);
        o.write(n);
        o.writeBytes(t);
        return o.toByteArray();
    }

    @Test
    void brandIsAVarintStringAndQuoteMakesJson() {
        assertEquals("vanilla", CruxServerCore.readBrand(brand("vanilla")));
        String longName = "crux ✓ é ".repeat(20); // over 127 bytes: a two-byte length
        assertEquals(longName, CruxServerCore.readBrand(brand(longName)));
        assertEquals("", CruxServerCore.readBrand(new byte[] {0}));
        byte[] full = brand("fabric");
        for (byte[] bad : new byte[][] {null, {}, {(byte) 0x80}, Arrays.copyOf(full, full.length - 1),
                {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x0F, 'a'},          // length -1
                {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x07, 'a'},          // 2^31-1
                {(byte) 0x81, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x00, 'a'}}) // 6-byte varint
            assertNull(CruxServerCore.readBrand(bad), bad == null ? "null" : Arrays.toString(bad));

        for (String s : new String[] {"", "plain", "a\"b", "back\\slash\\", "\"\\\"", "line\nfeed\r\ttab",
                "\u0000\u0001\b\f\u001f\u007f", "ünï ✓ \uD83D\uDE00", "</script>"}) {
            String q = CruxServerCore.quote(s);
            assertTrue(q.chars().noneMatch(c -> c < 0x20), "raw control char in " + q);
            assertEquals(s, JsonParser.parseString(q).getAsString(), q);
            assertEquals(s, JsonParser.parseString("{\"id\":" + q + ",\"n\":1}").getAsJsonObject().get("id").getAsString());
        }
    }

    @Test
    void storeReadsWritesAndFallsBack() throws Exception {
        Path f = dir.resolve("s.json");
        JsonObject missing = Store.read(f);
        missing.addProperty("x", 1);
        assertEquals(0, Store.read(f).size(), "a missing file's object is shared");
        for (String bad : new String[] {"{\"a\": ", "not json at all", "[1, 2]", "\"text\"", ""}) {
            Files.writeString(f, bad);
            JsonObject o = Store.read(f);
            assertEquals(0, o.size(), bad);
            o.addProperty("k", "v");
            assertEquals("v", o.get("k").getAsString());
        }
        assertEquals(0, Store.read(dir).size(), "a directory");

        JsonObject root = new JsonObject();
        root.addProperty("n", 5);
        Store.obj(Store.obj(root, "a"), "b").addProperty("deep", 7);
        Store.obj(root, "n").addProperty("was", "number"); // a non-object value is replaced by an attached child
        Store.write(f, root);
        assertFalse(Files.exists(dir.resolve("s.json.tmp")));
        JsonObject back = Store.read(f);
        assertEquals(7, Store.num(Store.obj(Store.obj(back, "a"), "b"), "deep", 0));
        assertEquals("number", Store.str(Store.obj(back, "n"), "was", null));

        JsonObject o = JsonParser.parseString("{\"s\":\"abc\",\"o\":{\"x\":1},\"a\":[1,2],\"z\":null,"
                + "\"n\":42,\"b\":true,\"t\":\"hi\"}").getAsJsonObject();
        for (String k : new String[] {"s", "o", "a", "z", "none"}) assertEquals(-3, Store.num(o, k, -3), k);
        for (String k : new String[] {"o", "a", "z", "none"}) {
            assertTrue(Store.bool(o, k, true), k);
            assertFalse(Store.bool(o, k, false), k);
        }
        for (String k : new String[] {"o", "a", "z", "none"}) assertEquals("def", Store.str(o, k, "def"), k);
        assertEquals(42, Store.num(o, "n", 0));
        assertTrue(Store.bool(o, "b", false));
        assertEquals("hi", Store.str(o, "t", null));
    }

    @Test
    void modulesAreGatedAndConfigGetsItsMissingKeys() throws Exception {
        Files.writeString(dir.resolve("config.json"), "{\"afk\": {\"enabled\": false}, \"rtp\": {\"radius\": 123}}");
        Crux c = crux();
        c.enable();
        Set<String> off = Set.of("afk", "rtp", "pregen"); // disabled in config, no "rtp" feature, Chunky installed
        for (Modules.Entry e : Modules.ALL) assertEquals(!off.contains(e.id()), c.module(e.id()).on(), e.id());
        assertTrue(log.contains("[Crux] pregen off: Chunky is installed"), log.toString());
        assertTrue(log.stream().noneMatch(l -> l.contains("rtp off") || l.contains("afk off")), log.toString());

        JsonObject cfg = Store.read(dir.resolve("config.json")), d = new JsonObject();
        Modules.defaults(d);
        for (String id : d.keySet())
            for (String k : d.getAsJsonObject(id).keySet()) assertTrue(cfg.getAsJsonObject(id).has(k), id + "." + k);
        assertFalse(cfg.getAsJsonObject("afk").get("enabled").getAsBoolean());
        assertEquals(5, cfg.getAsJsonObject("afk").get("minutes").getAsInt());
        assertEquals(123, cfg.getAsJsonObject("rtp").get("radius").getAsInt());
        assertEquals(16, cfg.getAsJsonObject("rtp").get("tries").getAsInt());
        c.disable();
    }

    @Test
    void saveSoonWritesTheLatestAtMostOnceASecondAndDisableFlushes() throws Exception {
        Crux c = crux();
        Path f = dir.resolve("soon.json");
        List<Integer> written = Collections.synchronizedList(new ArrayList<>());
        List<Long> at = Collections.synchronizedList(new ArrayList<>());
        class Json implements Supplier<JsonObject> {
            final int n;
            Json(int n) { this.n = n; }
            public JsonObject get() {
                written.add(n);
                at.add(System.nanoTime());
                JsonObject o = new JsonObject();
                o.addProperty("n", n);
                return o;
            }
        }
        c.saveSoon(f, new Json(0));
        waitFor(() -> written.contains(0));
        for (int n = 1; n <= 5; n++) c.saveSoon(f, new Json(n));
        waitFor(() -> Store.num(Store.read(f), "n", 0) == 5);
        assertEquals(List.of(0, 5), written);
        assertTrue(at.get(1) - at.get(0) >= 900_000_000L, "second write after " + (at.get(1) - at.get(0)) / 1e6 + " ms");

        for (int n = 6; n <= 8; n++) c.saveSoon(f, new Json(n));
        c.disable(); // the write due in a second happens now
        assertEquals(List.of(0, 5, 8), written);
        assertEquals(8, Store.read(f).get("n").getAsInt());
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }

    /** The chunks in a {"t":"lod"} message for dim, decoded from its zigzag varint key deltas. */
    static Set<List<Integer>> lod(String json, String dim) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("lod", o.get("t").getAsString());
        assertEquals(dim, o.get("d").getAsString());
        byte[] b = Base64.getDecoder().decode(o.get("k").getAsString());
        Set<List<Integer>> out = new HashSet<>();
        long key = 0;
        for (int i = 0; i < b.length; ) {
            long z = 0;
            for (int sh = 0; ; sh += 7) {
                z |= (long) (b[i] & 0x7F) << sh;
                if ((b[i++] & 0x80) == 0) break;
            }
            key += z >>> 1 ^ -(z & 1);
            assertTrue(out.add(List.of((int) (key >> 32), (int) key)), "key twice");
        }
        return out;
    }

    @Test
    void lodGateSendsBigChunksAndKeepsThemAcrossARestart() throws Exception {
        String dim = "minecraft:overworld", other = "minecraft:the_nether";
        Crux c = crux();
        c.enable();
        c.seed.capable(steve, dim, false); // Steve is in dim, so new chunks reach him at once
        api.clear();
        LodGate g = c.seed.lod();
        int[][] big = {{0, 0}, {-1, -1}, {-1, 5}, {3, -7}, {1875000, -1875000}, {-1875000, 1875000}, {7, 0}};
        Set<List<Integer>> want = new HashSet<>();
        for (int[] k : big) {
            g.record(dim, k[0], k[1], true);
            want.add(List.of(k[0], k[1]));
            assertEquals(Set.of(List.of(k[0], k[1])), lod(api.remove(0), dim), "pushed at once");
        }
        g.record(dim, 0, 0, true);
        g.record(dim, 9, 9, false);
        g.record(other, 2, 2, false);
        assertEquals(List.of(), api, "a repeat or a small difference sends nothing");
        g.edit(dim, -17, 33);
        want.add(List.of(-2, 2));
        api.clear();
        waitFor(() -> Files.exists(dir.resolve("lod-gate.json"))); // the first, immediate write is done

        g.send(steve, dim);
        g.send(steve, other);
        assertEquals(want, lod(api.get(0), dim));
        assertEquals(Set.of(), lod(api.get(1), other));
        c.disable();

        api.clear();
        Crux again = crux();
        again.seed.lod().send(steve, dim);
        again.seed.lod().send(steve, other);
        assertEquals(want, lod(api.get(0), dim));
        assertEquals(Set.of(), lod(api.get(1), other));
        again.disable();
    }

    /** An ore owed to the -X neighbour, whose list another thread drains while this one waits for it. */
    @Test
    void oresOwedByANeighbourAreDrainedOnceAcrossThreads() throws Exception {
        String dim = "minecraft:overworld";
        Crux c = crux();
        int[] stone = new int[4096];
        Arrays.fill(stone, 1);
        int[] ore = stone.clone();
        ore[5 << 8 | 5 << 4] = 2; // x 0, y 5, z 5: enclosed by stone here, its -X side unknown yet
        byte[] east = ChunkHashTest.body(new int[][] {ore}), west = ChunkHashTest.body(new int[][] {stone});
        Long h = c.seed.process(steve.id(), dim, 0, 0, east, 0, east.length, 1, null, null).classHash;
        c.seed.process(steve.id(), dim, 0, 0, east, 0, east.length, 1, h, null); // the client holds it
        Field f = SeedTerrain.class.getDeclaredField("edges");
        f.setAccessible(true);
        SeedTerrain.Edges o = (SeedTerrain.Edges) ((Map<?, ?>) ((Map<?, ?>) f.get(c.seed)).get(dim)).get(0L);
        assertNotNull(o.pending[0]);
        Throwable[] threw = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                c.seed.process(steve.id(), dim, -1, 0, west, 0, west.length, 1, null, null);
            } catch (Throwable e) {
                threw[0] = e;
            }
        });
        synchronized (o) {
            t.start();
            while (t.getState() != Thread.State.BLOCKED && t.isAlive()) Thread.sleep(1);
            o.pending[0] = null; // what the other thread leaves once it has drained the list
        }
        t.join();
        assertNull(threw[0]);
    }
}
