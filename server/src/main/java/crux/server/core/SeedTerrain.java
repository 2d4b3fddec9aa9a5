/*
 * Lets seed-capable clients build chunks themselves and works out what they still need: revealed
 * ore cells, run-length section patches, light patches or a skin diff against a stored shape.
 * process decodes a chunk into per-section ids, caches its face cover bitmaps per dimension,
 * compares section hashes with the client's and fills a Result. Ores whose visibility depends on a
 * neighbour not yet seen wait in pending lists; changed() and late neighbours send reveals to
 * every player whose masked set holds the chunk. orderTick announces decorated chunks, which
 * waitFor may hold back, and ages far-chunk shells from shell0.
 */
package crux.server.core;

import crux.server.CruxServerCore;
import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import xyz.wagyourtail.jvmdg.j11.NestHost;
import xyz.wagyourtail.jvmdg.j11.NestMembers;

/** Seed terrain: tells capable clients the seed and generator of their
 *  dimension so they can build chunks themselves, hides ores that are fully
 *  enclosed by cover blocks, sends per-section patches where the client's
 *  prediction differs, and can ship far chunks as occlusion shells. */
@NestMembers({SeedTerrain.Masked.class, SeedTerrain.Work.class, SeedTerrain.Result.class,
        SeedTerrain.Edges.class, SeedTerrain.Order.class, SeedTerrain.Pack.class,
        SeedTerrain.Tables.class, SeedTerrain.Shot.class, SeedTerrain.ShapeHave.class})
public final class SeedTerrain {

    /** Ores hidden behind their host block while enclosed. {real, replacement} */
    private static final String[][] HIDE = {
            {"minecraft:coal_ore", "minecraft:stone"},
            {"minecraft:iron_ore", "minecraft:stone"},
            {"minecraft:copper_ore", "minecraft:stone"},
            {"minecraft:gold_ore", "minecraft:stone"},
            {"minecraft:redstone_ore[lit=false]", "minecraft:stone"},
            {"minecraft:redstone_ore[lit=true]", "minecraft:stone"},
            {"minecraft:lapis_ore", "minecraft:stone"},
            {"minecraft:diamond_ore", "minecraft:stone"},
            {"minecraft:emerald_ore", "minecraft:stone"},
            {"minecraft:infested_stone", "minecraft:stone"},
            {"minecraft:deepslate_coal_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_iron_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_copper_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_gold_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_redstone_ore[lit=false]", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_redstone_ore[lit=true]", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_lapis_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_diamond_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:deepslate_emerald_ore", "minecraft:deepslate[axis=y]"},
            {"minecraft:infested_deepslate[axis=x]", "minecraft:deepslate[axis=y]"},
            {"minecraft:infested_deepslate[axis=y]", "minecraft:deepslate[axis=y]"},
            {"minecraft:infested_deepslate[axis=z]", "minecraft:deepslate[axis=y]"},
            // nether ores hide as netherrack
            {"minecraft:nether_gold_ore", "minecraft:netherrack"},
            {"minecraft:nether_quartz_ore", "minecraft:netherrack"},
            {"minecraft:ancient_debris", "minecraft:netherrack"},
            {"minecraft:quartz_ore", "minecraft:netherrack"},
            {"minecraft:monster_egg[variant=stone]", "minecraft:stone"},
            // legacy block names
            {"minecraft:lit_redstone_ore", "minecraft:stone"},
            {"minecraft:redstone_ore", "minecraft:stone"},
    };

    // Leaf kinds without namespace. build() folds each distance 2..7 state onto the distance=1
    // state with the same persistent and waterlogged values, and skips any state the host does not
    // know.
    private static final String[] LEAVES = {
            "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves",
            "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "cherry_leaves",
            "azalea_leaves", "flowering_azalea_leaves", "pale_oak_leaves"};

    /** Blocks that hash as the first block of their group. */
    private static final String[][] GROUPS = {
            {"minecraft:stone", "minecraft:granite", "minecraft:diorite", "minecraft:andesite",
                    "minecraft:stone[variant=granite]", "minecraft:stone[variant=diorite]",
                    "minecraft:stone[variant=andesite]"},
            {"minecraft:deepslate[axis=y]", "minecraft:deepslate[axis=x]", "minecraft:deepslate[axis=z]",
                    "minecraft:tuff"},
            {"minecraft:netherrack", "minecraft:basalt[axis=y]", "minecraft:basalt[axis=x]",
                    "minecraft:basalt[axis=z]", "minecraft:blackstone"},
    };

    /** Further solid natural blocks that count as cover (they occlude a
     *  neighbouring ore), besides the groups and the hidden ores. */
    private static final String[] COVER = {
            "minecraft:dirt", "minecraft:coarse_dirt", "minecraft:rooted_dirt",
            "minecraft:gravel", "minecraft:sand", "minecraft:red_sand",
            "minecraft:sandstone", "minecraft:red_sandstone", "minecraft:clay",
            "minecraft:grass_block[snowy=false]", "minecraft:grass_block[snowy=true]",
            "minecraft:mycelium[snowy=false]", "minecraft:mycelium[snowy=true]",
            "minecraft:podzol[snowy=false]", "minecraft:podzol[snowy=true]",
            "minecraft:calcite", "minecraft:dripstone_block", "minecraft:smooth_basalt",
            "minecraft:amethyst_block", "minecraft:bedrock", "minecraft:obsidian",
            "minecraft:terracotta",
            "minecraft:white_terracotta", "minecraft:orange_terracotta", "minecraft:yellow_terracotta",
            "minecraft:brown_terracotta", "minecraft:red_terracotta", "minecraft:light_gray_terracotta",
            "minecraft:packed_ice", "minecraft:snow_block",
            "minecraft:soul_sand", "minecraft:soul_soil", "minecraft:magma_block",
            "minecraft:end_stone",
            "minecraft:mud", "minecraft:moss_block",
            "minecraft:cobblestone", "minecraft:mossy_cobblestone",
            "minecraft:glowstone", "minecraft:grass",
            // legacy block names
            "minecraft:stained_hardened_clay", "minecraft:hardened_clay",
            "minecraft:sandstone[type=sandstone]",
    };
    private final Crux crux;
    // Built once by tables(). It is volatile so the unlocked first read there sees a fully
    // assigned reference. A Tables with an empty cls array means nothing can be hidden, and it is
    // cached in that form too.
    private volatile Tables tables;

    // A datapack as sent to clients: sanitized zip name, hex SHA-1 of the bytes, the zip bytes,
    // and the source's last-modified millis, which packs() compares to decide whether to rebuild.
    record Pack(String name, String sha1, byte[] bytes, long stamp) {}

    // Capable players mapped to their current dimension. capable() stores the empty string, so
    // dimension() always treats the next reported dimension as a change and sends seed info.
    private final Map<UUID, String> capable = new ConcurrentHashMap<>();  // player -> dim
    /** chunks sent to a player with hidden ores, for the later reveal paths */
    static final class Masked {
        /**
         * Dimension both sets belong to; mark() clears the sets when a different dimension
         * arrives.
         */
        String dim;
        /** masked chunks that were sent shaped (shape diff or shell) */
        final Set<Long> shaped = Collections.newSetFromMap(
                new LinkedHashMap<Long, Boolean>(64, 0.75f, false) {
                    // Insertion-ordered (access order false), so once more than 6000 keys are held
                    // the oldest added key is dropped; adding an existing key again does not
                    // refresh its place.
                    @Override protected boolean removeEldestEntry(Map.Entry<Long, Boolean> e) {
                        return size() > 6000;
                    }
                });
        /**
         * Access-ordered map used as a set of masked chunk keys: mark() re-puts a key, which moves
         * it to the newest end, and past 6000 keys the least recently touched one is evicted.
         * Every use holds the Masked monitor.
         */
        final Map<Long, Boolean> chunks = new LinkedHashMap<>(256, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, Boolean> e) {
                return size() > 6_000;
            }
        };
    }
    // One Masked per player, created on the first mark() and dropped by quit().
    private final Map<UUID, Masked> masked = new ConcurrentHashMap<>();
    /** Per dimension, a bounded cache of each chunk's four side faces as
     *  cover bitmaps plus its height, so ore visibility across chunk borders
     *  needs no whole block arrays. A missing neighbour counts as open. */
    private final Map<String, Map<Long, Edges>> edges = new ConcurrentHashMap<>();

    public final AtomicLong usedMasked = new AtomicLong();
    // Ore cells revealed inside their own chunk by process, counted when the Result.ores string is
    // built.
    public final AtomicLong revealed = new AtomicLong();
    /** reveals owed because a neighbouring chunk arrived later */
    public final AtomicLong revealedLate = new AtomicLong();
    // Cells revealed by changed() after a block next to them stopped being cover.
    public final AtomicLong revealedDug = new AtomicLong();
    // Seed info messages the host accepted for delivery.
    public final AtomicLong sentInfo = new AtomicLong();
    public final AtomicLong patchedChunks = new AtomicLong();
    public final AtomicLong patchedSections = new AtomicLong();
    public final AtomicLong patchBytes = new AtomicLong();
    // Patches dropped because their Base64 length reached two thirds of the chunk's own deflated
    // size.
    public final AtomicLong bigPatch = new AtomicLong();
    /** why a mismatching chunk got no section patch (test builds) */
    public final AtomicLong whyNoSecs = new AtomicLong();
    // Mismatching chunks whose wantSecs array was shorter than the section count and so fit no
    // accepted length.
    public final AtomicLong whySecLen = new AtomicLong();
    // Mismatching chunks whose wantSecs array was longer than the section count but neither twice
    // it nor twice plus two.
    public final AtomicLong whySecMore = new AtomicLong();
    /** patch size split, deflated: block part vs light part (test builds) */
    public final AtomicLong patchBlockZ = new AtomicLong();
    public final AtomicLong patchLightZ = new AtomicLong();
    public final AtomicLong patchOnlyLight = new AtomicLong();
    public final AtomicLong patchOnlyBlock = new AtomicLong();
    public final AtomicLong patchBoth = new AtomicLong();
    /** light sections carried in patches */
    public final AtomicLong lightSections = new AtomicLong();

    SeedTerrain(Crux crux) {
        this.crux = crux;
    }

    /** Chunk shapes: section volumes kept per chunk so a client that holds the
     *  same shape can get a skin diff instead of the full chunk.
     *  CRUX_SEED_SHAPE=off disables it. */
    static final boolean SHAPE = !"off".equals(System.getenv("CRUX_SEED_SHAPE"));
    /** measure shapes even for players that cannot use them */
    static final boolean SHAPE_STAT = "on".equals(System.getenv("CRUX_SEED_SHAPE_STAT"));
    // Per-dimension cap on stored shapes; shape() evicts the oldest inserted chunk once a map
    // holds more than this many.
    private static final int SHAPE_LIMIT = 4096;
    /** dim -> packed chunk key -> deflated section bytes */
    private final Map<String, Map<Long, byte[]>> shapes = new ConcurrentHashMap<>();
    // Shapes stored; with SHAPE_ASYNC the count rises only when the io task has run.
    public final AtomicLong shapeTaken = new AtomicLong();
    // Shapes that inflated and decoded in shapeStat and were diffed against the real chunk.
    public final AtomicLong shapeHit = new AtomicLong();
    // shapeStat calls where no stored shape existed or it could not be inflated and decoded.
    public final AtomicLong shapeMiss = new AtomicLong();
    public final AtomicLong shapeDiffZ = new AtomicLong();
    /** deflated size of the real chunk's block part, for comparison */
    public final AtomicLong shapeFullZ = new AtomicLong();
    public final AtomicLong shapeBlocks = new AtomicLong();
    public final AtomicLong shapeShown = new AtomicLong();
    public final AtomicLong shapeSkinZ = new AtomicLong();
    public final AtomicLong shapeSkinBlocks = new AtomicLong();
    public final AtomicLong shapePatched = new AtomicLong();
    // Sum of normal patch lengths that shapePatch compared against. shapePatchNew adds the old
    // length when the diff was not smaller, so both totals cover the same chunks.
    public final AtomicLong shapePatchOld = new AtomicLong();
    public final AtomicLong shapePatchNew = new AtomicLong();
    // Players that announced shape support; every capable() call adds or removes the player.
    private final Set<UUID> shapeCapable = ConcurrentHashMap.newKeySet();
    // Per player, chunk keys the client said it holds no shape for; shapeStat and shapePatch skip
    // those chunks.
    private final Map<UUID, Set<Long>> noShape = new ConcurrentHashMap<>();

    // Defaults to 0, which turns shapeHold off entirely.
    static final long SHAPE_WAIT_MS = envLong("CRUX_SEED_SHAPE_WAIT_MS", 0L);

    // Announced chunks that waitFor released at once because a shape-capable client held no shape
    // for them.
    public final AtomicLong holdNoShape = new AtomicLong();
    public final AtomicLong shapeHoldN = new AtomicLong();
    public final AtomicLong shapeHoldOk = new AtomicLong();
    public final AtomicLong shapeHoldTimeout = new AtomicLong();
    public final AtomicLong shapeHoldMs = new AtomicLong();
    public final AtomicLong shapeHoldSkip = new AtomicLong();

    // Holds that ended because all eight neighbouring chunks were already delivered.
    public final AtomicLong holdNear = new AtomicLong();

    /** Holds a chunk for up to SHAPE_WAIT_MS while we have a shape for it but
     *  the client does not know it yet. Returns true if the caller should
     *  defer the chunk. */
    private boolean shapeHold(Order o, UUID player, String dim, int cx, int cz) {
        // No-op unless shape holds are enabled and the player can use shapes.
        if (SHAPE_WAIT_MS <= 0 || !shapes(player)) return false;
        // orderTick and shellTick decode these keys as x in the high 32 bits and z in the low 32
        // bits.
        long k = ChunkCache.keyOf(cx, cz);
        long now = System.currentTimeMillis();
        Long h = o.shapeHeld.get(k);
        // Ready once the chunk cache knows the chunk for this player or the client has reported
        // holding its shape; either one ends the reason to wait.
        boolean ready = crux.chunks.known(player, dim, cx, cz) != null
                || hasShape(player, dim, cx, cz);
        // Hold only while not ready, while some neighbour is still undelivered (a fully surrounded
        // chunk gains nothing from waiting) and while a stored shape exists to diff against.
        if (!ready && !allNeighborsDelivered(o, cx, cz) && hasSnapshot(dim, cx, cz)) {
            if (h == null) {
                // while holds mostly time out, only every 20th chunk is held
                if (o.shapeRate < 0.2 && (++o.shapeProbe % 20) != 0) {
                    shapeHoldSkip.incrementAndGet();
                    return false;
                }
                // Start the hold and tell the caller to defer; later calls find the start time in
                // shapeHeld.
                o.shapeHeld.put(k, now); shapeHoldN.incrementAndGet();
                return true;
            }
            // Still within the window: keep deferring.
            if (now - h < SHAPE_WAIT_MS) return true;
            // Timed out: drop the hold and scale the rate by 0.9. From 0.5, nine timeouts in a row
            // give about 0.194, which is below 0.2 and starts probing.
            o.shapeHeld.remove(k);
            o.shapeRate *= 0.9; shapeHoldTimeout.incrementAndGet();
            shapeHoldMs.addAndGet(now - h);
            return false;
        }
        // Not holdable now. An open hold is closed; the rate rises by a tenth of the way to 1 only
        // if the chunk became ready, e.g. 0.5 becomes 0.55.
        if (h != null) {
            o.shapeHeld.remove(k);
            if (ready) { shapeHoldOk.incrementAndGet(); o.shapeRate = o.shapeRate * 0.9 + 0.1; }
            shapeHoldMs.addAndGet(now - h);
        }
        return false;
    }

    // Whether a deflated shape is stored for this chunk, checked without inflating it.
    private boolean hasSnapshot(String dim, int cx, int cz) {
        Map<Long, byte[]> m = shapes.get(dim);
        return m != null && m.containsKey(key(cx, cz));
    }

    // True when all eight surrounding chunks, diagonals included, are in the player's delivered
    // set. That set keeps only 4096 keys, so a chunk delivered long ago can drop out and count as
    // undelivered again.
    private static boolean allNeighborsDelivered(Order o, int cx, int cz) {
        // delivered is a plain LinkedHashMap-backed set, so this read and the add in delivered()
        // share its monitor.
        synchronized (o.delivered) {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                // Skip the chunk itself.
                if ((dx | dz) == 0) continue;
                if (!o.delivered.contains(ChunkCache.keyOf(cx + dx, cz + dz))) return false;
            }
            return true;
        }
    }

    // Only players with an Order (decoration ordering on) have their deliveries tracked.
    void delivered(UUID player, int cx, int cz) {
        Order o = orderPlayers.get(player);
        if (o == null) return;
        synchronized (o.delivered) { o.delivered.add(ChunkCache.keyOf(cx, cz)); }
    }
    /** shaped chunks sent */
    public final AtomicLong shapeSent = new AtomicLong();
    public final AtomicLong shapeSentBytes = new AtomicLong();
    /** chunks a shape-capable client reported having no shape for */
    public final AtomicLong shapeMissed = new AtomicLong();
    /** chunk keys a client reported holding shapes for, on one dimension */
    @NestHost(SeedTerrain.class)
    static final class ShapeHave {
        /**
         * When shapesHave gets a different dimension, keys is cleared and this field replaced.
         */
        String dim;
        /**
         * Insertion-ordered and capped at 16384 keys, so the earliest reported keys are the first
         * to go.
         */
        final Set<Long> keys = Collections.newSetFromMap(
                new LinkedHashMap<Long, Boolean>(1024, 0.75f, false) {
                    @Override protected boolean removeEldestEntry(Map.Entry<Long, Boolean> e) {
                        return size() > 16_384;
                    }
                });
    }
    private final Map<UUID, ShapeHave> shapeHave = new ConcurrentHashMap<>();

    /** C2S: base64 of zigzag varint (dx, dz) deltas of the packed chunk keys
     *  the client holds shapes for on the named dimension. A new dimension
     *  resets the set; otherwise the keys are added. */
    void shapesHave(UUID p, String dim, String b64) {
        // Reports from players that did not announce shape support are ignored.
        if (!shapeCapable.contains(p)) return;
        // Malformed Base64 drops the whole report without changing the stored keys.
        byte[] b; try { b = Base64.getDecoder().decode(b64); }
        catch (IllegalArgumentException e) { return; }
        ShapeHave h = shapeHave.computeIfAbsent(p, k -> new ShapeHave());
        // Same monitor as hasShape, so a lookup never sees a half-applied report.
        synchronized (h) {
            if (!dim.equals(h.dim)) { h.dim = dim; h.keys.clear(); }
            // x and z start at 0, so the first pair is an absolute chunk position and each later
            // pair is relative to the one before; at is a one-element cursor that rvi advances.
            int[] at = {0}; int x = 0, z = 0;
            while (at[0] < b.length) {
                int dx = rvi(b, at), dz = rvi(b, at);
                // Zigzag decode: even values are non-negative halves and odd ones negative, e.g. 3
                // gives -2 and 4 gives +2.
                x += (dx >>> 1) ^ -(dx & 1);
                z += (dz >>> 1) ^ -(dz & 1);
                h.keys.add(key(x, z));
                // Test builds measure how long after a shapeless send the report for that chunk
                // arrived.
                if (ChunkCache.TESTING) noShotLate(key(x, z));
            }
        }
    }
    /** chunk key -> time the chunk was sent without a shape, to measure how
     *  late the client's shape arrived. Bounded, oldest stamp first out. */
    private final Map<Long, Long> noShotAt = Collections.synchronizedMap(
            new LinkedHashMap<Long, Long>(256, 0.75f, false) {
                // Insertion-ordered; past 8192 entries the oldest stamp is dropped and its late
                // report goes unmeasured.
                @Override protected boolean removeEldestEntry(Map.Entry<Long, Long> e) {
                    return size() > 8192;
                }
            });
    /** lag (ms) a shape arrived for a chunk we already sent without one:
     *  0:<250 1:<500 2:<1000 3:<2000 4:<5000 5:>=5000 */
    public final AtomicLongArray lateShape = new AtomicLongArray(6);
    // Stamps the send time; noShotLate turns the gap to a later report into a lateShape bucket.
    // Keys hold only the chunk position, so any player's report for that position closes the
    // stamp.
    private void noShotSent(UUID p, int cx, int cz) {
        noShotAt.put(key(cx, cz), System.currentTimeMillis());
    }
    // Removing the stamp means each send is measured at most once; e.g. a report 1.2 s after the
    // send lands in bucket 3.
    private void noShotLate(long k) {
        Long t = noShotAt.remove(k); if (t == null) return;
        long d = System.currentTimeMillis() - t;
        lateShape.incrementAndGet(d < 250 ? 0 : d < 500 ? 1 : d < 1000 ? 2 : d < 2000 ? 3 : d < 5000 ? 4 : 5);
    }
    /** does this player hold a shape for this chunk on this dim */
    private boolean hasShape(UUID p, String dim, int cx, int cz) {
        // False when the player never reported shapes or the report was for another dimension.
        ShapeHave h = shapeHave.get(p); if (h == null) return false;
        synchronized (h) { return dim.equals(h.dim) && h.keys.contains(key(cx, cz)); }
    }
    /** LEB128 varint */
    private static int rvi(byte[] b, int[] at) {
        // Reads at most five 7-bit groups, lowest first, stopping at a byte without the high bit
        // or at the end of the buffer; e.g. bytes 0xAC 0x02 give 44 + (2 << 7) = 300.
        int r = 0;
        for (int s = 0; s < 35 && at[0] < b.length; s += 7) {
            int c = b[at[0]++] & 0xFF; r |= (c & 0x7F) << s;
            if ((c & 0x80) == 0) break;
        }
        return r;
    }

    boolean shapes(UUID p) {
        // True only with the feature on and the player shape-capable.
        return SHAPE && shapeCapable.contains(p);
    }

    /** client reported it has no shape for this chunk: don't send it shaped */
    void noShape(UUID p, int cx, int cz) {
        // Ignored for players without shape support.
        if (!shapeCapable.contains(p)) return;
        // Each set is synchronized and capped at 4096 keys, oldest inserted first out.
        Set<Long> s = noShape.computeIfAbsent(p, k -> Collections.synchronizedSet(
                Collections.newSetFromMap(new LinkedHashMap<Long, Boolean>(64, 0.75f, false) {
                    @Override protected boolean removeEldestEntry(Map.Entry<Long, Boolean> e) { return size() > 4096; }
                })));
        // Counted once per remembered key; repeated reports for the same chunk leave shapeMissed
        // unchanged.
        if (s.add(key(cx, cz))) shapeMissed.incrementAndGet();
    }
    /** whether shapes should be captured at all */
    public boolean wantShapes() {
        // Capturing only pays off when some client is capable and seed terrain is active.
        return SHAPE && !capable.isEmpty() && on();
    }

    // Stores a chunk's raw section bytes deflated, per dimension, in an insertion-ordered map
    // capped at SHAPE_LIMIT. Storing the same chunk again replaces the bytes but keeps its old
    // eviction position.
    public void shape(String dim, int cx, int cz, byte[] sections) {
        Map<Long, byte[]> m = shapes.computeIfAbsent(dim, k ->
                Collections.synchronizedMap(new LinkedHashMap<Long, byte[]>(256, 0.75f, false) {
                    @Override protected boolean removeEldestEntry(Map.Entry<Long, byte[]> e) {
                        return size() > SHAPE_LIMIT;
                    }
                }));
        // compress on the io thread unless CRUX_SHAPE_ASYNC=off
        if (SHAPE_ASYNC) crux.io(() -> { m.put(key(cx, cz), deflate(sections)); shapeTaken.incrementAndGet(); });
        else { m.put(key(cx, cz), deflate(sections)); shapeTaken.incrementAndGet(); }
    }

    /** shell fill via reused count arrays instead of a HashMap per section;
     *  CRUX_SHELL_FASTCOUNT=off uses the HashMap */
    static final boolean SHELL_FAST = !"off".equalsIgnoreCase(System.getenv("CRUX_SHELL_FASTCOUNT"));
    // Per-thread count array indexed by state id, grown when a larger id appears; shell0 zeroes
    // only the slots it used after each section, so it is reused without clearing all 32768
    // entries.
    private static final ThreadLocal<int[]> SHELL_CNT = ThreadLocal.withInitial(() -> new int[32768]);
    // Per-thread list of the distinct ids counted in the current section, so only those count
    // slots are read and reset.
    private static final ThreadLocal<int[]> SHELL_SEEN = ThreadLocal.withInitial(() -> new int[256]);
    /** CRUX_SHAPE_ASYNC=off compresses shapes on the calling thread */
    static final boolean SHAPE_ASYNC = !"off".equalsIgnoreCase(System.getenv("CRUX_SHAPE_ASYNC"));

    /** One chunk's inflated section bytes, decoded to dense index arrays. */
    @NestHost(SeedTerrain.class)
    static final class Shot { int[][] ids; long hash; }

    /** Inflate and decode this chunk's stored shape into state-id arrays plus
     *  its chunk hash. Null when unknown or undecodable. `remove` drops the
     *  stored entry. */
    private Shot shot(String dim, int cx, int cz, int layout, boolean remove) {
        Map<Long, byte[]> m = shapes.get(dim);
        // With remove set the stored shape is taken out, so it serves a single use.
        byte[] z = m == null ? null : remove ? m.remove(key(cx, cz)) : m.get(key(cx, cz));
        if (z == null) return null;
        try {
            byte[] raw = inflate(z);
            // wrap the sections in a minimal chunk body so ChunkHash can decode it
            ByteArrayOutputStream f = new ByteArrayOutputStream(raw.length + 32);
            // The layout bits choose the filler around the sections: bit 8 gives one zero varint
            // before them, otherwise the byte 10, two more zeros with bit 0x10, and a zero; after
            // them come a zero varint, a zero byte with bit 0x20 and six zero varints.
            for (int i = 0; i < 8; i++) f.write(0);
            if ((layout & 8) != 0) vi(f, 0);
            else { f.write(10);
                if ((layout & 0x10) != 0) { f.write(0); f.write(0); }
                f.write(0); }
            // Section bytes are length-prefixed as a varint.
            vi(f, raw.length);
            f.write(raw, 0, raw.length);
            vi(f, 0);
            if ((layout & 0x20) != 0) f.write(0);
            for (int k = 0; k < 6; k++) vi(f, 0);
            byte[] fake = f.toByteArray();
            // A fresh Work rather than the thread's WORK, since shot runs inside process while
            // that Work still holds the real chunk's sections.
            Work w2 = new Work(); Shot sh = new Shot();
            // No class table is passed, so the hash covers the stored ids as they are; the same
            // call fills w2 with each section index and its id array.
            sh.hash = ChunkHash.of(fake, 0, fake.length, layout, null, w2);
            // The last collected index is taken as the top, as in process; ids is sized to it and
            // indexes without a section stay null.
            int top = w2.n == 0 ? 0 : w2.idx[w2.n - 1];
            sh.ids = new int[top + 1][];
            for (int i = 0; i < w2.n; i++) sh.ids[w2.idx[i]] = w2.secs[i];
            return sh;
        } catch (RuntimeException | IOException e) { return null; }
    }

    /** Skin diff of the real chunk against a stored shape: per section, the
     *  visible cells that differ (enclosed ores compare as their host block).
     *  counts[0] = differing cells, counts[1] = written cells. `only`, if set,
     *  limits it to those sections. */
    private static byte[] skin(Tables t, Shot sh, int[][] byY, int top, Edges[] nb, BitSet only, int[] counts) {
        ByteArrayOutputStream dk = new ByteArrayOutputStream();
        for (int sy = 0; sy <= top; sy++) {
            // Sections outside `only` are skipped entirely and add nothing to counts or output.
            if (only != null && !only.get(sy)) continue;
            int[] fin = byY[sy];
            // A section the shape lacks compares every cell against id 0.
            int[] a = sy < sh.ids.length ? sh.ids[sy] : null;
            // Sections absent from the real chunk are not diffed, even if the shape had blocks
            // there.
            if (fin == null) continue;
            int kc = 0, kprev = -1;
            ByteArrayOutputStream kd = new ByteArrayOutputStream();
            // Cells go in index order y * 256 + z * 16 + x, the same layout at() reads.
            for (int p = 0; p < 4096; p++) {
                int fid = fin[p];
                int was = a == null ? 0 : a[p];
                // A hidden state, one with a replacement in the hide table.
                boolean ore = fid >= 0 && fid < t.hide.length && t.hide[fid] >= 0;
                // Equal non-ore cells are done; ores always go on, since what the client should
                // see depends on whether they are enclosed.
                if (!ore && fid == was) continue;
                int x = p & 15, z = (p >> 4) & 15, ay = sy * 16 + (p >> 8);
                // A cell is visible if any of its six neighbours is not cover. Below the world
                // counts as cover and above the top as open; across a chunk side the neighbour's
                // cached edge decides, and an unknown neighbour counts as open.
                boolean vis = !at(t, byY, top, x, ay + 1, z) || !at(t, byY, top, x, ay - 1, z)
                        || (x > 0 && !at(t, byY, top, x - 1, ay, z))
                        || (x < 15 && !at(t, byY, top, x + 1, ay, z))
                        || (z > 0 && !at(t, byY, top, x, ay, z - 1))
                        || (z < 15 && !at(t, byY, top, x, ay, z + 1))
                        || (x == 0 && edgeOpen(nb[0], 1, ay, z))
                        || (x == 15 && edgeOpen(nb[1], 0, ay, z))
                        || (z == 0 && edgeOpen(nb[2], 3, ay, x))
                        || (z == 15 && edgeOpen(nb[3], 2, ay, x));
                // Enclosed ores compare as their replacement, e.g. an enclosed coal ore against a
                // stone cell in the shape produces no entry.
                int want = ore && !vis ? t.hide[fid] : fid;
                if (want == was) continue;
                // counts[0] includes enclosed cells that differ; those are counted but not
                // written.
                counts[0]++;
                // Only visible differing cells are written, as (gap since the previous written
                // index, id); e.g. writes at indices 5 and 9 give gaps 5 and 3.
                if (vis) {
                    vi(kd, p - kprev - 1);
                    vi(kd, want);
                    kprev = p;
                    kc++;
                }
            }
            // Per section with writes: section index, entry count, then the pairs; sections
            // without visible differences emit nothing.
            if (kc != 0) {
                vi(dk, sy);
                vi(dk, kc);
                byte[] kb = kd.toByteArray();
                dk.write(kb, 0, kb.length);
                counts[1] += kc;
            }
        }
        return dk.toByteArray();
    }

    /** Compares the chunk with its stored shape. A client that holds the shape
     *  gets the skin diff in `res`; otherwise this only counts (SHAPE_STAT). */
    private void shapeStat(Tables t, Result res, UUID player, String dim, int cx, int cz, int[][] byY, int top,
                           Edges[] nb, byte[] b, int off, int len, int layout) {
        Set<Long> no = noShape.get(player);
        // A real diff needs a shape-using player who has not reported this chunk missing and has
        // reported holding its shape.
        boolean send = shapes(player) && (no == null || !no.contains(key(cx, cz))) && hasShape(player, dim, cx, cz);
        // Otherwise only the SHAPE_STAT measurement may run.
        if (!send && !SHAPE_STAT) return;
        // A measurement-only pass consumes the stored shape; a real send reads it and removes it
        // at the end instead.
        Shot sh = shot(dim, cx, cz, layout, !send);
        if (sh == null) {
            shapeMiss.incrementAndGet();
            return;
        }
        // A shape-capable client without this shape: stamp the send so the lag of its later shape
        // report can be measured.
        if (!send && shapes(player)) noShotSent(player, cx, cz);
        int[] counts = new int[2];
        byte[] skinZ = deflate(skin(t, sh, byY, top, nb, null, counts));
        shapeSkinZ.addAndGet(skinZ.length);
        shapeSkinBlocks.addAndGet(counts[1]);
        shapeBlocks.addAndGet(counts[0]);
        ChunkHash.Light l = ChunkHash.light(b, off, len, layout);
        // Compares against the chunk bytes up to the start of the light data, or the whole body
        // when no light part is found.
        shapeFullZ.addAndGet(deflatedSize(b, off, l == null ? len : l.start - off));
        shapeHit.incrementAndGet();
        if (!send) return;
        // Without a decodable block-entity range no shape fields are set, so the chunk goes out
        // the usual way and the stored shape stays.
        int[] be = ChunkHash.blockEntityRange(b, off, len, layout);
        if (be == null) return;
        // shapeK names the stored shape the diff is against; a block-entity range of one byte or
        // less is sent as an empty string.
        res.shapeK = Long.toHexString(sh.hash);
        res.shapeS = Base64.getEncoder().encodeToString(skinZ);
        res.shapeE = be[1] - be[0] <= 1 ? "" : Base64.getEncoder().encodeToString(Arrays.copyOfRange(b, be[0], be[1]));
        // Each stored shape serves one send and is removed once used.
        Map<Long, byte[]> m = shapes.get(dim);
        if (m != null) m.remove(key(cx, cz));
    }

    /** Replaces a block-only patch by a skin diff for the patched sections
     *  when the client holds the shape and the diff is smaller. */
    private boolean shapePatch(Tables t, Result res, UUID player, String dim, int cx, int cz, int[][] byY, int top,
                               Edges[] nb, BitSet patch, int layout, int oldLen) {
        // Only for shape-using players who reported holding this chunk's shape.
        if (!shapes(player) || !hasShape(player, dim, cx, cz)) return false;
        Set<Long> no = noShape.get(player);
        if (no != null && no.contains(key(cx, cz))) return false;
        // Read without removing, so the shape stays stored.
        Shot sh = shot(dim, cx, cz, layout, false);
        if (sh == null) return false;
        int[] counts = new int[2];
        // The diff is limited to the sections the normal patch covers.
        byte[] body = skin(t, sh, byY, top, nb, patch, counts);
        ByteArrayOutputStream q = new ByteArrayOutputStream(body.length + 8);
        // Body: count and indexes of the patched sections, then the skin diff, deflated and
        // Base64-encoded like the normal patch.
        vi(q, patch.cardinality());
        for (int sy = patch.nextSetBit(0); sy >= 0; sy = patch.nextSetBit(sy + 1)) vi(q, sy);
        q.write(body, 0, body.length);
        String enc = Base64.getEncoder().encodeToString(deflate(q.toByteArray()));
        shapePatchOld.addAndGet(oldLen);
        // The normal patch stays unless the diff is strictly shorter in Base64 characters; e.g.
        // old 900 and new 900 keeps the patch.
        if (enc.length() >= oldLen) {
            shapePatchNew.addAndGet(oldLen);
            return false;
        }
        res.shapeK = Long.toHexString(sh.hash);
        res.shapeQ = enc;
        shapePatchNew.addAndGet(enc.length());
        shapePatched.incrementAndGet();
        return true;
    }

    /** is the neighbour's facing cell open (unknown neighbour counts as open) */
    private static boolean edgeOpen(Edges o, int face, int ay, int along) {
        // Callers pass the neighbour's facing side, e.g. a cell at x = 0 asks the -X neighbour
        // about its face 1. Rows at or above the neighbour's height count as open.
        return o == null || ay >= o.height || !o.covers(face, ay * 16 + along);
    }

    private static byte[] inflate(byte[] z) throws IOException {
        Inflater in = new Inflater();
        try {
            in.setInput(z);
            // Output buffer starts at four times the input and grows as needed.
            ByteArrayOutputStream o = new ByteArrayOutputStream(z.length * 4);
            byte[] buf = new byte[8192];
            while (!in.finished()) {
                int n = in.inflate(buf);
                // A stream that produces nothing and wants more input or a dictionary ends the
                // loop, so truncated data returns what was inflated so far instead of looping
                // forever.
                if (n == 0 && (in.needsInput() || in.needsDictionary())) break;
                o.write(buf, 0, n);
            }
            return o.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            // end() frees the native zlib memory whatever happened.
            in.end();
        }
    }

    /** block id tables: cls = id a block hashes as, hide = replacement of a
     *  hidden block (-1 if none), cover = occluding blocks */
    @NestHost(SeedTerrain.class)
    static final class Tables {
        /**
         * Identity except for folded ids; length 0 marks tables with nothing to hide.
         */
        final int[] cls;
        /**
         * -1 where a state is not hidden; callers check ids against the length before indexing.
         */
        final int[] hide;
        /**
         * State ids that occlude a neighbouring ore in visibility checks.
         */
        final BitSet cover = new BitSet();
        /**
         * The cls and hide maps as from:to text, sent to clients in the seed info message.
         */
        final String clsPairs;
        final String hidePairs;

        Tables(int[] cls, int[] hide, String clsPairs, String hidePairs) {
            this.cls = cls;
            this.hide = hide;
            this.clsPairs = clsPairs;
            this.hidePairs = hidePairs;
        }
    }

    /** the tables, built once; null if nothing can be hidden */
    Tables tables() {
        // Fast path without the lock; tables is volatile, so a published Tables is complete.
        Tables t = tables;
        if (t != null) return t.cls.length == 0 ? null : t;
        synchronized (this) {
            // Re-check under the lock so only one thread runs build().
            if (tables != null) return tables.cls.length == 0 ? null : tables;
            tables = t = build();
            // Empty tables are cached as well, so build() never reruns, and reported as null.
            return t.cls.length == 0 ? null : t;
        }
    }

    private Tables build() {
        // LinkedHashMap keeps mapping order, which fixes the order of clsPairs and hidePairs.
        Map<Integer, Integer> cls = new LinkedHashMap<>();
        Map<Integer, Integer> hide = new LinkedHashMap<>();
        // Largest id touched, used to size the dense arrays.
        int max = 0;
        for (String[] g : GROUPS) {
            // Ids are looked up by full state string; a group whose first member is unknown on
            // this host is skipped.
            int to = id(g[0]);
            if (to < 0) continue;
            for (String n : g) {
                int id = id(n);
                if (id >= 0 && id != to) cls.put(id, to);
                // Unknown states give -1 and leave max unchanged.
                max = Math.max(max, id);
            }
        }
        // leaves hash as their distance=1 state
        for (String leaf : LEAVES) {
            // Both the four-property and the two-property spellings are tried; whichever the
            // host's leaf states use resolves and the others give -1.
            for (String pw : new String[]{"persistent=false,waterlogged=false", "persistent=false,waterlogged=true",
                    "persistent=true,waterlogged=false", "persistent=true,waterlogged=true", "persistent=false",
                    "persistent=true"}) {
                int to = id("minecraft:" + leaf + "[distance=1," + pw + "]");
                if (to < 0) continue;
                for (int dist = 2; dist <= 7; dist++) {
                    int id = id("minecraft:" + leaf + "[distance=" + dist + "," + pw + "]");
                    if (id >= 0 && id != to) cls.put(id, to);
                    max = Math.max(max, id);
                }
                max = Math.max(max, to);
            }
        }
        // legacy leaves: the decay bit (meta 8..15) is ignored
        for (String leaf : new String[]{"leaves", "leaves2"}) {
            // Meta 8..15 fold onto meta 0..7, e.g. meta 13 onto meta 5; if the target already has
            // a class the source takes that class instead.
            for (int meta = 8; meta <= 15; meta++) {
                int from = id("minecraft:" + leaf + "[meta=" + meta + "]");
                int to = id("minecraft:" + leaf + "[meta=" + (meta & 7) + "]");
                if (from >= 0 && to >= 0 && from != to) {
                    Integer c = cls.get(to);
                    cls.put(from, c != null ? c : to);
                    max = Math.max(max, Math.max(from, to));
                }
            }
        }
        // Host-supplied extra hidden names always hide as stone.
        List<String[]> hides = new ArrayList<>(Arrays.asList(HIDE));
        for (String n : crux.host.extraHidden()) hides.add(new String[]{n, "minecraft:stone"});
        for (String[] h : hides) {
            int from = id(h[0]);
            int to = id(h[1]);
            // Pairs where either side is unknown on this host are dropped.
            if (from >= 0 && to >= 0) {
                hide.put(from, to);
                Integer c = cls.get(to);
                // A hidden block hashes as the class of its replacement. E.g. deepslate iron ore
                // maps to deepslate[axis=y], which heads its group and so has no class of its own.
                cls.put(from, c != null ? c : to);
                max = Math.max(max, Math.max(from, to));
            }
        }
        // flowing fluids hide as air (or as the source block)
        int airId = id("minecraft:air");
        // Fluid rules need an air id; CRUX_SEED_FLUIDHIDE=off disables them, and the bubble column
        // and fence rules below as well.
        if (airId >= 0 && !"off".equalsIgnoreCase(System.getenv("CRUX_SEED_FLUIDHIDE"))) {
            for (String f : new String[]{"water", "lava"}) {
                // Levels 1..15 are the non-source states; each hides as air.
                for (int lv = 1; lv <= 15; lv++) {
                    int from = id("minecraft:" + f + "[level=" + lv + "]");
                    if (from >= 0) {
                        hide.put(from, airId);
                        Integer c = cls.get(airId);
                        cls.put(from, c != null ? c : airId);
                        max = Math.max(max, Math.max(from, airId));
                    }
                }
            }
            for (String f : new String[]{"water", "lava"}) {
                int src = id("minecraft:" + f + "[level=0]");
                // Falls back to the meta spelling when level states are unknown.
                if (src < 0) src = id("minecraft:" + f + "[meta=0]");
                for (int lv = 0; lv <= 15; lv++) {
                    int from = id("minecraft:flowing_" + f + "[level=" + lv + "]");
                    if (from < 0) from = id("minecraft:flowing_" + f + "[meta=" + lv + "]");
                    // Level 0 of a flowing_ block hides as the source block, other levels as air.
                    int to = lv == 0 ? src : airId;
                    // from != to keeps a state from mapping to itself.
                    if (from >= 0 && to >= 0 && from != to) {
                        hide.put(from, to);
                        Integer c = cls.get(to);
                        cls.put(from, c != null ? c : to);
                        max = Math.max(max, Math.max(from, to));
                    }
                }
            }
        }
        if (!"off".equalsIgnoreCase(System.getenv("CRUX_SEED_FLUIDHIDE"))) {
            // bubble columns hide as water, connected fences as unconnected ones
            int water = id("minecraft:water[level=0]");
            for (String d : new String[]{"true", "false"}) {
                int from = id("minecraft:bubble_column[drag=" + d + "]");
                if (from >= 0 && water >= 0) {
                    hide.put(from, water);
                    Integer c = cls.get(water);
                    cls.put(from, c != null ? c : water);
                    max = Math.max(max, Math.max(from, water));
                }
            }
            for (String f : new String[]{"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry",
                    "bamboo", "crimson", "warped", "pale_oak", "nether_brick"}) {
                for (String wl : new String[]{"false", "true"}) {
                    // Unconnected fence state for this wood and waterlogging; the fifteen
                    // connected variants map to it.
                    int to = id("minecraft:" + f + "_fence[east=false,north=false,south=false,waterlogged=" + wl
                            + ",west=false]");
                    if (to < 0) continue;
                    // The four bits of m pick east, north, south and west; e.g. m = 5 is east and
                    // south connected.
                    for (int m = 1; m < 16; m++) {
                        int from = id("minecraft:" + f + "_fence[east=" + ((m & 1) != 0) + ",north=" + ((m & 2) != 0)
                                + ",south=" + ((m & 4) != 0) + ",waterlogged=" + wl + ",west=" + ((m & 8) != 0) + "]");
                        if (from >= 0) {
                            hide.put(from, to);
                            Integer c = cls.get(to);
                            cls.put(from, c != null ? c : to);
                            max = Math.max(max, Math.max(from, to));
                        }
                    }
                }
            }
        }
        if (ChunkCache.TESTING) crux.host.log("srvtest seed tables cls " + cls.size() + " hide " + hide.size());
        // Nothing hideable: empty tables, which tables() reports as null and on() treats as off.
        if (hide.isEmpty()) return new Tables(new int[0], new int[0], "", "");
        // Arrays start as identity classes and no replacements, then the maps overwrite their
        // keys.
        int[] c = new int[max + 1];
        int[] hd = new int[max + 1];
        for (int i = 0; i <= max; i++) {
            c[i] = i;
            hd[i] = -1;
        }
        cls.forEach((k, v) -> c[k] = v);
        hide.forEach((k, v) -> hd[k] = v);
        Tables t = new Tables(c, hd, pairs(cls), pairs(hide));
        // Cover: all group members, built-in hidden ores, host extras and COVER; unknown states
        // are skipped by set(). Fluids, bubble columns and fences are hidden but not cover.
        for (String[] g : GROUPS) for (String n : g) set(t.cover, id(n));
        for (String[] h : HIDE) set(t.cover, id(h[0]));
        for (String n : crux.host.extraHidden()) set(t.cover, id(n));
        for (String n : COVER) set(t.cover, id(n));
        return t;
    }

    private static void set(BitSet b, int id) {
        if (id >= 0) b.set(id);
    }

    /** "from:to,from:to..." */
    private static String pairs(Map<Integer, Integer> m) {
        // e.g. {5:1, 9:1} gives "5:1,9:1"; an empty map gives an empty string.
        StringBuilder sb = new StringBuilder();
        m.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ",").append(k).append(':').append(v));
        return sb.toString();
    }

    public boolean on() {
        // Needs the policy setting, the chunk cache, a nonzero host chunk layout and non-empty
        // tables; the first call may build the tables.
        return crux.policy.seedTerrain() && crux.chunks.on() && crux.host.chunkLayout() != 0 && tables() != null;
    }

    void capable(CPlayer p, String dim, boolean orders) {
        capable(p, dim, orders, false);
    }

    void capable(CPlayer p, String dim, boolean orders, boolean shapes) {
        // Resets the stored dimension to empty, so dimension() below resends seed info even for
        // the same dimension. Only a first registration can add the player to resting, and not if
        // it already reported working.
        if (capable.put(p.id(), "") == null && !working.contains(p.id())) resting.add(p.id());
        if (shapes) shapeCapable.add(p.id());
        else shapeCapable.remove(p.id());
        // Ordering needs the client to ask, ORDER on, and either the hook or the host's decoration
        // order; a new Order replaces any earlier state.
        if (orders && ORDER && (orderHook || crux.host.decorationOrder())) orderPlayers.put(p.id(), new Order(p));
        else orderPlayers.remove(p.id());
        if (ChunkCache.TESTING) {
            crux.host.log("srvtest seed capable orders " + orders + " hook " + orderHook + " on "
                    + orderPlayers.containsKey(p.id()));
        }
        if (dim != null) dimension(p, dim);
    }

    static final String RANDOM_DOUBLE = randomDouble();
    // Only checks that the nested class can be found; it is not initialized.
    static final boolean PAPER_BEDROCK = hasClass("net.minecraft.data.worldgen.SurfaceRuleData$PaperBedrockConditionSource$1VerticalGradientCondition");
    static final boolean POST_PROCESSED = hasClass("com.tuinity.tuinity.config.TuinityConfig");
    // When on, seed info carries a lod radius and dimension() also sends LodGate data.
    public static volatile boolean farView;

    static boolean hasClass(String name) {
        // Tries this class's loader, then the thread context loader; any failure to find or link
        // the class counts as absent.
        for (ClassLoader cl : new ClassLoader[]{SeedTerrain.class.getClassLoader(),
                Thread.currentThread().getContextClassLoader()}) {
            try {
                Class.forName(name, false, cl);
                return true;
            } catch (ClassNotFoundException | LinkageError | RuntimeException e) {
                // try the next loader
            }
        }
        return false;
    }

    /** How the host's XoroshiroRandomSource makes nextDouble: "d" from 53
     *  bits as double, "f" via a float multiplier, "" neither. */
    static String randomDouble() {
        for (ClassLoader cl : new ClassLoader[]{SeedTerrain.class.getClassLoader(),
                Thread.currentThread().getContextClassLoader()}) {
            try {
                // Looks the class up without running its static initializer.
                Class<?> c = Class.forName("net.minecraft.world.level.levelgen.XoroshiroRandomSource", false, cl);
                Constructor<?> k = c.getConstructor(long.class);
                // Two sources with the same seed: one yields nextDouble, the other nextLong with
                // its top 53 bits kept, so both start from the same state.
                Object a = k.newInstance(25214903917L);
                Object b = k.newInstance(25214903917L);
                double d = (Double) c.getMethod("nextDouble").invoke(a);
                long bits = (Long) c.getMethod("nextLong").invoke(b) >>> 11;
                // Equal to the 53 bits times the double constant gives "d"; matching the
                // float-typed multiplier gives "f"; neither gives "".
                if (d == bits * 1.1102230246251565e-16) return "d";
                if (d != bits * 1.110223e-16F) return "";
                return "f";
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // try the next loader
            }
        }
        // If no loader can load or call the class, "d" is assumed.
        return "d";
    }

    // Clamped to 4..64 when placed in seed info.
    public static volatile int lodRadius = 32;
    // Created lazily under this object's monitor by lod().
    private LodGate lod;
    // Set by the fingerprint thread; volatile so later callers see the finished JSON.
    private volatile String fpJson;
    private volatile boolean fpTried;

    synchronized LodGate lod() {
        if (lod == null) lod = new LodGate(crux, crux.host.dataDir().resolve("lod-gate.json"));
        return lod;
    }

    List<UUID> playersIn(String dim) {
        List<UUID> out = new ArrayList<>();
        capable.forEach((id, d) -> {
            if (dim.equals(d)) out.add(id);
        });
        return out;
    }

    /** set bits as "a-b,c,..." */
    static String ranges(BitSet b) {
        // Collapses runs of set bits: bits 1, 2, 3 and 7 give "1-3,7"; an empty set gives an empty
        // string.
        StringBuilder s = new StringBuilder();
        int j;
        for (int i = b.nextSetBit(0); i >= 0; i = b.nextSetBit(j + 1)) {
            // j is the last set bit of the current run.
            j = b.nextClearBit(i) - 1;
            if (s.length() > 0) s.append(',');
            s.append(i);
            if (j > i) s.append('-').append(j);
        }
        return s.toString();
    }

    static String quote(String s) {
        return q(s);
    }

    /** Player entered a dimension: send it the seed info, or record why not. */
    void dimension(CPlayer p, String dim) {
        String was = capable.get(p.id());
        // Unregistered players and repeats of the current dimension do nothing.
        if (was == null || was.equals(dim)) return;
        // Recorded before the checks below, so a failed check is not retried until the player
        // changes dimension or registers again.
        capable.put(p.id(), dim);
        if (!on()) {
            // Records the first failing prerequisite in the order cache, setting, tables.
            status(dim, !crux.chunks.on() ? "cache" : !crux.policy.seedTerrain() ? "setting" : "tables");
            return;
        }
        // Any parts reported by OldForgeGen block seed info unless OldForgeGen.ALLOW is set.
        if (!OldForgeGen.ALLOW && !OldForgeGen.parts().isEmpty()) {
            status(dim, "modgen");
            if (ChunkCache.TESTING) crux.host.log("srvtest seed info none " + dim + " modgen " + OldForgeGen.parts());
            return;
        }
        // Fields used: 0 goes out as s, 1 as p, 2 as the boolean st, optional 3 as v and optional
        // 4 as '|'-separated datapack paths.
        String[] info = crux.host.seedInfo(dim);
        if (info == null) {
            status(dim, "generator");
            if (ChunkCache.TESTING) crux.host.log("srvtest seed info none " + dim);
            return;
        }
        // Empty when no pack paths are given; null from packs() means a pack was unreadable or the
        // total too large, which stops seed info.
        String dp = info.length > 4 && info[4] != null && !info[4].isEmpty() ? packs(info[4]) : "";
        if (dp == null) {
            status(dim, "packs");
            if (ChunkCache.TESTING) crux.host.log("srvtest seed info none " + dim + " packs");
            return;
        }
        // Non-null here, since on() already passed.
        Tables t = tables();
        // cv carries the cover id ranges only when enclosing is on; fo, sb, pb and pp appear as 1
        // only when their condition holds.
        String msg = "{\"t\":\"sg\",\"d\":" + q(dim) + (dp.isEmpty() ? "" : ",\"dp\":" + q(dp))
                + ",\"s\":" + q(info[0]) + ",\"p\":" + q(info[1]) + ",\"st\":" + "true".equals(info[2])
                + ",\"v\":" + q(info.length > 3 ? info[3] : "") + ",\"l\":" + crux.host.chunkLayout()
                + ",\"cl\":" + q(t.clsPairs) + ",\"hd\":" + q(t.hidePairs)
                + (enclose() ? ",\"cv\":" + q(ranges(t.cover)) : "")
                + (orderPlayers.containsKey(p.id()) ? ",\"fo\":1" : "")
                + (sandboxHook ? ",\"sb\":1" : "")
                + (farView ? ",\"lod\":" + Math.max(4, Math.min(64, lodRadius)) : "")
                + (RANDOM_DOUBLE.isEmpty() ? "" : ",\"rd\":" + q(RANDOM_DOUBLE))
                + (PAPER_BEDROCK ? ",\"pb\":1" : "") + (POST_PROCESSED ? ",\"pp\":1" : "") + fpField() + "}";
        // sentInfo counts only payloads the host accepted.
        if (crux.host.apiPayload(p, msg.getBytes(StandardCharsets.UTF_8))) sentInfo.incrementAndGet();
        status(dim, dp.isEmpty() ? "ok" : "ok-packs");
        if (farView) lod().send(p, dim);
        if (ChunkCache.TESTING) {
            crux.host.log("srvtest seed info " + dim + " preset " + info[1] + " rd " + RANDOM_DOUBLE + " pb "
                    + PAPER_BEDROCK + " pp " + POST_PROCESSED);
        }
    }

    public final ConcurrentHashMap<String, AtomicInteger> fpResults = new ConcurrentHashMap<>();

    /** The host fingerprint JSON; computed once, in the background unless cheap. */
    String fingerprint() {
        // Cheap hosts compute it inline on the first call; any failure leaves no fingerprint.
        if (!fpTried && crux.host.fingerprintCheap()) {
            fpTried = true;
            try {
                Fingerprint f = crux.host.fingerprint();
                fpJson = f == null ? null : f.json();
            } catch (RuntimeException e) {
                fpJson = null;
            }
        }
        // Otherwise one low-priority daemon thread computes it, and calls until it finishes return
        // null, so seed info sent meanwhile has no fp field.
        if (!fpTried) {
            fpTried = true;
            Thread t = new Thread(() -> {
                try {
                    Fingerprint f = crux.host.fingerprint();
                    fpJson = f == null ? null : f.json();
                    if (ChunkCache.TESTING && f != null) {
                        crux.host.log("srvtest seed fp code " + f.codeIds() + " json " + fpJson.length());
                    }
                } catch (RuntimeException e) {
                    fpJson = null;
                }
            }, "Crux-Fingerprint");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
        return fpJson;
    }

    private String fpField() {
        String fp = fingerprint();
        return fp == null ? "" : ",\"fp\":" + fp;
    }

    void fpResult(CPlayer p, String r) {
        // Empty, missing or over-400-character results are ignored; the text before the first ':'
        // is the counted kind, e.g. "ok:x" counts under ok.
        if (r == null || r.isEmpty() || r.length() > 400) return;
        String kind = r.split(":", 2)[0];
        fpResults.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet();
        // Status file saves are scheduled, not written here.
        crux.saveSoon(crux.host.dataDir().resolve("optimize-status.json"), this::statusJson);
        if (ChunkCache.TESTING) crux.host.log("srvtest seed fp result " + r);
    }

    // Cache by source path; an entry is rebuilt when the source's modification time changes.
    private final Map<String, Pack> packByPath = new ConcurrentHashMap<>();
    // Lookup by SHA-1 for sendPack; entries are not removed, so a replaced version stays sendable.
    private final Map<String, Pack> packBySha = new ConcurrentHashMap<>();
    // Per player, the SHA-1s already sent.
    private final Map<UUID, Set<String>> packSent = new ConcurrentHashMap<>();
    // 32 MiB limit on the total size of one dimension's packs.
    static final long PACKS_MAX = 33554432L;
    public final AtomicLong packBytesSent = new AtomicLong();

    /** Datapacks as "name:sha1:size;...", or null if unreadable or over PACKS_MAX. */
    private String packs(String paths) {
        StringBuilder b = new StringBuilder();
        long total = 0;
        // Paths are '|'-separated; empty segments are skipped.
        for (String ps : paths.split("\\|")) {
            if (ps.isEmpty()) continue;
            Path path = Paths.get(ps);
            try {
                // The modification time is the cache key; an unchanged stamp reuses the built
                // pack.
                long stamp = Files.getLastModifiedTime(path).toMillis();
                Pack pk = packByPath.get(ps);
                if (pk == null || pk.stamp() != stamp) {
                    // Directories are zipped deterministically so the same content gives the same
                    // SHA-1.
                    byte[] bytes = Files.isDirectory(path) ? zipDir(path) : Files.readAllBytes(path);
                    String name = path.getFileName().toString();
                    // Names gain .zip for directories or when the suffix is missing, then
                    // characters outside letters, digits and ._+- become '_'; e.g. "my pack"
                    // becomes "my_pack.zip".
                    if (Files.isDirectory(path) || !name.endsWith(".zip")) name = name + ".zip";
                    pk = new Pack(name.replaceAll("[^A-Za-z0-9._+-]", "_"), sha1(bytes), bytes, stamp);
                    packByPath.put(ps, pk);
                    packBySha.put(pk.sha1(), pk);
                }
                total += pk.bytes().length;
                // Over the cap the whole list fails, not only this pack.
                if (total > PACKS_MAX) return null;
                if (b.length() > 0) b.append(';');
                // Entry form name:sha1:size, entries joined by ';'.
                b.append(pk.name()).append(':').append(pk.sha1()).append(':').append(pk.bytes().length);
            } catch (IOException | RuntimeException e) {
                // Any read or hashing failure makes the whole list unusable.
                return null;
            }
        }
        return b.toString();
    }

    /** Sends a datapack in 256 KiB parts, once per player. */
    void sendPack(CPlayer p, String sha1) {
        Pack pk = packBySha.get(sha1);
        // Unknown SHA-1s and packs already sent to this player are ignored; the set add happens
        // before any part goes out, so a send the host refused is not retried.
        if (pk == null || !packSent.computeIfAbsent(p.id(), k -> ConcurrentHashMap.newKeySet()).add(sha1)) return;
        byte[] b = pk.bytes();
        int part = 262144;
        // Ceiling division with at least one part, so an empty pack still sends one empty part;
        // e.g. 600000 bytes make parts of 262144, 262144 and 75712.
        int n = Math.max(1, (b.length + part - 1) / part);
        for (int i = 0; i < n; i++) {
            int from = i * part;
            int len = Math.min(part, b.length - from);
            String body = Base64.getEncoder().encodeToString(Arrays.copyOfRange(b, from, from + len));
            byte[] msg = ("{\"t\":\"dpk\",\"h\":\"" + sha1 + "\",\"i\":" + i + ",\"n\":" + n + ",\"b\":\"" + body
                    + "\"}").getBytes(StandardCharsets.UTF_8);
            // packBytesSent counts whole message bytes, Base64 and JSON included, for parts the
            // host accepted.
            if (crux.host.apiPayload(p, msg)) packBytesSent.addAndGet(msg.length);
        }
        if (ChunkCache.TESTING) crux.host.log("srvtest seed pack sent " + pk.name() + " " + b.length + " parts " + n);
    }

    /** zips a directory deterministically (sorted entries, zero times) */
    private static byte[] zipDir(Path dir) throws IOException {
        List<Path> files = new ArrayList<>();
        try (java.util.stream.Stream<Path> w = Files.walk(dir)) {
            w.filter(Files::isRegularFile).forEach(files::add);
        }
        // Sorted by relative path with '/' separators, so entry order does not depend on the walk
        // or the platform.
        files.sort(Comparator.comparing(f -> dir.relativize(f).toString().replace('\\', '/')));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Path f : files) {
                ZipEntry e = new ZipEntry(dir.relativize(f).toString().replace('\\', '/'));
                // Zero timestamps keep the bytes, and so the hash, independent of file times.
                e.setTime(0L);
                z.putNextEntry(e);
                z.write(Files.readAllBytes(f));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static String sha1(byte[] b) {
        try {
            // Lowercase hex, two digits per byte; SHA-1 is a required JDK algorithm, so the catch
            // path is not expected.
            byte[] d = MessageDigest.getInstance("SHA-1").digest(b);
            StringBuilder s = new StringBuilder();
            for (byte x : d) s.append(String.format("%02x", x));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private final Map<String, String> dimStatus = new ConcurrentHashMap<>();

    private void status(String dim, String why) {
        // put returns the previous reason; only a change schedules a save of the status file.
        if (why.equals(dimStatus.put(dim, why))) return;
        crux.saveSoon(crux.host.dataDir().resolve("optimize-status.json"), this::statusJson);
    }

    private JsonElement statusJson() {
        JsonObject o = new JsonObject();
        o.addProperty("chunkCache", crux.chunks.on());
        o.addProperty("seedTerrain", crux.policy.seedTerrain());
        o.addProperty("at", System.currentTimeMillis());
        JsonObject d = new JsonObject();
        dimStatus.forEach(d::addProperty);
        o.add("dims", d);
        o.addProperty("use", crux.chunks.used.get());
        o.addProperty("real", crux.chunks.real.get());
        o.addProperty("savedBytes", crux.chunks.savedBytes.get());
        o.addProperty("realBytes", crux.chunks.realBytes.get());
        o.addProperty("personalStops", personalStops.get());
        JsonObject fp = new JsonObject();
        fpResults.forEach((k, v) -> fp.addProperty(k, v.get()));
        o.add("fingerprint", fp);
        return o;
    }

    /** is any capable client currently working (not resting) */
    public boolean anyGuest() {
        // True once some capable player is not resting.
        if (capable.isEmpty()) return false;
        for (UUID id : capable.keySet()) {
            if (!resting.contains(id)) return true;
        }
        return false;
    }

    // Players not yet reported working, and players that reported working at least once.
    private final Set<UUID> resting = ConcurrentHashMap.newKeySet();
    private final Set<UUID> working = ConcurrentHashMap.newKeySet();

    void guestResting(UUID player, boolean rest) {
        // Once a player reports working it stays in working until quit, which keeps capable() from
        // putting it back into resting.
        if (!rest) working.add(player);
        // Logs only when the resting set actually changed.
        if ((rest ? resting.add(player) : resting.remove(player)) && ChunkCache.TESTING) {
            crux.host.log("srvtest seed guest " + (rest ? "rest" : "work") + " (guests working " + anyGuest() + ")");
        }
    }

    public boolean capable(UUID player) {
        return capable.containsKey(player);
    }

    /** player -> {checked, big patches, stopped} */
    private final Map<UUID, int[]> personal = new ConcurrentHashMap<>();
    public final AtomicLong personalStops = new AtomicLong();

    /** Counts the player's checked chunks; after 64, more than half needing big
     *  patches stops seed terrain for that player once. Returns whether the
     *  player's predictions are trusted. */
    private boolean personal(UUID player, String dim, boolean big) {
        // No player: nothing is counted and predictions are trusted.
        if (player == null) return true;
        // c holds {checked, big, stopped}; the array is its own lock since several threads may
        // process chunks for one player.
        int[] c = personal.computeIfAbsent(player, k -> new int[3]);
        boolean stop, trusted;
        int n, bad;
        synchronized (c) {
            c[0]++;
            if (big) c[1]++;
            // Fires once per player: at 64 or more checks with over half big, e.g. 64 checked and
            // 33 big.
            stop = c[2] == 0 && c[0] >= 64 && c[1] * 2 > c[0];
            if (stop) c[2] = 1;
            // Trusted needs at least 16 checks and under 30 % big; e.g. 20 checked with 5 big (50
            // < 60) is trusted, with 6 big (60) is not.
            trusted = c[0] >= 16 && c[1] * 10 < c[0] * 3;
            n = c[0];
            bad = c[1];
        }
        if (stop) {
            personalStops.incrementAndGet();
            CPlayer p = crux.host.player(player);
            // The stop message names the dimension and is sent outside the lock.
            if (p != null) crux.host.apiPayload(p, ("{\"t\":\"so\",\"d\":" + q(dim) + "}").getBytes(StandardCharsets.UTF_8));
            if (ChunkCache.TESTING) {
                crux.host.log("srvtest seed personal stop " + player + " " + dim + " checked " + n + " big " + bad);
            }
        }
        return trusted;
    }

    void quit(UUID player) {
        // Drops every per-player map so a returning player starts fresh.
        personal.remove(player);
        packSent.remove(player);
        shellCapable.remove(player);
        shells.remove(player);
        forceReal.remove(player);
        capable.remove(player);
        resting.remove(player);
        working.remove(player);
        shapeCapable.remove(player);
        noShape.remove(player);
        shapeHave.remove(player);
        masked.remove(player);
        orderPlayers.remove(player);
    }

    static final boolean ORDER = !"off".equals(System.getenv("CRUX_SEED_ORDER"));
    // Longest an announced chunk is held in waitFor, default 1000 ms.
    static final long WAIT_MS = envLong("CRUX_SEED_WAIT_MS", 1000L);
    /** chunks beyond the view distance still announced */
    private static final int ORDER_PAD = 2;

    // Values are trimmed; unset or non-numeric values give the default.
    private static long envLong(String k, long d) {
        try {
            String v = System.getenv(k);
            return v == null ? d : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return d;
        }
    }

    /** per player decoration-order state */
    @NestHost(SeedTerrain.class)
    static final class Order {
        final CPlayer p;
        /**
         * Insertion-ordered, capped at 4096 keys, and guarded by its own monitor.
         */
        final Set<Long> delivered = Collections.newSetFromMap(new LinkedHashMap<Long, Boolean>(1024, 0.75f, false) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, Boolean> e) {
                return size() > 4096;
            }
        });
        /**
         * Dimension the sent and held maps belong to; orderTick clears them when it changes.
         */
        String dim;
        /**
         * Scratch list reused by each orderTick for the keys announced to this player.
         */
        final List<Long> out = new ArrayList<>();
        /** chunk key -> time its decoration was announced */
        final Map<Long, Long> sent = new LinkedHashMap<Long, Long>(256, 0.75f, false) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, Long> e) {
                return size() > 8192;
            }
        };
        /** chunk key -> time its hold started */
        final Map<Long, Long> held = new HashMap<>();
        /**
         * Mirror of holdRate(), refreshed after every outcome.
         */
        double okRate = 0.5;
        /**
         * Counter waitFor uses to hold only one chunk in eight while holds mostly fail.
         */
        int probe;
        /** ring of the last 64 hold outcomes */
        private final boolean[] outcomes = new boolean[64];
        /**
         * outN is how many slots are filled (up to 64), outAt the next slot to write, outOk the
         * successes among the filled slots.
         */
        private int outN;
        private int outAt;
        private int outOk;

        /**
         * When the ring is full, the overwritten slot's success is subtracted first, so outOk
         * always counts successes among the last outN results.
         */
        void outcome(boolean ok) {
            if (outN == outcomes.length) {
                if (outcomes[outAt]) outOk--;
            } else {
                outN++;
            }
            outcomes[outAt] = ok;
            if (ok) outOk++;
            outAt = (outAt + 1) % outcomes.length;
            okRate = holdRate();
        }

        double holdRate() {
            // Below 16 results the rate stays a neutral 0.5; e.g. 40 results with 8 ok give 0.2.
            return outN < 16 ? 0.5 : (double) outOk / outN;
        }

        /**
         * Same role as held, for shapeHold; shapeRate and shapeProbe play the parts of the hold
         * rate and probe.
         */
        final Map<Long, Long> shapeHeld = new HashMap<>();
        double shapeRate = 0.5;
        int shapeProbe;
        /**
         * Set from orderPause on any thread; volatile so orderTick and waitFor see it.
         */
        volatile boolean paused;
        /**
         * When set, waitFor no longer starts holds for announced chunks.
         */
        volatile boolean noHold;
        /** chunk key -> {queued ms, have ms} (test builds) */
        final Map<Long, long[]> relay = Collections.synchronizedMap(new LinkedHashMap<Long, long[]>(256, 0.75f, false) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, long[]> e) {
                return size() > 8192;
            }
        });

        Order(CPlayer p) {
            this.p = p;
        }
    }

    private final Map<UUID, Order> orderPlayers = new ConcurrentHashMap<>();
    public final AtomicLong genCalls = new AtomicLong();
    public volatile boolean orderHook;
    /** {dim, chunk key, ms} of decorated chunks, drained by orderTick */
    private final ConcurrentLinkedQueue<Object[]> decoratedQ = new ConcurrentLinkedQueue<>();
    // Approximate queue size; decorated() refuses new entries past 100000.
    private final AtomicInteger decoratedN = new AtomicInteger();
    public final AtomicLong ordersSent = new AtomicLong();
    public final AtomicLong orderMsgs = new AtomicLong();
    public final AtomicLong orderBytes = new AtomicLong();
    public final AtomicLong holdChunks = new AtomicLong();
    public final AtomicLong holdOk = new AtomicLong();
    public final AtomicLong holdTimeout = new AtomicLong();
    public final AtomicLong holdMs = new AtomicLong();
    public final AtomicLong holdSkip = new AtomicLong();
    public final AtomicLong decoCalls = new AtomicLong();
    public final AtomicLong decoFar = new AtomicLong();
    public final AtomicLong decoDim = new AtomicLong();

    void orderPause(UUID player, boolean pause) {
        orderPause(player, pause, false);
    }

    void orderPause(UUID player, boolean pause, boolean noHold) {
        Order o = orderPlayers.get(player);
        if (o == null) return;
        o.paused = pause;
        o.noHold = noHold;
        // Pausing or disabling holds clears pending announcements and holds through
        // crux.host.runSync rather than from the calling thread.
        if (pause || noHold) {
            crux.host.runSync(() -> {
                o.sent.clear();
                o.held.clear();
            });
        }
    }

    // Histograms over the bucket() ranges: queue wait, time to the client's have report, and time
    // to the send.
    public final AtomicLongArray relayQ = new AtomicLongArray(6);
    public final AtomicLongArray relayHave = new AtomicLongArray(6);
    public final AtomicLongArray relaySend = new AtomicLongArray(6);
    public final AtomicLong sendExact = new AtomicLong();
    public final AtomicLong sendMasked = new AtomicLong();
    public final AtomicLong sendPatched = new AtomicLong();
    public final AtomicLong sendShape = new AtomicLong();
    public final AtomicLong sendReal = new AtomicLong();
    public final AtomicLong relayHaveAtSend = new AtomicLong();
    public final AtomicLong relayNoHaveAtSend = new AtomicLong();
    private long sendsLogAt;
    // Per-dimension cap on cached Edges; the least recently accessed chunk is evicted.
    private static final int EDGE_LIMIT = 8192;
    /** start value of the verify hashes (FNV-1a offset basis) */
    static final long MIX0 = 0xCBF29CE484222325L;

    /** 0:<250 1:<500 2:<1000 3:<2000 4:<5000 5:>=5000 ms */
    static int bucket(long ms) {
        // e.g. 700 ms gives bucket 2.
        return ms < 250 ? 0 : ms < 500 ? 1 : ms < 1000 ? 2 : ms < 2000 ? 3 : ms < 5000 ? 4 : 5;
    }

    private static String hist(AtomicLongArray a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) b.append(i == 0 ? "" : ",").append(a.get(i));
        return b.toString();
    }

    public void relayHave(UUID player, long k) {
        Order o = orderPlayers.get(player);
        if (o == null) return;
        long[] e = o.relay.get(k);
        // Only the first report is timed; later reports leave e[1] unchanged. Entries exist only
        // in test builds.
        if (e != null && e[1] == 0L) {
            e[1] = System.currentTimeMillis();
            relayHave.incrementAndGet(bucket(e[1] - e[0]));
        }
    }

    public void relaySend(UUID player, int cx, int cz, boolean have) {
        Order o = orderPlayers.get(player);
        if (o == null) return;
        // Removing the entry ends the measurement, so each announcement is timed to at most one
        // send.
        long[] e = o.relay.remove(key(cx, cz));
        if (e == null) return;
        relaySend.incrementAndGet(bucket(System.currentTimeMillis() - e[0]));
        (have ? relayHaveAtSend : relayNoHaveAtSend).incrementAndGet();
    }

    String relayStat() {
        return " editHits " + editHits.get() + " editMiss " + editMiss.get() + " editBlocks " + editBlocks.get()
                + ChunkEdits.stat() + " sendExact " + sendExact.get() + " sendMasked " + sendMasked.get()
                + " sendPatched " + sendPatched.get() + " sendShape " + sendShape.get() + " sendReal " + sendReal.get()
                + " relayQ " + hist(relayQ) + " relayHave " + hist(relayHave) + " relaySend " + hist(relaySend)
                + " haveAtSend " + relayHaveAtSend.get() + " noHaveAtSend " + relayNoHaveAtSend.get();
    }

    public boolean ordering() {
        return !orderPlayers.isEmpty();
    }

    /** a chunk finished decorating; queued for announcing to ordering players */
    public void decorated(String dim, int cx, int cz) {
        // Nothing is queued while no player orders.
        if (orderPlayers.isEmpty()) return;
        // The counter is raised first and undone when over the cap, so concurrent callers cannot
        // push the queue far past 100000.
        if (decoratedN.incrementAndGet() > 100000) {
            decoratedN.decrementAndGet();
            return;
        }
        decoratedQ.add(new Object[]{dim, ChunkCache.keyOf(cx, cz), System.currentTimeMillis()});
        if (ChunkCache.TESTING) decoCalls.incrementAndGet();
    }

    /** Announces decorated chunks near each ordering player as zigzag varint
     *  key deltas, and ticks the shells. */
    void orderTick() {
        // Shells age here first, even when no decoration is pending.
        shellTick(System.currentTimeMillis());
        if (ChunkCache.TESTING) {
            long t = System.currentTimeMillis();
            if (t - sendsLogAt >= 10000L) {
                sendsLogAt = t;
                crux.host.log("srvtest seed sends " + t + " " + sendExact.get() + " " + sendMasked.get() + " "
                        + sendPatched.get() + " " + sendShape.get() + " " + sendReal.get());
            }
        }
        if (decoratedQ.isEmpty()) return;
        List<Object[]> batch = new ArrayList<>();
        long qNow = System.currentTimeMillis();
        Object[] e;
        // The whole queue is drained each tick, even when no one can use it, so entries never pile
        // up.
        while ((e = decoratedQ.poll()) != null) {
            decoratedN.decrementAndGet();
            batch.add(e);
            if (ChunkCache.TESTING && e.length > 2) relayQ.incrementAndGet(bucket(qNow - (Long) e[2]));
        }
        // The drained batch is dropped when ordering or seed terrain is off.
        if (orderPlayers.isEmpty() || !on()) return;
        long now = System.currentTimeMillis();
        for (Order o : orderPlayers.values()) {
            String dim = capable.get(o.p.id());
            // Players without a dimension yet, or paused, get nothing from this batch; it is not
            // kept for them.
            if (dim == null || dim.isEmpty() || o.paused) continue;
            // A new dimension makes earlier announcements and holds meaningless.
            if (!dim.equals(o.dim)) {
                o.dim = dim;
                o.sent.clear();
                o.held.clear();
            }
            // Square radius of the view distance (20 when the host reports none) plus ORDER_PAD;
            // e.g. view 10 announces chunks within 12 in both x and z.
            int vd = crux.host.viewDistance(o.p);
            int pcx = o.p.x() >> 4;
            int pcz = o.p.z() >> 4;
            int r = (vd < 0 ? 20 : vd) + ORDER_PAD;
            o.out.clear();
            for (Object[] e1 : batch) {
                if (!dim.equals(e1[0])) {
                    if (ChunkCache.TESTING) decoDim.incrementAndGet();
                    continue;
                }
                long k = (Long) e1[1];
                // x from the high 32 bits, z from the low 32.
                int cx = (int) (k >> 32);
                int cz = (int) k;
                if (Math.abs(cx - pcx) <= r && Math.abs(cz - pcz) <= r) {
                    o.out.add(k);
                    // The announcement time in sent is what waitFor looks up to decide on holding.
                    o.sent.put(k, now);
                    if (ChunkCache.TESTING) o.relay.put(k, new long[]{now, 0L});
                    continue;
                }
                if (ChunkCache.TESTING) decoFar.incrementAndGet();
            }
            if (o.out.isEmpty()) continue;
            ByteArrayOutputStream b = new ByteArrayOutputStream(o.out.size() * 3);
            // Deltas start from (0, 0), so the first pair is absolute, the same scheme shapesHave
            // decodes.
            int px = 0, pz = 0;
            for (Long l : o.out) {
                long k = l;
                int cx = (int) (k >> 32);
                int cz = (int) k;
                zig(b, cx - px);
                zig(b, cz - pz);
                px = cx;
                pz = cz;
            }
            byte[] msg = ("{\"t\":\"fo\",\"d\":" + q(dim) + ",\"o\":\""
                    + Base64.getEncoder().encodeToString(b.toByteArray()) + "\"}").getBytes(StandardCharsets.UTF_8);
            // Counters rise only when the host accepted the payload.
            if (crux.host.apiPayload(o.p, msg)) {
                ordersSent.addAndGet(o.out.size());
                orderMsgs.incrementAndGet();
                orderBytes.addAndGet(msg.length);
            }
        }
    }

    /** zigzag varint */
    private static void zig(ByteArrayOutputStream b, int v) {
        int z;
        // v << 1 ^ v >> 31 maps 0, -1, 1, -2 to 0, 1, 2, 3, then 7-bit groups go out lowest first;
        // e.g. -3 becomes 5, one byte.
        for (z = v << 1 ^ v >> 31; (z & ~0x7F) != 0; z >>>= 7) b.write(z & 0x7F | 0x80);
        b.write(z);
    }

    /** Should sending this chunk wait? Holds an announced chunk up to WAIT_MS
     *  until the client knows it, unless its neighbours are all delivered or
     *  holds mostly time out. */
    public boolean waitFor(UUID player, String dim, int cx, int cz) {
        Order o = orderPlayers.get(player);
        // Only for ordering players on their current dimension.
        if (o == null || !dim.equals(o.dim)) return false;
        // Shape holds come first and apply even while paused.
        if (shapeHold(o, player, dim, cx, cz)) return true;
        if (o.paused || o.noHold) return false;
        long k = ChunkCache.keyOf(cx, cz);
        Long s = o.sent.get(k);
        // Chunks never announced go out at once.
        if (s == null) return false;
        long now = System.currentTimeMillis();
        Long h = o.held.get(k);
        // A new hold is pointless when the client uses shapes but lacks this chunk's, so the
        // announcement is dropped.
        if (h == null && shapes(player) && !hasShape(player, dim, cx, cz)) {
            o.sent.remove(k);
            holdNoShape.incrementAndGet();
            return false;
        }
        // All eight neighbours already delivered: release now.
        if (allNeighborsDelivered(o, cx, cz)) {
            o.sent.remove(k);
            if (h != null) {
                o.held.remove(k);
                holdNear.incrementAndGet();
                holdMs.addAndGet(now - h);
            }
            return false;
        }
        // The cache knows the chunk for this player: a held chunk counts as a successful hold.
        if (crux.chunks.known(player, dim, cx, cz) != null) {
            o.sent.remove(k);
            if (h != null) {
                o.held.remove(k);
                o.outcome(true);
                holdOk.incrementAndGet();
                holdMs.addAndGet(now - h);
            }
            return false;
        }
        if (h == null) {
            // While holds succeed under a quarter of the time only every eighth chunk is held as a
            // probe; the rest go now and leave sent.
            if (o.holdRate() < 0.25 && ++o.probe % 8 != 0) {
                o.sent.remove(k);
                holdSkip.incrementAndGet();
                return false;
            }
            o.held.put(k, now);
            holdChunks.incrementAndGet();
            return true;
        }
        // Still inside WAIT_MS: keep waiting; the caller asks again later.
        if (now - h < WAIT_MS) return true;
        // Timeout: forget the chunk and record a failed outcome.
        o.sent.remove(k);
        o.held.remove(k);
        o.outcome(false);
        holdTimeout.incrementAndGet();
        holdMs.addAndGet(now - h);
        return false;
    }

    // Class-folded chunk hash, or null when there is nothing to hide, layout is 0 or the chunk
    // does not decode. No Work is passed, so sections are not collected.
    Long classHash(byte[] b, int off, int len, int layout) {
        Tables t = tables();
        if (t == null || layout == 0) return null;
        try {
            return ChunkHash.of(b, off, len, layout, t.cls, null);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /** A chunk's four side faces as cover bitmaps, bit (y * 16 + along);
     *  faces 0/1 = -X/+X, 2/3 = -Z/+Z. pending holds ores whose visibility
     *  waits on the neighbour at that face. */
    @NestHost(SeedTerrain.class)
    static final class Edges {
        /**
         * One bitmap per face of (height * 16 + 63) / 64 longs; e.g. 384 rows of 16 cells need 96
         * longs.
         */
        final long[][] face = new long[4][];
        /**
         * Block rows covered by the chunk, (top section + 1) * 16.
         */
        int height;
        /**
         * Per face, {section, index, id} of this chunk's hidden ores that touch an unknown
         * neighbour. process fills them before publishing the entry; the neighbour's later process
         * drains them under this Edges monitor.
         */
        @SuppressWarnings("unchecked")
        final List<int[]>[] pending = new List[4];

        /**
         * 1L << row uses only the low six bits of row, so it picks the bit inside word row >>> 6;
         * rows past the array read as not covered.
         */
        boolean covers(int f, int row) {
            long[] w = face[f];
            int i = row >>> 6;
            return i < w.length && (w[i] & 1L << row) != 0L;
        }
    }

    // Created per dimension on demand; access-ordered and synchronized, so each get refreshes a
    // chunk's place and entries past EDGE_LIMIT are evicted.
    private Map<Long, Edges> edges(String dim) {
        return edges.computeIfAbsent(dim, k ->
                Collections.synchronizedMap(new LinkedHashMap<Long, Edges>(256, 0.75f, true) {
                    @Override protected boolean removeEldestEntry(Map.Entry<Long, Edges> e) {
                        return size() > EDGE_LIMIT;
                    }
                }));
    }

    @NestHost(SeedTerrain.class)
    static final class Result {
        /**
         * Null when the chunk could not be decoded.
         */
        Long classHash;
        boolean use;          // client may rebuild the chunk from the seed
        String ores = "";     // revealed ore positions
        String patch = "";    // section patch
        /**
         * Number of block sections in the patch.
         */
        int patched;
        /** hashes over the unpatched sections, for the client to verify */
        long verifyBlocks, verifyLight;
        /**
         * Set only for short section hashes; verifyHasLight only when light hashes were compared
         * as well.
         */
        boolean verify, verifyHasLight;
        String shapeK;  // hash of the stored shape (hex)
        String shapeS;  // skin diff against the shape
        String shapeE;  // block entities of the real chunk
        String shapeQ;  // skin diff of the patched sections
    }

    // One step of the verify hash: xor in the section index times a fixed constant and the 32-bit
    // hash read as unsigned, then multiply. The result depends on call order.
    static long mix(long v, int j, int h) {
        v ^= (long) j * 0x9E3779B97F4A7C15L ^ (h & 0xFFFFFFFFL);
        return v * 0x100000001B3L;
    }
    // Largest share of sections that may be patched while the client still builds the chunk; 1.0
    // by default, clamped to 0..1.
    private static final double PATCH_SHARE = share();
    static final boolean ENCLOSE = !"off".equalsIgnoreCase(System.getenv("CRUX_SEED_ENCLOSE"));

    boolean enclose() {
        // Also needs layout bits 0x780 clear.
        return ENCLOSE && (crux.host.chunkLayout() & 0x780) == 0;
    }

    // Non-numeric values give 1.0.
    private static double share() {
        try { String v = System.getenv("CRUX_SEED_PATCHSHARE");
            return v == null ? 1.0 : Math.max(0, Math.min(1, Double.parseDouble(v)));
        } catch (NumberFormatException e) { return 1.0; }
    }
    /** light-delta patch opt-in */
    static final boolean LIGHT_PATCH = "on".equals(System.getenv("CRUX_SEED_LIGHTPATCH"));

    // Same as the full form with full 32-bit section hashes.
    Result process(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout,
                   Long want, int[] wantSecs) {
        return process(player, dim, cx, cz, b, off, len, layout, want, wantSecs, false);
    }

    /** Checks a chunk against the client's wanted hash and section hashes:
     *  decides whether the client may build it, which ores to reveal and which
     *  sections to patch. */
    Result process(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout,
                   Long want, int[] wantSecs, boolean shortSecs) {
        Result res = new Result();
        Tables t = tables();
        // No tables: an empty Result with use false, so the real chunk is sent.
        if (t == null) return res;
        Work w = WORK.get();
        // If this thread's Work is already in use further up the stack, a fresh one keeps those
        // arrays intact.
        if (w.busy) w = new Work(); // reentrant call: don't clobber
        w.busy = true;
        try { return process(w, t, res, player, dim, cx, cz, b, off, len, layout, want, wantSecs, shortSecs); }
        finally { w.busy = false; }
    }

    @NestHost(SeedTerrain.class)
    static final class Work implements ChunkHash.Sections {
        boolean busy;
        /**
         * Reusable 4096-int buffers handed out by buffer(); used counts how many the current chunk
         * took.
         */
        int[][] pool = new int[32][];
        int used;
        /**
         * Parallel arrays of section index and id array, n entries, in the order sections were
         * reported.
         */
        int[] idx = new int[32];
        int[][] secs = new int[32][];
        int n;

        /**
         * Hands out the next pooled buffer, allocating it on first use and doubling the pool when
         * full; buffers are reused across chunks without clearing.
         */
        public int[] buffer() {
            if (used == pool.length) pool = Arrays.copyOf(pool, used * 2);
            int[] a = pool[used];
            if (a == null) pool[used] = a = new int[4096];
            used++;
            return a;
        }
        /**
         * Records one decoded section, doubling both arrays when full.
         */
        public void section(int index, int[] ids) {
            if (n == idx.length) { idx = Arrays.copyOf(idx, n * 2); secs = Arrays.copyOf(secs, n * 2); }
            idx[n] = index;
            secs[n++] = ids;
        }
    }

    // One Work per thread, reused for every chunk that thread processes.
    private static final ThreadLocal<Work> WORK = ThreadLocal.withInitial(Work::new);

    /** known block edits of the chunk being processed, pairs of
     *  (section << 12 | index, id) */
    static final ThreadLocal<int[]> CUR_EDITS = new ThreadLocal<>();
    /** mismatching chunks that do / don't match once the edits are applied */
    final AtomicLong editHits = new AtomicLong();
    final AtomicLong editMiss = new AtomicLong();
    /** edited cells revealed */
    final AtomicLong editBlocks = new AtomicLong();

    private Result process(Work w, Tables t, Result res, UUID player, String dim,
                           int cx, int cz, byte[] b, int off, int len, int layout,
                           Long want, int[] wantSecs, boolean shortSecs) {
        // Reset the reused Work so buffers and sections start from zero for this chunk.
        w.used = 0;
        w.n = 0;
        try {
            // Class hash of the real chunk; the same pass fills w with each section's id array.
            res.classHash = ChunkHash.of(b, off, len, layout, t.cls, w);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return res;  // undecodable chunk: forward untouched
        }
        // a chunk that only differs by known edits still counts as a match
        int[] edits = CUR_EDITS.get();
        boolean byEdits = false;
        // Only tried when edits are set and the class hash differs from the wanted one.
        if (edits != null && want != null && res.classHash.longValue() != want.longValue()) {
            try {
                // Hashes again with the edits passed in; a match with want counts the chunk as
                // matching.
                byEdits = ChunkHash.of(b, off, len, layout, t.cls, null, edits) == want;
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                byEdits = false;
            }
            (byEdits ? editHits : editMiss).incrementAndGet();
            if (byEdits) wantSecs = null;   // no section patching, edits are revealed instead
        }
        // byY maps a section index to its ids; indexes without a section stay null and read as air
        // in at().
        int secN = w.n;
        // The last collected index is the top section.
        int top = secN == 0 ? 0 : w.idx[secN - 1];
        int[][] byY = new int[top + 1][];
        for (int i = 0; i < secN; i++) byY[w.idx[i]] = w.secs[i];

        // Build this chunk's edge entry up front so chunk iteration order
        // never decides whether a neighbour's ores stay hidden.
        int height = (top + 1) * 16;
        Map<Long, Edges> em = edges(dim);
        Edges mine = new Edges();
        mine.height = height;
        // e.g. top 23 gives height 384 and 96 longs per face.
        int words = (height * 16 + 63) >>> 6;
        for (int f = 0; f < 4; f++) mine.face[f] = new long[words];
        final long[] F0 = mine.face[0], F1 = mine.face[1], F2 = mine.face[2], F3 = mine.face[3];
        BitSet cv = t.cover;
        for (int sy = 0; sy <= top; sy++) {
            int[] s = byY[sy];
            if (s == null) continue;
            for (int y = 0; y < 16; y++) {
                int yb = y << 8;
                for (int a = 0; a < 16; a++) {
                    // row = y * 16 + a with y counted in blocks from the chunk bottom; a is z on
                    // the X faces and x on the Z faces.
                    int row = (sy * 16 + y) * 16 + a;
                    long bit = 1L << row;
                    int wi = row >>> 6, id;
                    if ((id = s[yb | (a << 4)]) >= 0 && cv.get(id)) F0[wi] |= bit;        // -X face (a = z)
                    if ((id = s[yb | (a << 4) | 15]) >= 0 && cv.get(id)) F1[wi] |= bit;   // +X
                    if ((id = s[yb | a]) >= 0 && cv.get(id)) F2[wi] |= bit;               // -Z face (a = x)
                    if ((id = s[yb | 0xF0 | a]) >= 0 && cv.get(id)) F3[wi] |= bit;        // +Z
                }
            }
        }
        // Neighbours in face order -X, +X, -Z, +Z; any may be null when not processed yet or
        // evicted.
        Edges[] nb = {em.get(key(cx - 1, cz)), em.get(key(cx + 1, cz)),
                em.get(key(cx, cz - 1)), em.get(key(cx, cz + 1))};

        // Test builds measure shell savings on every processed chunk.
        if (SHELL_STAT) shellStat(t, byY, top, nb);
        BitSet patch = new BitSet();
        BitSet lightPatch = new BitSet();
        ChunkHash.Light light = null;
        // test builds: why a mismatching chunk cannot be patched
        if (ChunkCache.TESTING && want != null && res.classHash.longValue() != want.longValue()) {
            if (wantSecs == null) {
                whyNoSecs.incrementAndGet();
            } else if (wantSecs.length != secN && wantSecs.length != secN * 2
                    && wantSecs.length != secN * 2 + 2) {
                // At most 30 of each kind are logged.
                long n = (wantSecs.length > secN ? whySecMore : whySecLen).incrementAndGet();
                if (n <= 30) {
                    crux.host.log("srvtest why secs " + cx + "," + cz + " secN " + secN + " idx "
                            + Arrays.toString(Arrays.copyOf(w.idx, secN)) + " want " + wantSecs.length
                            + " short " + shortSecs);
                }
            }
        }
        // Accepted lengths are one hash per section, two per section, or two per section plus two;
        // only the last is read for light, and only with LIGHT_PATCH on.
        if (want != null && wantSecs != null && secN > 0
                && (wantSecs.length == secN || wantSecs.length == secN * 2
                    || wantSecs.length == secN * 2 + 2)) {
            // Full hashes kept for the verify hash.
            int[] full = new int[secN];
            // with enclosing on, the client hashes the enclosed view
            int[][] enc = enclose() ? ChunkHash.enclose(byY, t.cover) : byY;
            // Sections in the order w collected them; full[i] belongs to index w.idx[i].
            for (int i = 0; i < secN; i++) {
                // Section hash after class folding, on the enclosed view when enclosing is on.
                int h = ChunkHash.sectionHash(enc[w.idx[i]], t.cls);
                full[i] = h;
                // short section hashes are 8 bits
                if (shortSecs ? (h & 0xFF) != wantSecs[i] : h != wantSecs[i]) {
                    // patch is indexed by section index, not by position in w.
                    patch.set(w.idx[i]);
                }
            }
            if (wantSecs.length == secN * 2 + 2 && LIGHT_PATCH) {
                try {
                    light = ChunkHash.light(b, off, len, layout);
                } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                    light = null;
                }
                // Light is compared only when its section count equals secN; otherwise light
                // patching is off for this chunk.
                if (light != null && light.sections == secN) {
                    int[] lh = light.hashes();
                    for (int i = 0; i < lh.length; i++) {
                        if (shortSecs ? (lh[i] & 0xFF) != wantSecs[secN + i] : lh[i] != wantSecs[secN + i]) {
                            lightPatch.set(i);
                        }
                    }
                } else {
                    light = null;
                }
            }
            // big: more than 40 % of the sections need patching
            boolean big = patch.cardinality() * 5 > secN * 2;
            // personal() counts every checked chunk; LodGate records it only while the player
            // stays trusted and far view is on.
            if (personal(player, dim, big) && farView) lod().record(dim, cx, cz, big);
            if (res.classHash.longValue() == want.longValue() && patch.isEmpty() && lightPatch.isEmpty()) {
                // Hash equal and no section or light differences: nothing to send besides reveals.
                res.use = true;  // exact match, nothing to patch
            } else if (patch.cardinality() <= secN * PATCH_SHARE) {
                // With the default share of 1.0 every mismatch lands here; a share of 0.25 with 24
                // sections allows at most 6 patched.
                res.use = true;
                if (shortSecs) {
                    // short hashes can collide: give the client full hashes of the unpatched sections
                    long v = MIX0;
                    // Verify hash over the unpatched sections in w order, starting from MIX0's
                    // value; light is mixed separately by light section index.
                    for (int i = 0; i < secN; i++) if (!patch.get(w.idx[i])) v = mix(v, w.idx[i], full[i]);
                    res.verifyBlocks = v;
                    res.verify = true;
                    if (light != null) {
                        int[] lh = light.hashes();
                        long vl = MIX0;
                        for (int i = 0; i < lh.length; i++)
                            if (!lightPatch.get(i)) vl = mix(vl, i, lh[i]);
                        res.verifyLight = vl;
                        res.verifyHasLight = true;
                    }
                }
            } else {
                // Too much to patch: clear both so no reveals or patch go out and use stays false.
                patch.clear();
                lightPatch.clear();
            }
        } else if (want != null && (byEdits || res.classHash.longValue() == want.longValue())) {
            // Without usable section hashes, the chunk is used only when it matches whole or by
            // edits.
            res.use = true;
        }

        // ores visible within this chunk, or at a face whose neighbour is open
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Number of reveal triples written to out.
        int n = 0;
        // Per patched section, the cells whose ore is shown; those keep their real id in the patch
        // instead of going out as reveals.
        Map<Integer, BitSet> shownIn = new HashMap<>();
        // Runs only when the client may build the chunk; otherwise no reveals are written and
        // nothing becomes pending.
        for (int sy = 0; sy <= top && res.use; sy++) {
            int[] s = byY[sy];
            if (s == null) continue;
            for (int i = 0; i < 4096; i++) {
                int id = s[i];
                // Only hidden states are considered.
                if (id < 0 || id >= t.hide.length || t.hide[id] < 0) continue;
                int x = i & 15, z = (i >> 4) & 15, y = i >> 8, ay = sy * 16 + y;
                boolean shown =
                        !at(t, byY, top, x, ay + 1, z) || !at(t, byY, top, x, ay - 1, z)
                                || (x > 0 && !at(t, byY, top, x - 1, ay, z))
                                || (x < 15 && !at(t, byY, top, x + 1, ay, z))
                                || (z > 0 && !at(t, byY, top, x, ay, z - 1))
                                || (z < 15 && !at(t, byY, top, x, ay, z + 1));
                // Border cells not yet shown ask the neighbour across each face they touch; e.g. x
                // = 0 asks the -X neighbour about its +X face (f ^ 1).
                for (int f = 0; f < 4 && !shown; f++) {
                    if ((f == 0 && x != 0) || (f == 1 && x != 15)
                            || (f == 2 && z != 0) || (f == 3 && z != 15)) continue;
                    Edges o = nb[f];
                    int along = f < 2 ? z : x;
                    // Known neighbour with this row: its facing bit decides.
                    if (o != null && ay < o.height) {
                        if (!o.covers(f ^ 1, ay * 16 + along)) shown = true;
                    } else {
                        // neighbour unknown yet: decide when it arrives
                        if (mine.pending[f] == null) mine.pending[f] = new ArrayList<>();
                        mine.pending[f].add(new int[]{sy, i, id});
                    }
                }
                if (shown) {
                    // Inside a patched section a shown ore stays real in the patch; elsewhere it
                    // goes out as a (section, index, id) reveal.
                    if (patch.get(sy)) shownIn.computeIfAbsent(sy, k -> new BitSet(4096)).set(i);
                    else {
                        vi(out, sy);
                        vi(out, i);
                        vi(out, id);
                        n++;
                    }
                }
            }
        }
        // Published only after pending is filled, so a neighbour processed later finds the owed
        // ores. An earlier entry for this chunk is replaced along with its pending lists.
        em.put(key(cx, cz), mine);
        // Shape diffs are tried only when the client sent no wanted hash.
        if (want == null && SHAPE) shapeStat(t, res, player, dim, cx, cz, byY, top, nb,
                b, off, len, layout);
        // late arrivals: flush ores owed by neighbours before we arrived
        for (int f = 0; f < 4; f++) {
            Edges o = nb[f];
            // The neighbour's face that touches this chunk.
            int opp = f ^ 1;
            if (o == null || o.pending[opp] == null) continue;
            List<int[]> late = new ArrayList<>();
            // Drained and cleared under the neighbour's monitor, so each owed ore is handled once;
            // a list another thread drained since the check above is gone.
            synchronized (o) {
                if (o.pending[opp] != null) for (int[] e : o.pending[opp]) {
                    int i = e[1];
                    int x = i & 15, z = (i >> 4) & 15, ay = e[0] * 16 + (i >> 8);
                    int along = f < 2 ? z : x;
                    // An owed ore is revealed when its row lies within this chunk's height and the
                    // facing cell here is not cover; the others are dropped with the list.
                    if (ay < height && !mine.covers(f, ay * 16 + along)) late.add(e);
                }
                o.pending[opp] = null;
            }
            if (!late.isEmpty()) {
                // The neighbour's own chunk coordinates, which the reveal message names.
                int ox = cx + (f == 0 ? -1 : f == 1 ? 1 : 0);
                int oz = cz + (f == 2 ? -1 : f == 3 ? 1 : 0);
                // Goes to every player that has the neighbour masked, counted as late reveals.
                send(dim, ox, oz, late, revealedLate);
            }
        }

        // Only for chunks the client asked about; natural() is told whether the chunk was used
        // without any patch.
        if (want != null) crux.terrain.natural(dim, cx, cz, res.use && patch.isEmpty() && lightPatch.isEmpty());
        if (!res.use) return res;
        // Marked masked for this player; flagged shaped when enclosing is on and the chunk matched
        // neither exactly nor by edits.
        mark(player, dim, cx, cz, enclose() && want != null && !byEdits
                && res.classHash.longValue() != want.longValue());
        if (byEdits) for (int q = 0; q + 1 < edits.length; q += 2) {
            // reveal every edited cell that now holds something else (hidden ores excepted)
            int sy = edits[q] >>> 12, i = edits[q] & 0xFFF;
            // Edits may point past the top or into an absent section; those cells read as id 0.
            int[] sec = sy <= top ? byY[sy] : null;
            int id = sec == null ? 0 : sec[i];
            // Revealed when the current id differs from the edited id and is not a hidden state.
            if (id != edits[q + 1] && (id < 0 || id >= t.hide.length || t.hide[id] < 0)) {
                vi(out, sy); vi(out, i); vi(out, id); n++;
                editBlocks.incrementAndGet();
            }
        }
        if (n > 0) {
            // varint count, then (section, index, id) triples
            byte[] body = out.toByteArray();
            ByteArrayOutputStream all = new ByteArrayOutputStream(body.length + 4);
            // Leading varint count lets the client size the list.
            vi(all, n);
            all.write(body, 0, body.length);
            revealed.addAndGet(n);
            res.ores = Base64.getEncoder().encodeToString(all.toByteArray());
        }
        if (!patch.isEmpty() || !lightPatch.isEmpty()) {
            // per patched section: run-length (id, length) pairs, enclosed ores
            // replaced by their host; then per light section its states and data
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            // Block part: section count, then per section its index, run count and runs.
            vi(p, patch.cardinality());
            for (int sy = patch.nextSetBit(0); sy >= 0; sy = patch.nextSetBit(sy + 1)) {
                int[] s = byY[sy];
                BitSet shown = shownIn.get(sy);
                vi(p, sy);
                ByteArrayOutputStream runs = new ByteArrayOutputStream();
                int count = 0, run = -1, rl = 0;
                for (int i = 0; i < 4096; i++) {
                    // An absent section is 4096 cells of id 0, one run.
                    int id = s == null ? 0 : s[i];
                    // Hidden states become their replacement unless shown in this section.
                    if (id >= 0 && id < t.hide.length && t.hide[id] >= 0
                            && (shown == null || !shown.get(i))) id = t.hide[id];
                    // e.g. ids 3, 3, 3, 7 give runs (3, 3) and (7, 1).
                    if (id == run) { rl++; continue; }
                    if (rl > 0) { vi(runs, run); vi(runs, rl); count++; }
                    run = id; rl = 1;
                }
                // The final run is always written, so every section has at least one run.
                vi(runs, run); vi(runs, rl); count++;
                vi(p, count);
                byte[] rb = runs.toByteArray();
                p.write(rb, 0, rb.length);
            }
            // Where the light part starts, for the test-build size split.
            int blockEnd = p.size();
            vi(p, lightPatch.cardinality());
            for (int i = lightPatch.nextSetBit(0); i >= 0; i = lightPatch.nextSetBit(i + 1)) {
                // Per light section: index, then one byte with the first light state in bits 0-1
                // and the second in bits 2-3; only state 1 is followed by 2048 data bytes.
                int ss = light.state(0, i), bs = light.state(1, i);
                vi(p, i);
                p.write(ss | (bs << 2));
                if (ss == 1) p.write(light.data(0, i), 0, 2048);
                if (bs == 1) p.write(light.data(1, i), 0, 2048);
            }
            lightSections.addAndGet(lightPatch.cardinality());
            // The whole patch is deflated once and Base64-encoded.
            res.patch = Base64.getEncoder().encodeToString(deflate(p.toByteArray()));
            if (ChunkCache.TESTING) {
                // deflated size of the block part vs the light part
                byte[] all = p.toByteArray();
                patchBlockZ.addAndGet(deflate(Arrays.copyOf(all, blockEnd)).length);
                patchLightZ.addAndGet(deflate(Arrays.copyOfRange(all, blockEnd, all.length)).length);
                (patch.isEmpty() ? patchOnlyLight : lightPatch.isEmpty() ? patchOnlyBlock : patchBoth)
                        .incrementAndGet();
            }
            // a patch of 2/3 the chunk's own deflated size or more isn't worth it
            if ((long) res.patch.length() * 3 >= (long) deflatedSize(b, off, len) * 2) {
                // e.g. a chunk deflating to 3000 bytes drops patches of 2000 Base64 characters or
                // more, and the real chunk goes out.
                res.use = false;
                res.patch = null;
                bigPatch.incrementAndGet();
                return res;
            }
            // a block-only patch may go as a smaller skin diff against a shape
            if (!patch.isEmpty() && lightPatch.isEmpty()
                    && shapePatch(t, res, player, dim, cx, cz, byY, top, nb, patch,
                                  layout, res.patch.length())) {
                // The shape diff replaces the normal patch and the chunk is marked shaped.
                res.patch = "";
                mark(player, dim, cx, cz, true);
            }
            // Counts the patched sections whether they go as a patch or as a shape diff.
            res.patched = patch.cardinality();
            patchedSections.addAndGet(res.patched);
            patchedChunks.incrementAndGet();
            // A shape-replaced patch adds 0 here.
            patchBytes.addAndGet(res.patch.length());
        }
        return res;
    }

    static int deflatedSize(byte[] raw, int off, int len) {
        // Counts output bytes without keeping them, at default compression, unlike deflate() which
        // uses BEST_SPEED.
        Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION);
        try {
            d.setInput(raw, off, len);
            d.finish();
            byte[] buf = new byte[16384];
            int n = 0;
            while (!d.finished()) n += d.deflate(buf);
            return n;
        } finally {
            d.end();
        }
    }

    private static byte[] deflate(byte[] raw) {
        // BEST_SPEED since this runs per patch and per stored shape.
        Deflater d = new Deflater(Deflater.BEST_SPEED);
        try {
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream o = new ByteArrayOutputStream(raw.length / 2 + 64);
            byte[] buf = new byte[8192];
            while (!d.finished()) o.write(buf, 0, d.deflate(buf));
            return o.toByteArray();
        } finally {
            d.end();
        }
    }

    // SHELL: far chunks go out with their enclosed cover blocks flattened
    // to each section's most common cover block
    static final boolean SHELL = !"off".equals(System.getenv("CRUX_SHELL"));
    // Square chunk distance within which chunks always go out real; default 2.
    static final int SHELL_NEAR = (int) envLong("CRUX_SHELL_NEAR", 2);
    // Players that announced shell support; entries are removed only by quit().
    private final Set<UUID> shellCapable = ConcurrentHashMap.newKeySet();
    /** player -> packed chunk key -> surface height (world y) of the shell */
    private final Map<UUID, Map<Long, Integer>> shells =
            new ConcurrentHashMap<>();
    /** chunks whose next arrival must skip the shell */
    private final Map<UUID, Set<Long>> forceReal = new ConcurrentHashMap<>();

    // shellIn and shellOut sum the input and rewritten body lengths of shells sent.
    public final AtomicLong shellSent = new AtomicLong();
    public final AtomicLong shellUpgrades = new AtomicLong();
    public final AtomicLong shellIn = new AtomicLong();
    public final AtomicLong shellOut = new AtomicLong();
    private long shellTickAt;

    void shellCapable(UUID p) {
        shellCapable.add(p);
    }

    /** The chunk body rewritten as a shell for a shell-capable player, or
     *  null to send the real chunk. */
    public byte[] shell(UUID player, String dim, int cx, int cz, byte[] b, int off, int len,
                        int layout) {
        // Only for shell-capable players with shells enabled.
        if (!SHELL || !shellCapable.contains(player)) return null;
        long t0 = System.nanoTime();
        // Timing and call counts include the early returns in shell0.
        try { return shell0(player, dim, cx, cz, b, off, len, layout); }
        finally { shellNs.addAndGet(System.nanoTime() - t0); shellCalls.incrementAndGet(); }
    }

    public final AtomicLong shellNs = new AtomicLong();
    public final AtomicLong shellCalls = new AtomicLong();

    private byte[] shell0(UUID player, String dim, int cx, int cz, byte[] b, int off, int len,
                          int layout) {
        long k = key(cx, cz);
        Set<Long> fr = forceReal.get(player);
        // A forced real send is consumed here, so only the next arrival of this chunk skips the
        // shell.
        if (fr != null && fr.remove(k)) return null;
        CPlayer p = crux.host.player(player);
        if (p == null) return null;
        // e.g. player in chunk (10, 10) and chunk (12, 8): distance 2, sent real.
        if (Math.max(Math.abs(cx - (p.x() >> 4)), Math.abs(cz - (p.z() >> 4))) <= SHELL_NEAR) return null;
        Tables t = tables();
        if (t == null) return null;

        List<int[]> secs = new ArrayList<>();
        try {
            // Decodes only to collect section ids; no class table is passed and the hash is
            // ignored. List position is used as the section index.
            ChunkHash.of(b, off, len, layout, null, (idx, ids) -> secs.add(ids));
        } catch (RuntimeException e) {
            return null;   // undecodable: ship the real bytes
        }
        // No sections at all: send real.
        int top = secs.size() - 1;
        if (top < 0) return null;
        int[][] byY = secs.toArray(new int[0][]);
        Map<Long, Edges> em = edges(dim);
        // putIfAbsent keeps an existing entry, and its pending ores, from process.
        em.putIfAbsent(k, edgesOf(t, byY, top));
        Edges[] nb = {em.get(key(cx - 1, cz)), em.get(key(cx + 1, cz)),
                em.get(key(cx, cz - 1)), em.get(key(cx, cz + 1))};

        // A null out[sy] leaves that section unchanged in the rewrite.
        int[][] out = new int[byY.length][];
        long hidden = 0;
        // Feeds the shell surface height stored for shellTick.
        int solidTop = -1;   // highest section with cover
        for (int sy = 0; sy <= top; sy++) {
            int[] sec = byY[sy];
            if (sec == null) continue;
            if (SHELL_FAST) {
                // uniform section: nothing to flatten
                int first = sec[0];
                // A section of one id has nothing to flatten.
                boolean one = true;
                for (int q = 1; q < 4096; q++) if (sec[q] != first) { one = false; break; }
                if (one) {
                    // A uniform cover section still raises solidTop.
                    if (first >= 0 && t.cover.get(first)) solidTop = sy;
                    continue;
                }
                int[] cnt = SHELL_CNT.get(), seen = SHELL_SEEN.get();
                // best is the most counted cover id; tie is set when another id reaches the same
                // count and cleared when a later id beats it.
                int ns = 0, best = -1, bestN = 0; boolean tie = false;
                for (int id : sec) {
                    if (id < 0 || !t.cover.get(id)) continue;
                    // Ids beyond the count array grow it and store the larger array for this
                    // thread.
                    if (id >= cnt.length) { cnt = Arrays.copyOf(cnt, Math.max(id + 1, cnt.length * 2)); SHELL_CNT.set(cnt); }
                    if (cnt[id]++ == 0) {
                        if (ns == seen.length) { seen = Arrays.copyOf(seen, ns * 2); SHELL_SEEN.set(seen); }
                        seen[ns++] = id;
                    }
                }
                for (int i = 0; i < ns; i++) {
                    int id = seen[i], c = cnt[id];
                    if (c > bestN) { bestN = c; best = id; tie = false; }
                    else if (c == bestN) tie = true;
                }
                // Only the used slots are zeroed, ready for the next section.
                for (int i = 0; i < ns; i++) cnt[seen[i]] = 0;
                // No cover in the section: leave it as it is.
                if (ns == 0) continue;
                solidTop = sy;
                int fill;
                // The HashMap path decides ties by its iteration order; recomputing with the same
                // code makes both paths pick the same fill.
                if (tie) {
                    // on a tie, pick the winner the same way as the HashMap path
                    Map<Integer, Integer> freq = new HashMap<>();
                    for (int id : sec) if (id >= 0 && t.cover.get(id)) freq.merge(id, 1, Integer::sum);
                    fill = Collections.max(freq.entrySet(), Map.Entry.comparingByValue()).getKey();
                } else fill = best;
                int[] n = null;
                for (int q = 0; q < 4096; q++) {
                    int id = sec[q];
                    // Cells already the fill id, non-cover cells and unknown ids stay.
                    if (id == fill || id < 0 || !t.cover.get(id)) continue;
                    int x = q & 15, z = (q >> 4) & 15, ay = sy * 16 + (q >> 8);
                    // Same visibility rule as skin(): an open neighbour, inside or across a side,
                    // keeps the cell.
                    boolean vis = !at(t, byY, top, x, ay + 1, z) || !at(t, byY, top, x, ay - 1, z)
                            || (x > 0 && !at(t, byY, top, x - 1, ay, z))
                            || (x < 15 && !at(t, byY, top, x + 1, ay, z))
                            || (z > 0 && !at(t, byY, top, x, ay, z - 1))
                            || (z < 15 && !at(t, byY, top, x, ay, z + 1))
                            || (x == 0 && edgeOpen(nb[0], 1, ay, z))
                            || (x == 15 && edgeOpen(nb[1], 0, ay, z))
                            || (z == 0 && edgeOpen(nb[2], 3, ay, x))
                            || (z == 15 && edgeOpen(nb[3], 2, ay, x));
                    if (!vis) {
                        // Copy on first change, so untouched sections stay null in out.
                        if (n == null) n = sec.clone();
                        n[q] = fill;
                        hidden++;
                    }
                }
                out[sy] = n;
                continue;
            }
            // Slower path with a map of counts per section; same fill rule.
            Map<Integer, Integer> freq = new HashMap<>();
            for (int id : sec) if (id >= 0 && t.cover.get(id)) freq.merge(id, 1, Integer::sum);
            if (freq.isEmpty()) continue;   // no cover: out[sy] stays null = keep
            solidTop = sy;
            // On ties the winner follows the HashMap's iteration order.
            int fill = Collections.max(freq.entrySet(), Map.Entry.comparingByValue()).getKey();
            int[] n = null;
            for (int q = 0; q < 4096; q++) {
                int id = sec[q];
                if (id == fill || id < 0 || !t.cover.get(id)) continue;
                int x = q & 15, z = (q >> 4) & 15, ay = sy * 16 + (q >> 8);
                boolean vis = !at(t, byY, top, x, ay + 1, z) || !at(t, byY, top, x, ay - 1, z)
                        || (x > 0 && !at(t, byY, top, x - 1, ay, z))
                        || (x < 15 && !at(t, byY, top, x + 1, ay, z))
                        || (z > 0 && !at(t, byY, top, x, ay, z - 1))
                        || (z < 15 && !at(t, byY, top, x, ay, z + 1))
                        || (x == 0 && edgeOpen(nb[0], 1, ay, z))
                        || (x == 15 && edgeOpen(nb[1], 0, ay, z))
                        || (z == 0 && edgeOpen(nb[2], 3, ay, x))
                        || (z == 15 && edgeOpen(nb[3], 2, ay, x));
                if (!vis) {
                    if (n == null) n = sec.clone();
                    n[q] = fill;
                    hidden++;
                }
            }
            out[sy] = n;
        }
        // too few hidden blocks to be worth a shell
        if (hidden < 256) return null;
        // Rewrites the chunk body with the flattened sections; null means it could not be
        // re-encoded.
        byte[] r = ChunkHash.rewriteBlocks(b, off, len, layout, out);
        if (r == null) return null; // cannot re-encode: ship the real bytes
        // Shell surface in world y: the top of the highest section with cover, e.g. min y -64 and
        // solidTop 5 give 32.
        int surfY = crux.host.minY(p.world()) + (solidTop + 1) * 16;
        shells.computeIfAbsent(player, x -> new ConcurrentHashMap<>())
                .put(k, surfY);
        // Marked as shaped so later digging can reveal flattened cells.
        mark(player, dim, cx, cz, true);
        shellSent.incrementAndGet();
        shellIn.addAndGet(len);
        shellOut.addAndGet(r.length);
        return r;
    }

    /** face cover bitmaps of one chunk's sections: F0/F1 are indexed
     *  y * 16 + z, F2/F3 y * 16 + x */
    private static Edges edgesOf(Tables t, int[][] byY, int top) {
        // Same face bitmaps process builds inline, without pending lists.
        Edges mine = new Edges();
        mine.height = (top + 1) * 16;
        int words = (mine.height * 16 + 63) >>> 6;
        for (int f = 0; f < 4; f++) mine.face[f] = new long[words];
        final long[] F0 = mine.face[0], F1 = mine.face[1], F2 = mine.face[2], F3 = mine.face[3];
        BitSet cv = t.cover;
        for (int sy = 0; sy <= top; sy++) {
            int[] s = byY[sy];
            if (s == null) continue;
            for (int y = 0; y < 16; y++) {
                int yb = y << 8;
                for (int a = 0; a < 16; a++) {
                    int row = (sy * 16 + y) * 16 + a;
                    long bit = 1L << row;
                    int wi = row >>> 6, id;
                    if ((id = s[yb | (a << 4)]) >= 0 && cv.get(id)) F0[wi] |= bit;
                    if ((id = s[yb | (a << 4) | 15]) >= 0 && cv.get(id)) F1[wi] |= bit;
                    if ((id = s[yb | a]) >= 0 && cv.get(id)) F2[wi] |= bit;
                    if ((id = s[yb | 0xF0 | a]) >= 0 && cv.get(id)) F3[wi] |= bit;
                }
            }
        }
        return mine;
    }

    /** forget the shell of this chunk */
    void shellUndo(UUID player, int cx, int cz) {
        // Only stops shellTick from tracking the chunk.
        Map<Long, Integer> m = shells.get(player);
        if (m != null) m.remove(key(cx, cz));
    }

    /** every 500 ms (from orderTick): drop shells far away, resend the real
     *  chunk for shells the player came near and below the surface of */
    private void shellTick(long now) {
        // Runs at most every 500 ms.
        if (shells.isEmpty() || now - shellTickAt < 500) return;
        shellTickAt = now;
        for (Map.Entry<UUID, Map<Long, Integer>> e : shells.entrySet()) {
            CPlayer p = crux.host.player(e.getKey());
            // Player gone: all of its shells are dropped.
            if (p == null) {
                shells.remove(e.getKey());
                continue;
            }
            int pcx = p.x() >> 4, pcz = p.z() >> 4, py = p.y();
            Iterator<Map.Entry<Long, Integer>> it =
                    e.getValue().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Integer> c = it.next();
                long k = c.getKey();
                int cx = (int) (k >> 32), cz = (int) k;
                int d = Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz));
                // Beyond 48 chunks the shell is forgotten without a resend.
                if (d > 48) {
                    it.remove();
                    continue;
                }
                // Near and lower than 24 blocks above the shell surface: resend real; e.g. surface
                // 32, a player at y 55 triggers and y 56 does not.
                if (d <= SHELL_NEAR && py < c.getValue() + 24) {
                    it.remove();
                    // forceReal makes the resent chunk skip the shell in shell0.
                    forceReal.computeIfAbsent(e.getKey(), x -> ConcurrentHashMap.newKeySet()).add(k);
                    shellUpgrades.incrementAndGet();
                    crux.host.resendChunk(p, cx, cz);
                }
            }
        }
    }

    /** test builds: measure what shells would save on every processed chunk */
    static final boolean SHELL_STAT = ChunkCache.TESTING && "on".equals(System.getenv("CRUX_SHELL_STAT"));

    public final AtomicLong shellOrigZ = new AtomicLong();
    public final AtomicLong shellZ = new AtomicLong();
    public final AtomicLong shellChunks = new AtomicLong();
    public final AtomicLong shellBlocks = new AtomicLong();
    public final AtomicLong shellHidden = new AtomicLong();

    private void shellStat(Tables t, int[][] byY, int top, Edges[] nb) {
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        long hidden = 0, blocks = 0;
        for (int sy = 0; sy <= top; sy++) {
            int[] sec = byY[sy];
            if (sec == null) continue;
            Map<Integer, Integer> freq = new HashMap<>();
            for (int id : sec) if (id >= 0 && t.cover.get(id)) freq.merge(id, 1, Integer::sum);
            // Sections without cover use 0, which changes nothing since only cover cells are
            // replaced.
            int fill = freq.isEmpty() ? 0 : Collections.max(freq.entrySet(),
                    Map.Entry.comparingByValue()).getKey();
            for (int q = 0; q < 4096; q++) {
                int id = sec[q], out = id;
                blocks++;
                if (id >= 0 && t.cover.get(id)) {
                    int x = q & 15, z = (q >> 4) & 15, ay = sy * 16 + (q >> 8);
                    boolean vis = !at(t, byY, top, x, ay + 1, z) || !at(t, byY, top, x, ay - 1, z)
                            || (x > 0 && !at(t, byY, top, x - 1, ay, z))
                            || (x < 15 && !at(t, byY, top, x + 1, ay, z))
                            || (z > 0 && !at(t, byY, top, x, ay, z - 1))
                            || (z < 15 && !at(t, byY, top, x, ay, z + 1))
                            || (x == 0 && edgeOpen(nb[0], 1, ay, z))
                            || (x == 15 && edgeOpen(nb[1], 0, ay, z))
                            || (z == 0 && edgeOpen(nb[2], 3, ay, x))
                            || (z == 15 && edgeOpen(nb[3], 2, ay, x));
                    if (!vis) { out = fill; hidden++; }
                }
                // Two bytes per cell for both views, high then low; ids above 16 bits lose their
                // upper bits in this measurement.
                a.write(id >> 8); a.write(id);
                b.write(out >> 8); b.write(out);
            }
        }
        byte[] ab = a.toByteArray(), bb = b.toByteArray();
        // Original and flattened views compared at the same compression level.
        shellOrigZ.addAndGet(deflatedSize(ab, 0, ab.length));
        shellZ.addAndGet(deflatedSize(bb, 0, bb.length));
        shellChunks.incrementAndGet();
        shellBlocks.addAndGet(blocks);
        shellHidden.addAndGet(hidden);
    }

    /** is the cell at (x, ay, z) cover */
    private static boolean at(Tables t, int[][] byY, int top, int x, int ay, int z) {
        if (ay < 0) return true;     // below the world counts as covered
        int sy = ay >> 4;
        // Above the top section counts as open.
        if (sy > top) return false;
        int[] s = byY[sy];
        // Index layout y * 256 + z * 16 + x within the section.
        if (s == null) return false; // absent section: air
        int id = s[((ay & 15) << 8) | (z << 4) | x];
        return id >= 0 && t.cover.get(id);
    }

    private void mark(UUID player, String dim, int cx, int cz) {
        mark(player, dim, cx, cz, false);
    }

    private void mark(UUID player, String dim, int cx, int cz, boolean shaped) {
        Masked m = masked.computeIfAbsent(player, k -> new Masked());
        synchronized (m) {
            // A new dimension clears both sets.
            if (!dim.equals(m.dim)) { m.dim = dim; m.chunks.clear(); m.shaped.clear(); }
            m.chunks.put(key(cx, cz), Boolean.TRUE);
            // An unshaped mark removes a shaped flag left by an earlier send of the same chunk.
            if (shaped) m.shaped.add(key(cx, cz));
            else m.shaped.remove(key(cx, cz));
        }
    }

    void shapedSent(UUID player, String dim, int cx, int cz, int bytes) {
        // Marks the chunk masked and shaped so later digging reveals its cells.
        mark(player, dim, cx, cz, true);
        shapeSent.incrementAndGet();
        shapeSentBytes.addAndGet(bytes);
    }

    private boolean anyShaped(String dim, long k) {
        // Locks each Masked in turn; true if any player has this chunk shaped on the dimension.
        for (Masked m : masked.values()) synchronized (m) {
            if (dim.equals(m.dim) && m.shaped.contains(k)) return true;
        }
        return false;
    }

    /** the player got this chunk's real data: it is no longer masked */
    void real(UUID player, int cx, int cz) {
        Masked m = masked.get(player);
        if (m == null) return;
        // The shaped flag stays; only the masked entry goes.
        synchronized (m) { m.chunks.remove(key(cx, cz)); }
    }

    /** sends reveals for one chunk to every player that has it masked */
    private void send(String dim, int cx, int cz, List<int[]> list, AtomicLong counter) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Count, then (section, index, id) triples.
        vi(out, list.size());
        for (int[] e : list) {
            vi(out, e[0]); // section index
            vi(out, e[1]); // block position
            vi(out, e[2]); // revealed block id
        }
        byte[] msg = ("{\"t\":\"co\",\"x\":" + cx + ",\"z\":" + cz + ",\"o\":\""
                        + Base64.getEncoder().encodeToString(out.toByteArray()) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        long k = key(cx, cz);
        // One message is built and shared; the counter adds the triple count for each player the
        // host accepted it for.
        for (Map.Entry<UUID, Masked> e : masked.entrySet()) {
            Masked m = e.getValue();
            boolean has;
            synchronized (m) {
                has = dim.equals(m.dim) && m.chunks.containsKey(k);
            }
            if (!has) continue;
            CPlayer p = crux.host.player(e.getKey());
            if (p != null && crux.host.apiPayload(p, msg)) {
                counter.addAndGet(list.size());
            }
        }
    }

    /** A block changed server-side. If it is no longer cover, its neighbours
     *  that were hidden ores, or sit in shaped chunks and are not already
     *  visible elsewhere, are revealed to the players that have them masked. */
    public void changed(String world, String dim, int x, int y, int z) {
        // Far-view edits are recorded before the masked checks, so they apply to every change.
        if (farView) lod().edit(dim, x, z);
        if (masked.isEmpty()) return;        // cheap common case first
        // Quick exit when no player has this chunk, or the touching neighbour chunk, masked.
        if (!anyMasked(dim, x, z)) return;
        Tables t = tables();
        if (t == null) return;
        // If the changed cell is still cover, nothing became visible.
        int here = crux.host.blockIdAt(world, x, y, z);
        if (here >= 0 && t.cover.get(here)) return;     // still covered: nothing exposed
        int[][] d = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        Map<Long, List<int[]>> by = new HashMap<>();
        for (int[] o : d) {
            int nx = x + o[0], ny = y + o[1], nz = z + o[2];
            // Negative ids are skipped.
            int id = crux.host.blockIdAt(world, nx, ny, nz);
            if (id < 0) continue;
            boolean hidden = id < t.hide.length && t.hide[id] >= 0;
            // Whether any player has the neighbour's chunk shaped on this dimension.
            boolean shaped = anyShaped(dim, key(nx >> 4, nz >> 4));
            if (!hidden && !shaped) continue;
            // Hidden blocks qualify only when their replacement is cover, unless the chunk is
            // shaped; e.g. flowing fluid hiding as air does not.
            if (!(id >= t.hide.length || t.hide[id] < 0 || t.cover.get(t.hide[id]) || shaped)) continue;
            // Hidden ores always go out; other cells in shaped chunks only when no other non-cover
            // neighbour already exposed them.
            if (hidden || !seenElsewhere(world, t, nx, ny, nz, x, y, z)) {
                // Section index counts from the world's min y; i packs local y, z and x into 12
                // bits.
                int sy = Math.floorDiv(ny - crux.host.minY(world), 16);
                int i = Math.floorMod(ny, 16) << 8 | Math.floorMod(nz, 16) << 4 | Math.floorMod(nx, 16);
                by.computeIfAbsent(key(nx >> 4, nz >> 4), k -> new ArrayList<>()).add(new int[]{sy, i, id});
            } else {
                // Shaped-chunk cells already visible through another neighbour are not resent.
                revealSkipped.incrementAndGet();
            }
        }
        by.forEach((k, list) ->
                send(dim, (int) (k >> 32), (int) (long) k, list, revealedDug));
    }

    public final AtomicLong revealSkipped = new AtomicLong();

    /** Is the block at (nx, ny, nz) already exposed by a non-cover neighbour
     *  other than the changed block (cx, cy, cz)? */
    private boolean seenElsewhere(String world, Tables t, int nx, int ny, int nz, int cx, int cy, int cz) {
        int[][] d = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (int[] o : d) {
            int ax = nx + o[0], ay = ny + o[1], az = nz + o[2];
            // The changed block itself is excluded.
            if (ax == cx && ay == cy && az == cz) continue;
            int id = crux.host.blockIdAt(world, ax, ay, az);
            if (id >= 0 && !t.cover.get(id)) return true;
        }
        return false;
    }

    /** does any player have this block's chunk (or the neighbour chunk at a
     *  border) masked */
    private boolean anyMasked(String dim, int x, int z) {
        // Border blocks also check the adjacent chunk, since changing them can expose a cell
        // across the border.
        int cx = x >> 4, cz = z >> 4;
        int lx = x & 15, lz = z & 15;
        for (Masked m : masked.values()) synchronized (m) {
            if (!dim.equals(m.dim)) continue;
            if (m.chunks.containsKey(key(cx, cz))
                    || (lx == 0 && m.chunks.containsKey(key(cx - 1, cz)))
                    || (lx == 15 && m.chunks.containsKey(key(cx + 1, cz)))
                    || (lz == 0 && m.chunks.containsKey(key(cx, cz - 1)))
                    || (lz == 15 && m.chunks.containsKey(key(cx, cz + 1)))) return true;
        }
        return false;
    }

    /** Does this datapack (directory or zip) touch worldgen or dimensions? */
    public static boolean changesWorldgen(Path pack) {
        try {
            // Directories are walked only four levels deep, which reaches
            // data/<namespace>/<folder>; zip entries are all checked.
            if (Files.isDirectory(pack)) {
                try (java.util.stream.Stream<Path> w = Files.walk(pack, 4)) {
                    return w.anyMatch(f -> worldgenPath(pack.relativize(f).toString().replace('\\', '/')));
                }
            }
            if (Files.isRegularFile(pack)) {
                try (ZipFile z = new ZipFile(pack.toFile())) {
                    Enumeration<? extends ZipEntry> en = z.entries();
                    while (en.hasMoreElements()) {
                        if (worldgenPath(en.nextElement().getName())) return true;
                    }
                }
            }
            return false;
        } catch (IOException | RuntimeException e) {
            return true; // unreadable: assume it does
        }
    }

    private static boolean worldgenPath(String p) {
        // e.g. data/x/worldgen/biome/a.json matches, data/x/tags/a.json does not.
        String[] t = p.split("/");
        return t.length >= 3 && t[0].equals("data")
                && (t[2].equals("worldgen") || t[2].equals("dimension") || t[2].equals("dimension_type"));
    }

    // State string to id; grows up to 50000 entries.
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();

    /** block state id, cached; -1 for null */
    private int id(String state) {
        if (state == null) return -1;
        Integer v = ids.get(state);
        // Results, -1 for unknown states included, are cached while the map holds fewer than 50000
        // entries.
        if (v == null) {
            v = crux.host.blockId(state);
            if (ids.size() < 50000) ids.put(state, v);
        }
        return v;
    }

    private static long key(int x, int z) {
        // x in the high 32 bits, z in the low 32, masked so a negative z does not fill the high
        // half; e.g. (1, -1) gives 0x00000001FFFFFFFF.
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /** LEB128 varint */
    private static void vi(ByteArrayOutputStream o, int v) {
        // Unsigned: a negative int takes five bytes.
        for (; (v & ~0x7F) != 0; v >>>= 7) o.write(v & 0x7F | 0x80);
        o.write(v);
    }

    private static String q(String s) {
        // Null is quoted as an empty string.
        return CruxServerCore.quote(s == null ? "" : s);
    }

    String stat() {
        return "seed info " + sentInfo.get() + " usedMasked " + usedMasked.get() + " patched " + patchedChunks.get()
                + " sections " + patchedSections.get() + " light " + lightSections.get()
                + " patchKB " + patchBytes.get() / 1024 + " bigPatch " + bigPatch.get()
                + " whyNoSecs " + whyNoSecs.get() + " whySecLen " + whySecLen.get() + " whySecMore " + whySecMore.get()
                + " patchBlockKB " + patchBlockZ.get() / 1024 + " patchLightKB " + patchLightZ.get() / 1024
                + " onlyLight " + patchOnlyLight.get() + " onlyBlock " + patchOnlyBlock.get() + " both " + patchBoth.get()
                + " revealed " + revealed.get() + " late " + revealedLate.get() + " dug " + revealedDug.get()
                + " revealSkip " + revealSkipped.get() + relayStat()
                + " genCalls " + genCalls.get() + " decoCalls " + decoCalls.get() + " decoFar " + decoFar.get()
                + " decoDim " + decoDim.get() + " orders " + ordersSent.get() + " orderMsgs " + orderMsgs.get()
                + " orderKB " + orderBytes.get() / 1024 + " hold " + holdChunks.get() + " holdOk " + holdOk.get()
                + " holdTimeout " + holdTimeout.get() + " holdSkip " + holdSkip.get()
                + " holdNoShape " + holdNoShape.get() + " shellSent " + shellSent.get()
                + " shellMs " + (shellCalls.get() == 0 ? -1.0
                        : Math.round(shellNs.get() / 10000.0 / shellCalls.get()) / 100.0)
                + " shellUpgrades " + shellUpgrades.get()
                + " shellKB " + shellIn.get() / 1024 + "->" + shellOut.get() / 1024
                + (SHELL_STAT ? " shellChunks " + shellChunks.get()
                        + " shellRatio " + (shellOrigZ.get() == 0 ? -1.0
                                : Math.round(shellZ.get() * 1000.0 / shellOrigZ.get()) / 1000.0)
                        + " shellHidden " + (shellBlocks.get() == 0 ? -1.0
                                : Math.round(shellHidden.get() * 1000.0 / shellBlocks.get()) / 1000.0)
                        : "")
                + " holdAvgMs " + (holdOk.get() + holdTimeout.get() == 0 ? 0L
                        : holdMs.get() / (holdOk.get() + holdTimeout.get()))
                + " holdNear " + holdNear.get() + " shapeTaken " + shapeTaken.get() + " shapeHit " + shapeHit.get()
                + " shapeMiss " + shapeMiss.get() + " shapeDiffKB " + shapeDiffZ.get() / 1024
                + " shapeFullKB " + shapeFullZ.get() / 1024 + " shapeBlocks " + shapeBlocks.get()
                + " shapeShownOre " + shapeShown.get() + " shapeSkinKB " + shapeSkinZ.get() / 1024
                + " shapeSkinBlocks " + shapeSkinBlocks.get() + " shapeSent " + shapeSent.get()
                + " shapeSentKB " + shapeSentBytes.get() / 1024 + " shapeMissed " + shapeMissed.get()
                + " shapeHold " + shapeHoldN.get() + " shapeHoldOk " + shapeHoldOk.get()
                + " shapeHoldTimeout " + shapeHoldTimeout.get() + " shapeHoldSkip " + shapeHoldSkip.get()
                + " shapeHoldAvgMs " + (shapeHoldN.get() == 0 ? 0L : shapeHoldMs.get() / shapeHoldN.get())
                + " lateShape " + lateShape + " shapePatched " + shapePatched.get()
                + " shapePatchOldKB " + shapePatchOld.get() / 1024 + " shapePatchNewKB " + shapePatchNew.get() / 1024;
    }

    /** names of the hidden ores */
    static Set<String> names() {
        // Only the built-in HIDE list, not host extras.
        Set<String> s = new LinkedHashSet<>();
        for (String[] h : HIDE) s.add(h[0]);
        return s;
    }

    // When set, seed info carries sb:1.
    public static volatile boolean sandboxHook;
}
