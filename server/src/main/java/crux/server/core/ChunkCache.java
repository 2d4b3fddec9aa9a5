package crux.server.core;

import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Files;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Path;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import xyz.wagyourtail.jvmdg.j11.NestHost;
import xyz.wagyourtail.jvmdg.j11.NestMembers;

/** Sends a chunk by its hash instead of its contents when the client already has it. */
@NestMembers(ChunkCache.Seen.class)
public final class ChunkCache {
    /** Upper bound on hashes accepted from a player's reports. */
    private static final int MAX_PER_PLAYER = 20_000;

    private final Crux crux;
    private final Map<UUID, Seen> seen = new ConcurrentHashMap<>();

    /** Local players are handled like remote ones when testing or when {@code crux.cc.local} is set. */
    private static final boolean LOCAL_TOO =
            Boolean.getBoolean("crux.srvtest") || Boolean.getBoolean("crux.cc.local");

    /** True for a loopback address, unless {@link #LOCAL_TOO} is set. */
    public static boolean ownerLocal(String ip) {
        // Only these three literal forms count as loopback. A null address, or any other address,
        // gives false.
        if (ip != null && !LOCAL_TOO) {
            return ip.equals("127.0.0.1") || ip.equals("0:0:0:0:0:0:0:1") || ip.equals("::1");
        }
        return false;
    }

    public static final boolean TESTING = Boolean.getBoolean("crux.srvtest");

    /** Testing only: bypass the cache and send every chunk as it is. */
    static final boolean REAL_ONLY = ChunkCache.TESTING && "on".equalsIgnoreCase(System.getenv("CRUX_SEED_REALONLY"));

    /** Was this player seen reporting before, per the saved set? The file is read once. */
    public synchronized boolean returning(UUID player) {
        // The flag is set before reading, so a failed or partial read is not retried; callers on
        // other threads wait for the read. Lines that are not UUIDs are skipped.
        if (!returningLoaded) {
            returningLoaded = true;
            try {
                java.nio.file.Path f = crux.host.dataDir().resolve("chunk-cache-players.txt");
                if (Files.exists(f)) {
                    for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                        try {
                            returning.add(UUID.fromString(l.trim()));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return returning.contains(player);
    }

    /** Drops the player from the saved set. */
    public void notReturning(UUID player) {
        // The file is rewritten only when the player was actually in the set.
        if (returning.remove(player)) saveReturning();
    }

    private final Set<UUID> returning = ConcurrentHashMap.newKeySet();
    private volatile boolean returningLoaded;

    ChunkCache(Crux crux) {
        this.crux = crux;
    }

    private void saveReturning() {
        // past this size the file is no longer updated
        if (returning.size() > 5000) return;
        // The lines are copied on the calling thread. The write itself runs later through
        // host.later and replaces the whole file.
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (UUID u : returning) lines.add(u.toString());
        java.nio.file.Path f = crux.host.dataDir().resolve("chunk-cache-players.txt");
        crux.host.later(
                0,
                () -> {
                    try {
                        Files.createDirectories(f.getParent());
                        Files.write(f, lines, StandardCharsets.UTF_8);
                    } catch (IOException ignored) {
                    }
                });
    }

    /**
     * Timing diagnostics recorded by {@code decide} in a testing JVM only.
     */
    public static final java.util.concurrent.atomic.AtomicLong testDeflateNanos =
            new java.util.concurrent.atomic.AtomicLong();

    public static final java.util.concurrent.atomic.AtomicLong testShellNanos =
            new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong testStripNanos =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * True when diagnostics should be measured: a testing JVM ({@link #TESTING}), the
     * {@code CRUX_CC_MEASURE} override is not {@code off}, and the cache is on.
     */
    public boolean measuring() {
        return TESTING && MEASURE && on();
    }

    static final boolean MEASURE = !"off".equalsIgnoreCase(System.getenv("CRUX_CC_MEASURE"));

    /**
     * Both the policy and the host must enable the cache.
     */
    public boolean on() {
        return crux.policy.chunkCache() && crux.host.chunkCache();
    }

    /** A stable id identifying this server to its clients' per-server cache. */
    public String serverId() {
        // The volatile field is read once on the fast path. The synchronized block rechecks it so
        // only one thread creates the file.
        String s = id;
        if (s != null) return s;
        synchronized (this) {
            if (id != null) return id;
            java.nio.file.Path f = crux.host.dataDir().resolve("chunk-cache-id.txt");
            try {
                if (Files.exists(f)) s = J_N_F_Files.readString(f, StandardCharsets.UTF_8).trim();
                // A stored id is kept only if it is 16 to 32 lowercase hex characters. A dashless
                // random UUID gives 32.
                if (s == null || !s.matches("[0-9a-f]{16,32}")) {
                    s = UUID.randomUUID().toString().replace("-", "");
                    Files.createDirectories(f.getParent());
                    J_N_F_Files.writeString(f, s, StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                // unwritable data dir: derive the id from the server root path
                s = padHexId(Long.toHexString(crux.host.root().toAbsolutePath().toString().hashCode() & 0xFFFFFFFFL));
            }
            return id = s;
        }
    }

    private volatile String id;

    void receive(CPlayer p, String[] parts) {
        if (parts.length < 3 || !on()) return;
        UUID id = p.id();
        switch (parts[2]) {
            case "fp" -> {
                if (parts.length >= 4) crux.seed.fpResult(p, parts[3]);
            }
            case "dp" -> {
                // pack request by its 40-character id
                if (parts.length >= 4 && parts[3].length() == 40) crux.seed.sendPack(p, parts[3]);
            }
            case "have", "hv" -> {
                // A dimension key over 128 characters rejects the whole message.
                if (parts.length < 4 || parts[3].length() > 128) return; // dimension key
                String dim = parts[3];
                Seen s = seen.get(id);
                // One Seen holds one dimension only. A report for another dimension discards every
                // hash and section kept for the previous one.
                if (s == null || !s.dim.equals(dim)) seen.put(id, s = new Seen(dim)); // new dimension: start over
                // returning(id) is called first so the saved file is loaded before the add.
                // Otherwise saveReturning could rewrite the file from a set that lacks the players
                // already saved there.
                if (!returning(id) && returning.add(id)) saveReturning(); // now known for the next join
                /* hv: one base64 binary stream of zigzag delta-coded coordinates, each with a hash and
                   optional section data; have: one comma-separated text entry per part. */
                boolean hv = parts[2].equals("hv");
                // The try covers only this statement. 64000 base64 characters decode to at most
                // 48000 bytes.
                if (hv && parts.length >= 5 && parts[4].length() <= 64000) try {
                    java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(
                            java.util.Base64.getDecoder().decode(parts[4]));
                    int px = 0, pz = 0;
                    // MAX_PER_PLAYER counts distinct chunks in the current Seen. A repeated chunk
                    // overwrites its entry without growing the map.
                    while (bb.hasRemaining() && s.hashes.size() < MAX_PER_PLAYER) {
                        int dx = varint(bb), dz = varint(bb);
                        // Zigzag maps 0, 1, 2, 3, 4 to 0, -1, 1, -2, 2: for dx = 3, (3 >>> 1) ^ -1
                        // = -2. Deltas build on the previous entry, starting from 0,0 for each
                        // message.
                        px += (dx >>> 1) ^ -(dx & 1); // zigzag-decoded deltas
                        pz += (dz >>> 1) ^ -(dz & 1);
                        long h = bb.getLong();
                        int[] sec = null;
                        // flag 1: section values as ints, flag 2: short ones as bytes
                        int flag = bb.get();
                        if (flag == 1 || flag == 2) {
                            int n = varint(bb); // section count
                            // Entries stored before the break are kept. Only the rest of the
                            // stream is dropped.
                            if (n < 0 || n > 128) break; // corrupt stream
                            sec = new int[n];
                            for (int i = 0; i < n; i++) sec[i] = flag == 1 ? bb.getInt() : bb.get() & 0xFF;
                        }
                        haveEntry(s, key(px, pz), h, sec, flag == 2);
                        if (TESTING) crux.seed.relayHave(id, key(px, pz));
                    }
                } catch (IllegalArgumentException | java.nio.BufferUnderflowException ignored) {
                    // a corrupt stream loses the rest of this message only
                }
                // The !hv test keeps binary messages out of the text parser. Each text part is
                // "x,z,hexhash" with an optional fourth base64 section field.
                for (int i = 4; !hv && i < parts.length && s.hashes.size() < MAX_PER_PLAYER; i++) {
                    String[] t = parts[i].split(",");
                    // Up to 16 hex digits fit 64 bits. parseUnsignedLong turns values above
                    // Long.MAX_VALUE into negative longs, matching how the hash is printed.
                    if (t.length < 3 || t.length > 4 || t[2].isEmpty() || t[2].length() > 16) continue;
                    try {
                        haveEntry(
                                s,
                                key(Integer.parseInt(t[0]), Integer.parseInt(t[1])),
                                Long.parseUnsignedLong(t[2], 16),
                                t.length == 4 ? sections(t[3]) : null,
                                false);
                        if (TESTING) crux.seed.relayHave(id, key(Integer.parseInt(t[0]), Integer.parseInt(t[1])));
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (TESTING) {
                    long n = 0;
                    // Approximates the message size as the character count of each part plus one
                    // separator.
                    for (int i = 3; i < parts.length; i++) n += parts[i].length() + 1;
                    haveBytes.addAndGet(n);
                    haveMsgs.incrementAndGet();
                    crux.host.log(haveLogLine(dim, s.hashes.size()));
                }
                crux.seed.dimension(p, dim);
                crux.host.chunkReady(p);
            }
            case "miss" -> {
                // the client didn't have the chunk after all; drop the stale hash
                if (parts.length < 5) return;
                try {
                    int cx = Integer.parseInt(parts[3]), cz = Integer.parseInt(parts[4]);
                    Seen s = seen.get(id);
                    if (s != null) s.hashes.remove(key(cx, cz));
                    misses.incrementAndGet();
                    crux.seed.noShape(id, cx, cz);
                    // resend the real chunk
                    crux.host.runSync(() -> crux.host.resendChunk(p, cx, cz));
                } catch (NumberFormatException ignored) {
                }
            }
            case "reset" -> seen.remove(id);
            case "hs" -> {
                if (parts.length > 4) crux.seed.shapesHave(id, parts[3], parts[4]);
            }
            // stripped() also requires membership in strip. Because of that, "nl" has no effect
            // unless "nh" was received too.
            case "nh" -> strip.add(id); // this client accepts chunks with heightmaps stripped
            case "nl" -> stripLight.add(id); // this client accepts chunks with light stripped
            case "zs" -> {
                // install this client's stream compression handlers
                Runnable r = ZS ? StreamPack.INSTALL.get(id) : null;
                if (r != null) {
                    r.run();
                    if (TESTING) crux.host.log(zsOnLogLine(String.valueOf(id)));
                }
            }
            case "smiss" -> {
                // the client couldn't read a stripped chunk: stop stripping and resend the real one
                strip.remove(id);
                stripLight.remove(id);
                if (TESTING) crux.host.log(smissLogLine(String.valueOf(id)));
                if (parts.length < 5) return;
                try {
                    int cx = Integer.parseInt(parts[3]), cz = Integer.parseInt(parts[4]);
                    Seen s = seen.get(id);
                    if (s != null) s.hashes.remove(key(cx, cz));
                    misses.incrementAndGet();
                    crux.host.runSync(() -> crux.host.resendChunk(p, cx, cz));
                } catch (NumberFormatException ignored) {
                }
            }
            case "fo" -> {
                if (parts.length > 3)
                    crux.seed.orderPause(id, "0".equals(parts[3]), "2".equals(parts[3]));
            }
            case "rs" -> {
                if (parts.length > 3) crux.seed.guestResting(id, "1".equals(parts[3]));
            }
            case "sh" -> crux.seed.shellCapable(id);
            case "gen" -> {
                // capability flags: fo and sd
                Seen s = seen.get(id);
                boolean fo = false, sd = false;
                for (int i = 3; i < parts.length; i++) {
                    fo |= "fo".equals(parts[i]);
                    sd |= "sd".equals(parts[i]);
                }
                // The dimension is null when the player has not reported holding anything.
                crux.seed.capable(p, s == null ? null : s.dim, fo, sd);
            }
            default -> {}
        }
    }

    /**
     * Decodes big-endian 4-byte ints: 8 bytes give 2 ints, and at most 256 bytes give 64. Null on
     * a bad length or bad base64 means the chunk's hash is kept without sections.
     */
    private static int[] sections(String b64) {
        try {
            byte[] b = java.util.Base64.getDecoder().decode(b64);
            if (b.length % 4 != 0 || b.length > 256) return null;
            int[] r = new int[b.length / 4];
            for (int i = 0; i < r.length; i++)
                r[i] = (b[i * 4] & 0xFF) << 24 | (b[i * 4 + 1] & 0xFF) << 16 | (b[i * 4 + 2] & 0xFF) << 8
                        | (b[i * 4 + 3] & 0xFF);
            return r;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The section data the client reported for a chunk in this dimension, or null. */
    int[] knownSections(UUID player, String dim, int cx, int cz) {
        Seen s = seen.get(player);
        return s != null && s.dim.equals(dim) ? s.sections.get(key(cx, cz)) : null;
    }

    public boolean seedPlayer(UUID player) {
        // && binds before ||, so this reads (seed capable and seed on) or (STRIP and the player
        // accepts stripped chunks).
        return crux.seed.capable(player) && crux.seed.on() || STRIP && strip.contains(player);
    }

    static final boolean STRIP = !"off".equals(System.getenv("CRUX_CC_STRIP"));
    /** Stream compression, unless {@code CRUX_CC_ZS} is {@code off}. */
    static final boolean ZS = !"off".equals(System.getenv("CRUX_CC_ZS"));

    /** Strip light as well as heightmaps, unless {@code CRUX_CC_STRIPLIGHT} is {@code off}. */
    static final boolean STRIP_LIGHT = !"off".equals(System.getenv("CRUX_CC_STRIPLIGHT"));

    private final Set<UUID> stripLight = ConcurrentHashMap.newKeySet();
    private final Set<UUID> strip = ConcurrentHashMap.newKeySet();
    public final java.util.concurrent.atomic.AtomicLong stripped =
            new java.util.concurrent.atomic.AtomicLong();
    public final java.util.concurrent.atomic.AtomicLong stripSaved =
            new java.util.concurrent.atomic.AtomicLong();

    /** Stripped chunk message or null. Kind 1 real chunk, 5 shell; bit 2 set when light is stripped too. */
    private byte[] stripped(UUID player, int cx, int cz, byte[] b, int off, int len, int layout, boolean shell) {
        if (!STRIP || !strip.contains(player)) return null;
        byte[] s = ChunkHash.stripHeights(b, off, len, layout);
        // Null here makes the caller fall back: a shell is undone, and a real chunk is sent
        // unstripped.
        if (s == null || s.length > 900_000) return null;
        int kind = shell ? 5 : 1;
        if (STRIP_LIGHT && stripLight.contains(player)) {
            // Light is stripped from the output of the heightmap strip, not from the original
            // bytes.
            byte[] nl = ChunkHash.stripLight(s, 0, s.length, layout);
            if (nl != null) {
                s = nl;
                kind |= 2;
            }
        }
        // Header of 11 bytes: 0, 2, kind, cx as an int, cz as an int, then the stripped body. Kind
        // is 1 or 5, plus 2 when light was stripped, so 3 or 7.
        java.nio.ByteBuffer o = java.nio.ByteBuffer.allocate(11 + s.length);
        o.put((byte) 0).put((byte) 2).put((byte) kind).putInt(cx).putInt(cz).put(s);
        stripped.incrementAndGet();
        // Counts the bytes saved against the unstripped length passed in.
        stripSaved.addAndGet(len - s.length);
        return o.array();
    }

    /** True when nothing reported is held for this player. */
    public boolean idle(UUID player) {
        return seen.isEmpty() || !seen.containsKey(player);
    }

    /** The hash the client reported for this chunk in this dimension, or null. */
    public Long known(UUID player, String dim, int cx, int cz) {
        // Skips the map lookup for every player until any report has arrived.
        if (seen.isEmpty()) return null; // no "have" was ever seen
        Seen s = seen.get(player);
        return s != null && s.dim.equals(dim) ? s.hashes.get(key(cx, cz)) : null;
    }

    /** Records the hash of a real chunk sent to the player. */
    public void sent(UUID player, String dim, int cx, int cz, long hash) {
        real.incrementAndGet();
        Seen s = seen.get(player);
        if (s != null && s.dim.equals(dim)) s.hashes.put(key(cx, cz), hash);
    }

    /**
     * Section data and the short-form flag are replaced or cleared on every report. Stale sections
     * from an earlier report for the same chunk never outlive a new hash.
     */
    private void haveEntry(Seen s, long k, long hash, int[] sec, boolean shortS) {
        s.hashes.put(k, hash);
        if (TESTING) haveEntries.incrementAndGet();
        if (TESTING) {
            Long sentAt = sentReal.remove(k);
            if (sentAt != null) {
                haveLate.incrementAndGet();
                haveLateMs.addAndGet(System.currentTimeMillis() - sentAt);
            }
        }
        if (sec != null) s.sections.put(k, sec);
        else s.sections.remove(k);
        // A chunk is marked short only when it also has section data.
        if (sec != null && shortS) s.shortSec.add(k);
        else s.shortSec.remove(k);
    }

    /** Whether the section data reported for this chunk came in the short (byte) form. */
    boolean shortSections(UUID player, String dim, int cx, int cz) {
        Seen s = seen.get(player);
        return s != null && s.dim.equals(dim) && s.shortSec.contains(key(cx, cz));
    }

    /**
     * Reads an unsigned varint: 7 bits per byte, low group first, with the high bit meaning
     * another byte follows. Bytes 0xAC 0x02 give 44 | 2 << 7 = 300. A sixth continuation byte
     * throws IllegalArgumentException, which receive catches as a corrupt stream.
     */
    private static int varint(java.nio.ByteBuffer b) {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte x = b.get();
            v |= (x & 0x7F) << shift;
            if ((x & 0x80) == 0) return v;
        }
        throw new IllegalArgumentException("varint");
    }

    public void forget(UUID player, int cx, int cz) {
        Seen s = seen.get(player);
        if (s != null) s.hashes.remove(key(cx, cz));
    }

    /** The tiny message to send instead of a chunk the client already holds. */
    public byte[] useMessage(int cx, int cz, long hash, int bytes) {
        return useMessage(cx, cz, hash, bytes, "");
    }

    byte[] useMessage(int cx, int cz, long hash, int bytes, String ores) {
        return useMessage(cx, cz, hash, bytes, ores, "");
    }

    byte[] useMessage(int cx, int cz, long hash, int bytes, String ores, String patch) {
        return useMessage(cx, cz, hash, bytes, ores, patch, "");
    }

    byte[] useMessage(int cx, int cz, long hash, int bytes, String ores, String patch, String extra) {
        used.incrementAndGet();
        savedBytes.addAndGet(bytes);
        if (TESTING) {
            useOres.addAndGet(ores.length());
            usePatch.addAndGet(patch.length());
        }
        // Logs on the 1st, 101st, 201st use, and so on.
        if (TESTING && used.get() % 100 == 1)
            crux.host.log(useStatLine(used.get(), real.get(), savedBytes.get(), crux.seed.stat()));
        byte[] msg = useJson(
                        cx,
                        cz,
                        Long.toHexString(hash),
                        ores.isEmpty() ? "" : oresJson(ores),
                        patch.isEmpty() ? "" : patchJson(patch),
                        extra)
                .getBytes(StandardCharsets.UTF_8);
        if (TESTING) useBytes.addAndGet(msg.length);
        return msg;
    }

    /**
     * Testing-only send ledger, one line per message to the file named by {@code CRUX_SENDLOG}:
     * {@code U} by hash, {@code P} patched, {@code M} masked, {@code Q} shape query, {@code S} shape,
     * {@code H} shell, {@code R} real.
     */
    static final String SENDLOG = ChunkCache.TESTING ? System.getenv("CRUX_SENDLOG") : null;

    private static java.io.Writer sendLog;

    static void sendLog(char type, int bytes, int cx, int cz) {
        if (SENDLOG == null) return;
        try {
            synchronized (ChunkCache.class) {
                // Opened once under the class lock and flushed after every line, so the ledger is
                // complete even if the process stops abruptly.
                if (sendLog == null)
                    sendLog = Files.newBufferedWriter(J_N_F_Path.of(SENDLOG), StandardCharsets.UTF_8);
                sendLog.write(sendLogLine(type, bytes, cx, cz, System.currentTimeMillis()));
                sendLog.flush();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Testing-only diagnostics: log every chunk hash ({@code CRUX_LOG_HASH}), and dump overworld chunks
     * on first send plus a trace file into the directory given by {@code CRUX_DUMP_DIR}.
     */
    static final boolean LOG_HASH = ChunkCache.TESTING && System.getenv("CRUX_LOG_HASH") != null;

    static final String DUMP = ChunkCache.TESTING ? System.getenv("CRUX_DUMP_DIR") : null;

    public static synchronized void trace(String line) {
        if (DUMP == null) return;
        try {
            // Opens, appends and closes on every call. The method is static synchronized so lines
            // from different threads do not interleave.
            Files.write(
                    J_N_F_Path.of(DUMP, "trace.txt"),
                    traceLine(System.nanoTime() / 1_000_000, line).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    static final java.util.concurrent.atomic.AtomicLong useBytes =
            new java.util.concurrent.atomic.AtomicLong();
    static final java.util.concurrent.atomic.AtomicLong useOres =
            new java.util.concurrent.atomic.AtomicLong();
    static final java.util.concurrent.atomic.AtomicLong usePatch =
            new java.util.concurrent.atomic.AtomicLong();
    static final java.util.concurrent.atomic.AtomicLong haveBytes =
            new java.util.concurrent.atomic.AtomicLong();
    static final java.util.concurrent.atomic.AtomicLong haveEntries =
            new java.util.concurrent.atomic.AtomicLong();
    static final java.util.concurrent.atomic.AtomicLong haveMsgs =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * {@link #decide} with {@code edits} installed in {@code SeedTerrain.CUR_EDITS} for the duration of
     * the call.
     */
    public byte[] decide(
            UUID player,
            String dim,
            int cx,
            int cz,
            byte[] b,
            int off,
            int len,
            int layout,
            long h,
            Long want,
            int[] edits) {
        // Without edits nothing is installed, so a null call leaves CUR_EDITS as it is.
        if (edits == null) return decide(player, dim, cx, cz, b, off, len, layout, h, want);
        SeedTerrain.CUR_EDITS.set(edits);
        try {
            return decide(player, dim, cx, cz, b, off, len, layout, h, want);
        } finally {
            // Removed in finally so the edits never carry over to a later decide, even when this
            // one throws.
            SeedTerrain.CUR_EDITS.remove();
        }
    }

    /**
     * Decides what to send for a chunk. {@code h} hashes {@code len} bytes of {@code b} at {@code off};
     * {@code want} is the hash the client reported, if any. Returns the message to send instead of the
     * chunk (a use or shape message, or a stripped chunk), or null.
     */
    public byte[] decide(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, int layout, long h, Long want) {
        if (REAL_ONLY) return null;
        if (LOG_HASH) crux.host.log(hashLogLine(dim, cx, cz, Long.toHexString(h)));
        if (DUMP != null && (dim.endsWith("overworld") || dim.equals("dim0"))) try {
            java.nio.file.Path f = J_N_F_Path.of(DUMP, dumpFileName(cx, cz, layout));
            if (!Files.exists(f)) {
                Files.write(f, java.util.Arrays.copyOfRange(b, off, off + len));
                trace(chunkKeyText(cx, cz));
            }
        } catch (IOException ignored) {
        }
        boolean seed = crux.seed.capable(player) && crux.seed.on();
        if (seed) crux.seed.delivered(player, cx, cz);
        if (seed && TESTING) crux.seed.relaySend(player, cx, cz, want != null);
        // want is unboxed here, so this compares hash values, not Long identity.
        if (want != null && h == want) {
            // the client already has these exact bytes
            if (seed && TESTING) crux.seed.sendExact.incrementAndGet();
            // The seed still processes an exact hit, with no wanted hash and no sections.
            if (seed) crux.seed.process(player, dim, cx, cz, b, off, len, layout, null, null);
            byte[] um = useMessage(cx, cz, h, len);
            if (seed) sendLog('U', um.length, cx, cz);
            return um;
        }
        if (seed) {
            SeedTerrain.Result r = crux.seed.process(player, dim, cx, cz, b, off, len, layout, want,
                    want == null ? null : knownSections(player, dim, cx, cz),
                    want != null && shortSections(player, dim, cx, cz));
            if (r.shapeS != null) {
                byte[] m = shapeJson(cx, cz, r.shapeK, r.shapeS, r.shapeE.isEmpty() ? "" : edgeJson(r.shapeE)).getBytes(StandardCharsets.UTF_8);
                crux.seed.shapedSent(player, dim, cx, cz, m.length);
                if (TESTING) crux.seed.sendShape.incrementAndGet();
                sendLog('S', m.length, cx, cz);
                return m;
            }
            if (r.use) {
                crux.seed.usedMasked.incrementAndGet();
                if (TESTING) (r.patch.isEmpty() && r.shapeQ == null ? crux.seed.sendMasked : crux.seed.sendPatched).incrementAndGet();
                String sq = r.shapeQ == null ? "" : shapeQueryJson(r.shapeQ, r.shapeK);
                // The use message carries the client's hash (want), not h, because the client
                // rebuilds from the copy it holds.
                byte[] m = useMessage(cx, cz, want, len, r.ores, r.patch,
                        (!r.verify ? "" : verifyJson(Long.toHexString(r.verifyBlocks),
                                r.verifyHasLight ? verifyLightJson(Long.toHexString(r.verifyLight)) : "")) + sq);
                // patch bytes are sent, so they don't count as saved
                if (r.patched > 0) savedBytes.addAndGet(-r.patch.length());
                sendLog(r.shapeQ != null ? 'Q' : (r.patch.isEmpty() ? 'M' : 'P'), m.length, cx, cz);
                return m;
            }
            crux.seed.real(player, cx, cz);
            if (TESTING) crux.seed.sendReal.incrementAndGet();
        }
        if (TESTING) {
            if (seed && want == null)
                sentReal.put(key(cx, cz), System.currentTimeMillis());
            realBytes.addAndGet(len); // uncompressed size
            // sample every fourth real chunk; the figures are scaled by four
            if (MEASURE && (realSample.getAndIncrement() & 3) == 0) {
                long zt = System.nanoTime();
                int z = SeedTerrain.deflatedSize(b, off, len);
                realZ.addAndGet(4L * z);
                // deflated size of the chunk up to its light data
                try {
                    ChunkHash.Light l = ChunkHash.light(b, off, len, layout);
                    // l.start is an absolute offset into b, so the prefix length is l.start - off.
                    realZNoLight.addAndGet(4L * (l == null ? z : SeedTerrain.deflatedSize(b, off, l.start - off)));
                } catch (RuntimeException e) {
                    realZNoLight.addAndGet(4L * z); // unparseable body: count it whole
                }
                testDeflateNanos.addAndGet(System.nanoTime() - zt);
            }
            if (want == null && unknown.incrementAndGet() % 50 == 1)
                crux.host.log(sentLogLine(unknown.get(), cx, cz));
            // These logs fire whenever the sum of the three counters is a multiple of 500.
            if ((used.get() + real.get() + unknown.get()) % 500 == 0)
                crux.host.log(threadCpuLogLine(threadCpu()));
            if ((used.get() + real.get() + unknown.get()) % 500 == 0)
                crux.host.log(statLogLine(used.get(), real.get(), unknown.get(), crux.seed.stat()));
        }
        // a shell replaces the real chunk only when it can be sent stripped
        long t0 = TESTING ? System.nanoTime() : 0;
        byte[] sh = crux.seed.shell(player, dim, cx, cz, b, off, len, layout);
        long t1 = TESTING ? System.nanoTime() : 0;
        if (TESTING) testShellNanos.addAndGet(t1 - t0);
        // A shell goes out only in stripped form. If stripping fails, the shell is undone and the
        // real chunk follows.
        if (sh != null) {
            byte[] so = stripped(player, cx, cz, sh, 0, sh.length, layout, true);
            if (TESTING) testStripNanos.addAndGet(System.nanoTime() - t1);
            if (so != null) {
                if (SENDLOG != null)
                    sendLog('H', SeedTerrain.deflatedSize(so, 0, so.length), cx, cz);
                return so;
            }
            crux.seed.shellUndo(player, cx, cz);
        }
        // a real chunk is leaving: the client will hold this hash
        if (want != null) sent(player, dim, cx, cz, h);
        long t2 = TESTING ? System.nanoTime() : 0;
        byte[] out = stripped(player, cx, cz, b, off, len, layout, false);
        if (TESTING) testStripNanos.addAndGet(System.nanoTime() - t2);
        if (seed && SENDLOG != null) sendLog('R',
            out == null ? SeedTerrain.deflatedSize(b, off, len) : SeedTerrain.deflatedSize(out, 0, out.length), cx, cz);
        return out; // the stripped real chunk, or null
    }

    void quit(UUID player) {
        if (TESTING)
            crux.host.log(quitLogLine(used.get(), savedBytes.get(), real.get(), realBytes.get(), realZ.get(), realZNoLight.get(), crux.terrain.uploaded, crux.terrain.hints, crux.terrain.failed, crux.terrain.filled, crux.terrain.fillFail, haveLate.get(), haveLate.get() == 0 ? 0 : haveLateMs.get() / haveLate.get(), misses.get(), unknown.get(), useBytes.get(), useOres.get(), usePatch.get(), haveBytes.get(), haveEntries.get(), haveMsgs.get(), stripped.get(), stripSaved.get(), StreamPack.inBytes.get(), StreamPack.outBytes.get(), StreamPack.packets.get(), StreamPack.bundles.get(), crux.seed.stat()));
        // drop everything keyed by this player
        seen.remove(player);
        strip.remove(player);
        stripLight.remove(player);
        StreamPack.INSTALL.remove(player);
        crux.seed.quit(player);
    }

    /** Packs chunk coordinates into one long key. */
    private static long key(int cx, int cz) {
        // Puts cx in the high 32 bits and cz in the low 32. cz is masked so a negative value does
        // not sign-extend over cx: key(1, -1) is 0x00000001FFFFFFFF, but without the mask it would
        // be -1.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    static long keyOf(int cx, int cz) {
        return key(cx, cz);
    }

    /** Layout-aware hash via {@link ChunkHash}, falling back to the raw byte hash. */
    public static long chunkHash(byte[] b, int off, int len, int layout) {
        // Layout 0, or a body the layout parser rejects, falls back to the raw byte hash.
        if (layout != 0) {
            try {
                return ChunkHash.of(b, off, len, layout);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ignored) {
                // unparseable body: hash the raw bytes
            }
        }
        return hash(b, off, len);
    }

    /**
     * Depends only on the bytes and fixed constants, with no per-run seed. The same chunk hashes
     * the same across restarts, which lets a client's saved hashes still match.
     */
    public static long hash(byte[] b, int off, int len) {
        // 64-bit hash over 8-byte words, then the tail bytes, then a final avalanche
        long h = 0x9E3779B97F4A7C15L ^ len;
        int i = off, end = off + len;
        for (; i + 8 <= end; i += 8) {
            // Each word is read little-endian: b[i] is the lowest byte.
            long k = (b[i] & 0xFFL)
                    | ((b[i + 1] & 0xFFL) << 8)
                    | ((b[i + 2] & 0xFFL) << 16)
                    | ((b[i + 3] & 0xFFL) << 24)
                    | ((b[i + 4] & 0xFFL) << 32)
                    | ((b[i + 5] & 0xFFL) << 40)
                    | ((b[i + 6] & 0xFFL) << 48)
                    | ((b[i + 7] & 0xFFL) << 56);
            k *= 0x87C37B91114253D5L;
            k = Long.rotateLeft(k, 31);
            k *= 0x4CF5AD432745937FL;
            h ^= k;
            h = Long.rotateLeft(h, 27) * 5 + 0x52DCE729L;
        }
        // The 0 to 7 bytes after the last full word are folded in one at a time.
        for (; i < end; i++) {
            h ^= (b[i] & 0xFFL) * 0x9E3779B97F4A7C15L;
            h = Long.rotateLeft(h, 31) * 0x87C37B91114253D5L;
        }
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC55L;
        h ^= h >>> 33;
        return h;
    }

    /** Last seen CPU time per thread id, so each report shows the time since the previous one. */
    private static final Map<Long, Long> THREAD_CPU = new java.util.HashMap<>();

    /** CPU milliseconds per thread name (numeric suffixes merged) since the last call, top ten. */
    private static synchronized String threadCpu() {
        try {
            java.lang.management.ThreadMXBean mx =
                    java.lang.management.ManagementFactory.getThreadMXBean();
            Map<String, Long> by = new java.util.HashMap<>();
            for (java.lang.management.ThreadInfo ti :
                    mx.getThreadInfo(mx.getAllThreadIds())) {
                if (ti == null) continue;
                long now = mx.getThreadCpuTime(ti.getThreadId());
                if (now < 0) continue;
                // A thread seen for the first time reports its whole CPU time so far, since was is
                // null.
                Long was = THREAD_CPU.put(ti.getThreadId(), now);
                by.merge(
                        ti.getThreadName().replaceAll("[-#\\s]*\\d+$", ""),
                        (now - (was == null ? 0 : was)) / 1_000_000,
                        Long::sum);
            }
            java.util.List<Map.Entry<String, Long>> top = new java.util.ArrayList<>(by.entrySet());
            top.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < Math.min(10, top.size()); i++)
                b.append(top.get(i).getKey())
                        .append('=')
                        .append(top.get(i).getValue())
                        .append(' ');
            return b.toString();
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * The unsigned 32-bit hash gives 1 to 8 hex digits. Adding sixteen zeros yields 17 to 24
     * characters, inside the length the id pattern accepts. This id is not written to the file.
     */
    private static String padHexId(String s) {
        return s + "0000000000000000";
    }

    private static String haveLogLine(String dim, int count) {
        return ("srvtest cc have " + dim + " " + count);
    }

    private static String zsOnLogLine(String s) {
        return ("srvtest cc zs on " + s);
    }

    private static String smissLogLine(String s) {
        return ("srvtest cc smiss " + s);
    }

    private static String useStatLine(long useCount, long realCount, long saved, String seedStat) {
        return ("srvtest cc use " + useCount + " real " + realCount + " saved " + saved + " " + seedStat);
    }

    private static String oresJson(String s) {
        return (",\"o\":\"" + s + "\"");
    }

    private static String patchJson(String s) {
        return (",\"p\":\"" + s + "\"");
    }

    private static String useJson(int cx, int cz, String hash, String ores, String patch, String extra) {
        return ("{\"t\":\"cc\",\"x\":" + cx + ",\"z\":" + cz + ",\"h\":\"" + hash + "\"" + ores + patch + extra + "}");
    }

    private static String sendLogLine(char type, int bytes, int cx, int cz, long time) {
        return (type + " " + bytes + " " + cx + " " + cz + " " + time + "\n");
    }

    private static String traceLine(long millis, String line) {
        return (millis + " " + line + "\n");
    }

    private static String hashLogLine(String dim, int cx, int cz, String hash) {
        return ("srvtest h " + dim + " " + cx + " " + cz + " " + hash);
    }

    private static String dumpFileName(int cx, int cz, int layout) {
        return ("s_" + cx + "_" + cz + "_" + layout + ".bin");
    }

    private static String chunkKeyText(int cx, int cz) {
        return ("s " + cx + " " + cz);
    }

    private static String edgeJson(String s) {
        return (",\"e\":\"" + s + "\"");
    }

    private static String shapeJson(int cx, int cz, String key, String shape, String edge) {
        return ("{\"t\":\"cc\",\"x\":" + cx + ",\"z\":" + cz + ",\"k\":\"" + key + "\",\"s\":\"" + shape + "\"" + edge + "}");
    }

    private static String shapeQueryJson(String query, String key) {
        return (",\"q\":\"" + query + "\",\"k\":\"" + key + "\"");
    }

    private static String verifyLightJson(String s) {
        return (",\"w\":\"" + s + "\"");
    }

    private static String verifyJson(String blocks, String light) {
        return (",\"v\":\"" + blocks + "\"" + light);
    }

    private static String sentLogLine(long unknownCount, int cx, int cz) {
        return ("srvtest cc sent " + unknownCount + " at " + cx + " " + cz);
    }

    private static String threadCpuLogLine(String s) {
        return ("srvtest threadcpu " + s);
    }

    private static String statLogLine(long useCount, long realCount, long unknownCount, String seedStat) {
        return ("srvtest cc stat use " + useCount + " differ " + realCount + " unknown " + unknownCount + " " + seedStat);
    }

    /** End-of-session totals logged in a testing JVM. */
    private static String quitLogLine(
            long use,
            long saved,
            long differ,
            long realBytes,
            long realZ,
            long realZNoLight,
            long bundleUp,
            long bundleHint,
            long bundleFail,
            long filled,
            long fillFail,
            long haveLate,
            long haveLateAvgMs,
            long miss,
            long unknown,
            long useBytes,
            long useOres,
            long usePatch,
            long haveBytes,
            long haveEntries,
            long haveMsgs,
            long stripped,
            long stripSaved,
            long zsIn,
            long zsOut,
            long zsPackets,
            long zsBundles,
            String seedStat) {
        return ("srvtest cc quit use "
                + use
                + " saved "
                + saved
                + " differ "
                + differ
                + " realBytes "
                + realBytes
                + " realZ "
                + realZ
                + " realZNoLight "
                + realZNoLight
                + " bundleUp "
                + bundleUp
                + " bundleHint "
                + bundleHint
                + " bundleFail "
                + bundleFail
                + " filled "
                + filled
                + " fillFail "
                + fillFail
                + " haveLate "
                + haveLate
                + " haveLateAvgMs "
                + haveLateAvgMs
                + " miss "
                + miss
                + " unknown "
                + unknown
                + " useBytes "
                + useBytes
                + " useOres "
                + useOres
                + " usePatch "
                + usePatch
                + " haveBytes "
                + haveBytes
                + " haveEntries "
                + haveEntries
                + " haveMsgs "
                + haveMsgs
                + " stripped "
                + stripped
                + " stripSaved "
                + stripSaved
                + " zsIn "
                + zsIn
                + " zsOut "
                + zsOut
                + " zsPackets "
                + zsPackets
                + " zsBundles "
                + zsBundles
                + " | "
                + seedStat);
    }

    public final java.util.concurrent.atomic.AtomicLong used = new java.util.concurrent.atomic.AtomicLong(), real =
            new java.util.concurrent.atomic.AtomicLong(),
            savedBytes = new java.util.concurrent.atomic.AtomicLong(),
            misses = new java.util.concurrent.atomic.AtomicLong(),
            realBytes = new java.util.concurrent.atomic.AtomicLong(),
            unknown = new java.util.concurrent.atomic.AtomicLong();

    /**
     * Sampled deflated size of real chunks, with and without light, and how often and how late a
     * client reported a chunk sent to it as real.
     */
    public final java.util.concurrent.atomic.AtomicLong realZ = new java.util.concurrent.atomic.AtomicLong(),
            realZNoLight = new java.util.concurrent.atomic.AtomicLong(),
            haveLate = new java.util.concurrent.atomic.AtomicLong(),
            haveLateMs = new java.util.concurrent.atomic.AtomicLong();

    private final java.util.concurrent.atomic.AtomicLong realSample =
            new java.util.concurrent.atomic.AtomicLong();
    /**
     * Time a real chunk was sent with no client hash, keyed by chunk coordinates alone. haveEntry
     * removes it to measure how late the report came.
     */
    private final Map<Long, Long> sentReal = new ConcurrentHashMap<>();

    /** What a player reported holding in one dimension, keyed by chunk. */
    @NestHost(ChunkCache.class)
    static final class Seen {
        final String dim;
        final Map<Long, Long> hashes;

        /** Section data reported per chunk. */
        final Map<Long, int[]> sections;

        /** Chunks whose section data came in the short (byte) form. */
        final Set<Long> shortSec;

        Seen(String d) {
            dim = d;
            hashes = new ConcurrentHashMap<>();
            sections = new ConcurrentHashMap<>();
            shortSec = ConcurrentHashMap.newKeySet();
        }
    }
}
