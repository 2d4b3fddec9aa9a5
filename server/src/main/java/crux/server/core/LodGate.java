package crux.server.core;

import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;
import crux.server.lib.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The chunks where far-view clients must not draw seed terrain: those whose real blocks differed
 * much from the prediction, and those with edits. Kept per dimension in lod-gate.json.
 */
final class LodGate {
    private final Crux crux;
    private final Path file;
    /** dimension -> chunk keys (ChunkCache.keyOf) */
    private final Map<String, TreeSet<Long>> chunks = new HashMap<>();

    LodGate(Crux crux, Path file) {
        this.crux = crux;
        this.file = file;
        JsonObject o = Store.read(file);
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            try {
                TreeSet<Long> s = new TreeSet<>();
                for (long k : decode(e.getValue().getAsString())) s.add(k);
                chunks.put(e.getKey(), s);
            } catch (RuntimeException ignored) {
                // an unreadable entry is dropped
            }
        }
    }

    /** Adds the chunk when most of it differed from the prediction. */
    void record(String dim, int cx, int cz, boolean big) {
        if (big) add(dim, cx, cz);
    }

    /** A block changed at (x, z): its chunk is added. */
    void edit(String dim, int x, int z) {
        add(dim, x >> 4, z >> 4);
    }

    /** Sends the player every gated chunk of the dimension. */
    void send(CPlayer p, String dim) {
        long[] keys;
        synchronized (this) {
            TreeSet<Long> s = chunks.get(dim);
            keys = s == null ? new long[0] : s.stream().mapToLong(Long::longValue).toArray();
        }
        crux.host.apiPayload(p, message(dim, keys));
    }

    /** A new chunk goes at once to the players in that dimension; the file is saved soon. */
    private void add(String dim, int cx, int cz) {
        long k = ChunkCache.keyOf(cx, cz);
        synchronized (this) {
            if (!chunks.computeIfAbsent(dim, d -> new TreeSet<>()).add(k)) return;
        }
        crux.saveSoon(file, this::json);
        byte[] m = message(dim, new long[] {k});
        for (UUID id : crux.seed.playersIn(dim)) {
            CPlayer p = crux.host.player(id);
            if (p != null) crux.host.apiPayload(p, m);
        }
    }

    private synchronized JsonObject json() {
        JsonObject o = new JsonObject();
        chunks.forEach((d, s) -> o.add(d, new JsonPrimitive(encode(s.stream().mapToLong(Long::longValue).toArray()))));
        return o;
    }

    private static byte[] message(String dim, long[] keys) {
        return ("{\"t\":\"lod\",\"d\":" + SeedTerrain.quote(dim) + ",\"k\":\"" + encode(keys) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Base64 of the ascending keys as zigzag varint deltas, the first from 0. */
    static String encode(long[] sorted) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(sorted.length * 3);
        long prev = 0;
        for (long k : sorted) {
            long d = k - prev, z = d << 1 ^ d >> 63;
            prev = k;
            for (; (z & ~0x7FL) != 0; z >>>= 7) o.write((int) (z & 0x7F | 0x80));
            o.write((int) z);
        }
        return Base64.getEncoder().encodeToString(o.toByteArray());
    }

    /** The keys {@link #encode} wrote. */
    static long[] decode(String s) {
        byte[] b = Base64.getDecoder().decode(s);
        long[] out = new long[b.length];
        int n = 0;
        long prev = 0;
        for (int i = 0; i < b.length; ) {
            long z = 0;
            for (int sh = 0; ; sh += 7) {
                if (sh > 63) throw new IllegalArgumentException("varint too long");
                int v = b[i++];
                z |= (long) (v & 0x7F) << sh;
                if ((v & 0x80) == 0) break;
            }
            prev += z >>> 1 ^ -(z & 1);
            out[n++] = prev;
        }
        return java.util.Arrays.copyOf(out, n);
    }
}
