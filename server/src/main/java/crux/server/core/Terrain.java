package crux.server.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Far view: which chunks differ from the seed's prediction, which chunks each player holds, and
 * the real chunks sent on request to clients that draw far terrain from the seed.
 */
public final class Terrain {
    private final Crux crux;
    /** chunks uploaded, hints answered, uploads refused, chunks filled, fills that found no chunk */
    public long uploaded, hints, failed, filled, fillFail;
    /** the server version and chunk layout, as the network layer last reported them */
    volatile String mc;
    volatile int layout;
    /** dimension -> keys of the chunks that differ from the seed */
    private final Map<String, Set<Long>> differ = new ConcurrentHashMap<>();
    /** player -> the dimension and chunks the player holds */
    private final Map<UUID, Held> held = new ConcurrentHashMap<>();
    /** fill generations in flight */
    private int generating;

    private static final class Held {
        final String dim;
        final Set<Long> keys = ConcurrentHashMap.newKeySet();
        Held(String dim) { this.dim = dim; }
    }

    public Terrain(Crux crux) {
        this.crux = crux;
    }

    public void version(String mc, int layout) {
        this.mc = mc;
        this.layout = layout;
    }

    /** Far view is on and the host can load chunks to fill them in. */
    public boolean observing() {
        return SeedTerrain.farView && crux.host.fillSupported();
    }

    /** The player now holds that chunk. */
    public void observe(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, long hash) {
        Held h = held.get(player);
        if (h == null || !h.dim.equals(dim)) held.put(player, h = new Held(dim));
        h.keys.add(ChunkCache.keyOf(cx, cz));
    }

    /** Whether the chunk matches the seed; those that do not are kept per dimension. */
    void natural(String dim, int cx, int cz, boolean natural) {
        long k = ChunkCache.keyOf(cx, cz);
        if (natural) {
            Set<Long> s = differ.get(dim);
            if (s != null) s.remove(k);
        } else differ.computeIfAbsent(dim, d -> ConcurrentHashMap.newKeySet()).add(k);
    }

    /**
     * {@code tr 1 far DIM CX CZ R}: hints the differing chunks within R of (CX, CZ) that the player
     * does not hold, then sends each of them as {@code 00 03 int cx int cz body}.
     */
    void receive(CPlayer p, String[] parts) {
        if (parts.length < 7 || !"1".equals(parts[1]) || !"far".equals(parts[2]) || !observing()) return;
        String dim = parts[3];
        int cx, cz, r;
        try {
            cx = Integer.parseInt(parts[4]);
            cz = Integer.parseInt(parts[5]);
            r = Math.max(0, Math.min(64, Integer.parseInt(parts[6])));
        } catch (NumberFormatException e) {
            return;
        }
        held.keySet().removeIf(id -> crux.host.player(id) == null);
        Held h = held.get(p.id());
        Set<Long> d = differ.get(dim);
        long[] keys = d == null ? new long[0] : d.stream().mapToLong(Long::longValue).filter(k ->
                Math.abs((int) (k >> 32) - cx) <= r && Math.abs((int) k - cz) <= r
                        && (h == null || !h.dim.equals(dim) || !h.keys.contains(k))).sorted().toArray();
        crux.host.apiPayload(p, ("{\"t\":\"th\",\"d\":" + SeedTerrain.quote(dim) + ",\"k\":\"" + LodGate.encode(keys) + "\"}")
                .getBytes(StandardCharsets.UTF_8));
        hints++;
        for (long k : keys) fill(p, dim, (int) (k >> 32), (int) k, r, true);
    }

    /** Loads the chunk without generating it and sends it; a missing one is generated first when the host can. */
    private void fill(CPlayer p, String dim, int cx, int cz, int r, boolean gen) {
        crux.host.fillExists(dim, cx, cz, r).whenComplete((ok, err) -> crux.host.runSync(() -> {
            if (Boolean.TRUE.equals(ok)) {
                send(p, dim, cx, cz);
                return;
            }
            Held h = held.get(p.id());
            if (!gen || !crux.host.fillGenSupported() || h == null || !h.dim.equals(dim)) {
                fillFail++;
                return;
            }
            generating++;
            crux.genBusy = true;
            crux.host.fillLoad(p.world(), cx, cz, true);
            crux.host.later(1, () -> {
                crux.genBusy = --generating > 0;
                fill(p, dim, cx, cz, r, false);
            });
        }));
    }

    private void send(CPlayer p, String dim, int cx, int cz) {
        if (crux.host.player(p.id()) == null) return;
        byte[] body = crux.host.fillBytes(dim, cx, cz);
        if (body == null) {
            fillFail++;
            return;
        }
        ByteBuffer o = ByteBuffer.allocate(10 + body.length);
        o.put((byte) 0).put((byte) 3).putInt(cx).putInt(cz).put(body);
        if (!crux.host.apiPayload(p, o.array())) {
            failed++;
            return;
        }
        uploaded++;
        filled++;
        Held h = held.get(p.id());
        if (h != null && h.dim.equals(dim)) h.keys.add(ChunkCache.keyOf(cx, cz));
    }
}
