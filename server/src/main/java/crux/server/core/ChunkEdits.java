package crux.server.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The original state id of each block changed since its chunk was generated, per environment id
 * and chunk, so a changed chunk can still be matched against the seed's prediction.
 */
public final class ChunkEdits {
    private ChunkEdits() {}

    /** (dimId, cx, cz) key -> (section << 12 | index) -> first recorded id */
    private static final Map<Key, Map<Integer, Integer>> EDITS = new ConcurrentHashMap<>();
    private static final AtomicLong BLOCKS = new AtomicLong();

    private record Key(int dim, int cx, int cz) {}

    /** Records the id a block had before a change; only the first id recorded for a cell is kept. */
    public static void record(int dimId, int x, int y, int z, int minY, int id) {
        if (id < 0 || y < minY) return;
        int sec = (y - minY) >> 4, index = ((y - minY) & 15) << 8 | (z & 15) << 4 | (x & 15);
        Map<Integer, Integer> m = EDITS.computeIfAbsent(new Key(dimId, x >> 4, z >> 4), k -> new HashMap<>());
        synchronized (m) {
            if (m.putIfAbsent(sec << 12 | index, id) == null) BLOCKS.incrementAndGet();
        }
    }

    /** The chunk's edits as (section << 12 | index, id) pairs in cell order, or null when it has none. */
    public static int[] get(int dimId, int cx, int cz) {
        Map<Integer, Integer> m = EDITS.get(new Key(dimId, cx, cz));
        if (m == null) return null;
        synchronized (m) {
            if (m.isEmpty()) return null;
            int[] keys = new int[m.size()], out = new int[keys.length * 2];
            int i = 0;
            for (int k : m.keySet()) keys[i++] = k;
            Arrays.sort(keys);
            for (i = 0; i < keys.length; i++) { out[2 * i] = keys[i]; out[2 * i + 1] = m.get(keys[i]); }
            return out;
        }
    }

    /** " edits C/B": chunks and blocks recorded. */
    public static String stat() {
        return " edits " + EDITS.size() + "/" + BLOCKS.get();
    }
}
