package crux.server.core;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Chunk packet bodies (the bytes after the packet id) read by the layout ids ChunkCacheNet.layout()
 * names. The layouts with bit 1 set and none of 0x780 share the 1.18+ chunk data format: int x, int z,
 * heightmaps, varint size and the section data, block entities, light. Their flag bits: 0x10 named NBT
 * roots (before 1.20.2), 0x20 a trust-edges byte before the light (1.18 to 1.19), 8 heightmaps as a
 * counted array and 4 long arrays without a length prefix (1.21.5+). The older layouts, bit 1 and one of
 * 0x780, have a mask of up to 16 sections: 1025 (1.7: the body as ChunkCacheNet.canon17 gives it, with
 * the data inflated; byte, metadata, light and add arrays), 513 (1.8: shorts id << 4 | meta, then the
 * light arrays), 257 (1.9 to 1.12: palettes with entries spanning longs, light in each section, biomes
 * after them) and 129 (1.16.x: heightmaps, biomes, palettes with unspanned longs, no light). For them
 * every section index 0 to 15 is visited, an absent one as all air (id 0); whether sky light is sent, or
 * any light after stripLight, is told by the lengths, and a 1.16 body by the variant that parses to its end.
 */
public final class ChunkHash {
    private ChunkHash() {}

    /** The id an enclosed cell takes in {@link #enclose}. */
    public static final int ENCLOSED = -1;

    /** Receives the decoded sections, bottom first. */
    @FunctionalInterface
    public interface Sections {
        /** One section: its index from the world's lowest section and 4096 raw state ids, y << 8 | z << 4 | x. */
        void section(int index, int[] ids);

        /** An array for the next section's ids; all 4096 cells are overwritten. */
        default int[] buffer() { return new int[4096]; }
    }

    /** The light part of a body: sky (kind 0) and block (kind 1) light of sections + 2 light sections. */
    public static final class Light {
        /** absolute offset in the body where the light masks start (older layouts: the first light array) */
        public final int start;
        /** block sections of the chunk; light section i lies at block section i - 1 */
        public final int sections;
        private final byte[] b;
        private final int[][] at;
        private final BitSet[] empty;

        private Light(int start, int sections, byte[] b, int[][] at, BitSet[] empty) {
            this.start = start; this.sections = sections; this.b = b; this.at = at; this.empty = empty;
        }

        /** A 32-bit hash per light section over both kinds' states and data. */
        public int[] hashes() {
            int[] h = new int[sections + 2];
            for (int i = 0; i < h.length; i++) {
                int v = 0x811C9DC5;
                for (int k = 0; k < 2; k++) {
                    v = (v ^ state(k, i)) * 0x01000193;
                    int p = at[k][i];
                    if (p < 0) continue;
                    for (int j = p; j < p + 2048; j += 4)
                        v = (v ^ ((b[j] & 0xFF) | (b[j + 1] & 0xFF) << 8 | (b[j + 2] & 0xFF) << 16 | b[j + 3] << 24)) * 0x01000193;
                }
                h[i] = fmix32(v);
            }
            return h;
        }

        /** 1 when the section has data, 2 when it is marked empty, 0 otherwise. */
        public int state(int kind, int i) {
            if (i < 0 || i >= at[kind].length) return 0;
            return at[kind][i] >= 0 ? 1 : empty[kind].get(i) ? 2 : 0;
        }

        /** The section's 2048 bytes of nibbles, or null without data. */
        public byte[] data(int kind, int i) {
            int p = state(kind, i) == 1 ? at[kind][i] : -1;
            return p < 0 ? null : Arrays.copyOfRange(b, p, p + 2048);
        }
    }

    /** The chunk hash over the sections' state ids. */
    public static long of(byte[] b, int off, int len, int layout) {
        return of(b, off, len, layout, null, null, null);
    }

    /** The chunk hash with ids folded through cls; each section's raw ids go to sink (may be null). */
    public static long of(byte[] b, int off, int len, int layout, int[] cls, Sections sink) {
        return of(b, off, len, layout, cls, sink, null);
    }

    /**
     * The chunk hash after edits, pairs (section << 12 | index, id), are written into the sections:
     * per section in order, a 64-bit FNV-1a over the (folded) ids seeded by the section index, each mixed
     * into the chunk hash; the same ids in the same sections always give the same hash, whatever the
     * palettes. Throws IllegalArgumentException or ArrayIndexOutOfBoundsException on a body the layout
     * cannot parse.
     */
    public static long of(byte[] b, int off, int len, int layout, int[] cls, Sections sink, int[] edits) {
        Frame f = frame(b, off, len, layout);
        boolean prefix = (layout & 4) == 0, old = f.blocks != null;
        In in = new In(b, f.sections, f.sectionsEnd);
        long h = 0x9E3779B97F4A7C15L;
        int n = 0;
        int[] scratch = null;
        for (; old ? n < 16 : in.pos < in.end; n++) {
            if (!old) in.skip(2);
            int[] ids = sink != null ? sink.buffer() : scratch != null ? scratch : (scratch = new int[4096]);
            if (old) section(b, f, layout, n, ids);
            else {
                blocks(in, prefix, false, ids);
                biomes(in, prefix);
            }
            if (edits != null)
                for (int q = 0; q + 1 < edits.length; q += 2) if (edits[q] >>> 12 == n) ids[edits[q] & 0xFFF] = edits[q + 1];
            long s = 0xCBF29CE484222325L ^ n * 0xC2B2AE3D27D4EB4FL;
            if (cls == null) for (int id : ids) s = (s ^ (id & 0xFFFFFFFFL)) * 0x100000001B3L;
            else for (int id : ids) s = (s ^ ((id >= 0 && id < cls.length ? cls[id] : id) & 0xFFFFFFFFL)) * 0x100000001B3L;
            h = Long.rotateLeft(h ^ fmix64(s), 29) * 0x9E3779B97F4A7C15L;
            if (sink != null) sink.section(n, ids);
        }
        return fmix64(h ^ n);
    }

    /** 32-bit hash of one section's 4096 ids, folded through cls where an id has a class. */
    public static int sectionHash(int[] ids, int[] cls) {
        int h = 0x811C9DC5;
        for (int id : ids) h = (h ^ (cls != null && id >= 0 && id < cls.length ? cls[id] : id)) * 0x01000193;
        return fmix32(h);
    }

    /**
     * The enclosed view of a column indexed like byY: every cell whose six neighbours are all cover
     * becomes {@link #ENCLOSED}. Below the world counts as cover; above the top, absent sections and
     * the chunk's sides (unknown here) count as open. Sections without such cells are kept as they are.
     */
    public static int[][] enclose(int[][] byY, BitSet cover) {
        int[][] out = byY.clone();
        for (int sy = 0; sy < byY.length; sy++) {
            int[] s = byY[sy];
            if (s == null) continue;
            int[] up = sy + 1 < byY.length ? byY[sy + 1] : null, down = sy > 0 ? byY[sy - 1] : null;
            int[] n = null;
            for (int i = 0; i < 4096; i++) {
                int x = i & 15, z = (i >> 4) & 15, y = i >> 8;
                if (x == 0 || x == 15 || z == 0 || z == 15) continue;
                if (!cov(cover, s[i - 1]) || !cov(cover, s[i + 1]) || !cov(cover, s[i - 16]) || !cov(cover, s[i + 16])) continue;
                if (y < 15 ? !cov(cover, s[i + 256]) : up == null || !cov(cover, up[i & 0xFF])) continue;
                if (y > 0 ? !cov(cover, s[i - 256]) : sy > 0 && (down == null || !cov(cover, down[i | 0xF00]))) continue;
                if (n == null) n = s.clone();
                n[i] = ENCLOSED;
            }
            if (n != null) out[sy] = n;
        }
        return out;
    }

    private static boolean cov(BitSet cover, int id) {
        return id >= 0 && cover.get(id);
    }

    /** The light part, or null when the body has none the layout can read (1.16 sends light apart). Never throws. */
    public static Light light(byte[] b, int off, int len, int layout) {
        try {
            Frame f = frame(b, off, len, layout);
            if (f.blocks != null) return layout == 129 ? null : new Light(f.light, 16, b, f.lt, new BitSet[] {new BitSet(), new BitSet()});
            int secs = 0;
            boolean prefix = (layout & 4) == 0;
            for (In s = new In(b, f.sections, f.sectionsEnd); s.pos < s.end; secs++) {
                s.skip(2);
                blocks(s, prefix, false, null);
                biomes(s, prefix);
            }
            In in = new In(b, f.light, f.end);
            BitSet[] m = new BitSet[4];
            for (int k = 0; k < 4; k++) {
                long[] l = new long[count(in)];
                for (int i = 0; i < l.length; i++) l[i] = in.i64();
                m[k] = BitSet.valueOf(l);
            }
            int n = secs + 2;
            int[][] at = new int[2][n];
            for (int k = 0; k < 2; k++) {
                Arrays.fill(at[k], -1);
                if (count(in) != m[k].cardinality() || m[k].length() > n || m[k + 2].length() > n) return null;
                for (int i = m[k].nextSetBit(0); i >= 0; i = m[k].nextSetBit(i + 1)) {
                    if (in.vi() != 2048) return null;
                    at[k][i] = in.pos;
                    in.skip(2048);
                }
            }
            return new Light(f.light, secs, b, at, new BitSet[] {m[2], m[3]});
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * {from, to}: absolute offsets of the block entities (their count included), or null; 1.7 and 1.8
     * send none in the chunk packet: an empty range at the end.
     */
    public static int[] blockEntityRange(byte[] b, int off, int len, int layout) {
        try {
            Frame f = frame(b, off, len, layout);
            return new int[] {f.entities, f.entitiesEnd};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The body with empty heightmaps (an empty compound, or an empty array on 1.21.5+), or null; before
     * 1.14 there are none, so the body as it is.
     */
    public static byte[] stripHeights(byte[] b, int off, int len, int layout) {
        try {
            Frame f = frame(b, off, len, layout);
            // 0x700: 1.7, 1.8 and 1.9-1.12 (an empty span at the start); 1.16 (0x80) names its roots
            byte[] none = (layout & 0x700) != 0 ? new byte[0] : (layout & 8) != 0 ? new byte[] {0}
                    : (layout & 0x90) != 0 ? new byte[] {10, 0, 0, 0} : new byte[] {10, 0};
            return splice(b, off, f.heights, f.heightsEnd, none, off + len);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The body with its light replaced by four empty masks and no arrays, or null. The older layouts drop
     * their light arrays and mend the data size; 1.16 has no light in the body: null.
     */
    public static byte[] stripLight(byte[] b, int off, int len, int layout) {
        try {
            Frame f = frame(b, off, len, layout);
            if (f.blocks == null) return splice(b, off, f.light, f.end, new byte[6], off + len);
            if (layout == 129) return null;
            ByteArrayOutputStream o = new ByteArrayOutputStream(len);
            int at = f.sections;
            for (int p : IntStream.concat(IntStream.of(f.lt[0]), IntStream.of(f.lt[1])).filter(p -> p >= 0).sorted().toArray()) {
                o.write(b, at, p - at);
                at = p + 2048;
            }
            o.write(b, at, f.sectionsEnd - at);
            return resized(b, off, len, f, layout, o);
        } catch (RuntimeException | java.io.IOException e) {
            return null;
        }
    }

    /**
     * The body with the block states of section i replaced by out[i] wherever that is not null, each
     * encoded with a fresh palette (1.7 and 1.8: in their arrays); the biomes and everything else stay.
     * Null when it cannot, as for blocks in a section an older layout's mask leaves out.
     */
    public static byte[] rewriteBlocks(byte[] b, int off, int len, int layout, int[][] out) {
        try {
            Frame f = frame(b, off, len, layout);
            if (f.blocks != null) return rewriteOld(b, off, len, layout, f, out);
            boolean prefix = (layout & 4) == 0;
            // per section: start, block states start, biomes start, end and the new block count
            int[][] at = new int[8][];
            int n = 0, direct = 0;
            int[] old = new int[4096];
            for (In in = new In(b, f.sections, f.sectionsEnd); in.pos < in.end; n++) {
                if (n == at.length) at = Arrays.copyOf(at, n * 2);
                int[] s = at[n] = new int[5];
                s[0] = in.pos;
                int count = in.u16();
                s[1] = in.pos;
                int[] ids = n < out.length ? out[n] : null;
                direct = Math.max(direct, blocks(in, prefix, false, ids == null ? null : old));
                s[2] = in.pos;
                biomes(in, prefix);
                s[3] = in.pos;
                if (ids == null) continue;
                if (ids.length != 4096) return null;
                for (int i = 0; i < 4096; i++) {
                    if (ids[i] < 0) return null;
                    if (old[i] == 0 && ids[i] != 0) count++;
                    else if (old[i] != 0 && ids[i] == 0) count--;
                }
                s[4] = Math.max(0, Math.min(4096, count));
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream(f.sectionsEnd - f.sections + 64);
            for (int i = 0; i < n; i++) {
                int[] s = at[i];
                int[] ids = i < out.length ? out[i] : null;
                if (ids == null) { o.write(b, s[0], s[3] - s[0]); continue; }
                o.write(s[4] >> 8);
                o.write(s[4]);
                encode(o, ids, layout, direct);
                o.write(b, s[2], s[3] - s[2]);
            }
            return resized(b, off, len, f, layout, o);
        } catch (RuntimeException | java.io.IOException e) {
            return null;
        }
    }

    /** rewriteBlocks for the older layouts: 1.7 and 1.8 in place, the others section by section. */
    private static byte[] rewriteOld(byte[] b, int off, int len, int layout, Frame f, int[][] out) throws java.io.IOException {
        boolean pal = (layout & 0x180) != 0;
        byte[] r = Arrays.copyOfRange(b, off, off + len);
        ByteArrayOutputStream o = new ByteArrayOutputStream(len + 64);
        int[] old = new int[4096];
        int at = f.sections;
        for (int i = 0; i < Math.min(16, out.length); i++) {
            int[] ids = out[i];
            if (ids == null) continue;
            if (ids.length != 4096) return null;
            int p = f.blocks[i];
            // 1.7 takes 16 bits with an add array, else 12; 1.8 16
            for (int id : ids) if (id < 0 || p < 0 && id != 0 || !pal && id >>> (layout == 1025 && f.add[i] < 0 ? 12 : 16) != 0) return null;
            if (p < 0) continue;
            if (pal) {
                o.write(b, at, p - at);
                if (layout == 129) {
                    section(b, f, layout, i, old);
                    int count = (b[p] & 0xFF) << 8 | b[p + 1] & 0xFF;
                    for (int q = 0; q < 4096; q++) count += (ids[q] != 0 ? 1 : 0) - (old[q] != 0 ? 1 : 0);
                    count = Math.max(0, Math.min(4096, count));
                    o.write(count >> 8);
                    o.write(count);
                }
                encode(o, ids, layout, f.direct);
                at = f.blocksEnd[i];
                continue;
            }
            for (int q = 0, id; q < 4096; q++) {
                id = ids[q];
                if (layout == 513) {
                    r[p - off + 2 * q] = (byte) id;
                    r[p - off + 2 * q + 1] = (byte) (id >> 8);
                    continue;
                }
                r[p - off + q] = (byte) (id >> 4);
                nib(r, f.meta[i] - off, q, id);
                if (f.add[i] >= 0) nib(r, f.add[i] - off, q, id >> 12);
            }
        }
        if (!pal) return r;
        o.write(b, at, f.sectionsEnd - at);
        return resized(b, off, len, f, layout, o);
    }

    /** b[off, f.size), the size of data (1.7: an int), data and b[f.sectionsEnd, off + len). */
    private static byte[] resized(byte[] b, int off, int len, Frame f, int layout, ByteArrayOutputStream data) throws java.io.IOException {
        ByteArrayOutputStream r = new ByteArrayOutputStream(len + 64);
        r.write(b, off, f.size - off);
        if (layout == 1025) for (int k = 24; k >= 0; k -= 8) r.write(data.size() >>> k);
        else vi(r, data.size());
        data.writeTo(r);
        r.write(b, f.sectionsEnd, off + len - f.sectionsEnd);
        return r.toByteArray();
    }

    /**
     * Block states as a paletted container: single value, indirect (4 to 8 bits) or direct. The older
     * layouts have no single value; 1.9-1.12 write an empty palette for the direct one and span longs.
     */
    private static void encode(ByteArrayOutputStream o, int[] ids, int layout, int direct) {
        boolean prefix = (layout & 4) == 0, old = (layout & 0x780) != 0, span = layout == 257;
        Map<Integer, Integer> index = new HashMap<>();
        int[] pal = new int[257];
        int max = 0;
        for (int id : ids) {
            max = Math.max(max, id);
            if (index.size() <= 256 && index.putIfAbsent(id, index.size()) == null) pal[index.size() - 1] = id;
        }
        int size = index.size();
        if (size == 1 && !old) {
            o.write(0);
            vi(o, ids[0]);
            if (prefix) vi(o, 0);
            return;
        }
        int bits;
        int[] v;
        if (size <= 256) {
            bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(size - 1));
            o.write(bits);
            vi(o, size);
            for (int i = 0; i < size; i++) vi(o, pal[i]);
            v = new int[4096];
            for (int i = 0; i < 4096; i++) v[i] = index.get(ids[i]);
        } else {
            bits = Math.max(direct != 0 ? direct : span ? 13 : 15, 32 - Integer.numberOfLeadingZeros(max));
            o.write(bits);
            if (span) vi(o, 0);
            v = ids;
        }
        int per = 64 / bits;
        long[] longs = new long[span ? bits * 64 : (4096 + per - 1) / per];
        for (int i = 0; i < 4096; i++) {
            long x = v[i] & ((1L << bits) - 1);
            int at = i * bits;
            if (!span) longs[i / per] |= x << (i % per * bits);
            else {
                longs[at >> 6] |= x << at;
                if ((at & 63) + bits > 64) longs[(at >> 6) + 1] |= x >>> (64 - (at & 63));
            }
        }
        if (prefix) vi(o, longs.length);
        for (long l : longs) for (int k = 56; k >= 0; k -= 8) o.write((int) (l >>> k));
    }

    /** Where the parts of a body lie, as absolute offsets. */
    private static final class Frame {
        int heights, heightsEnd, size, sections, sectionsEnd, entities, entitiesEnd, light, end;
        /**
         * Older layouts only (else null), per section index, -1 where absent: the start of its blocks (1.16:
         * of its block count) and their end, 1.7's metadata and add arrays; light arrays per kind (sky,
         * block) indexed like Light's; the bits of a direct palette.
         */
        int[] blocks, blocksEnd, meta, add;
        int[][] lt;
        int direct;
    }

    private static Frame frame(byte[] b, int off, int len, int layout) {
        if ((layout & 1) == 0) throw new IllegalArgumentException("unknown layout " + layout);
        if (off < 0 || len < 0 || len > b.length - off) throw new IllegalArgumentException("bad range");
        if ((layout & 0x780) != 0) return old(b, off, len, layout);
        boolean named = (layout & 0x10) != 0;
        In in = new In(b, off, off + len);
        Frame f = new Frame();
        in.skip(8);
        f.heights = in.pos;
        if ((layout & 8) != 0) for (int n = count(in); n > 0; n--) { in.vi(); in.skip(8L * in.vi()); }
        else nbt(in, named);
        f.heightsEnd = f.size = in.pos;
        int size = in.vi();
        f.sections = in.pos;
        in.skip(size);
        f.sectionsEnd = f.entities = in.pos;
        for (int n = count(in); n > 0; n--) {
            in.skip(3);
            in.vi();
            nbt(in, named);
        }
        f.entitiesEnd = in.pos;
        if ((layout & 0x20) != 0) in.skip(1);
        f.light = in.pos;
        f.end = in.end;
        return f;
    }

    /** An older layout's frame: 1.7 and 1.8 by their array sizes, the others by {@link #paletted}. */
    private static Frame old(byte[] b, int off, int len, int layout) {
        if ((layout & 0x180) != 0)
            for (int v = layout == 257 ? 2 : 1; ; v--) {
                try {
                    return paletted(b, off, len, layout, v);
                } catch (IllegalArgumentException e) {
                    if (v == 0) throw e;
                }
            }
        if (layout != 1025 && layout != 513) throw new IllegalArgumentException("unknown layout " + layout);
        Frame f = blank(off, len);
        In in = new In(b, off, off + len);
        in.skip(8);
        int bio = in.u8() != 0 ? 256 : 0, mask = in.u16(), add = layout == 1025 ? in.u16() & mask : 0;
        f.size = in.pos;
        int size = layout == 1025 ? in.i32() : in.vi();
        f.sections = in.pos;
        in.skip(size);
        if (in.pos != in.end) throw new IllegalArgumentException("body length");
        f.sectionsEnd = f.entities = f.entitiesEnd = in.pos;
        // blocks (1.7: and metadata), light arrays of kinds present (block, then sky), add arrays, biomes
        int n = Integer.bitCount(mask), blk = layout == 1025 ? 6144 : 8192;
        int rest = size - bio - Integer.bitCount(add) * 2048 - n * blk, kinds = n == 0 ? 0 : rest / (2048 * n);
        if (rest < 0 || kinds > 2 || kinds * 2048 * n != rest) throw new IllegalArgumentException("data size " + size);
        for (int i = 0, d = f.sections; i < 16; i++) {
            int k = Integer.bitCount(mask & ((1 << i) - 1));
            if ((mask >> i & 1) == 0) continue;
            f.blocks[i] = d + (layout == 1025 ? 4096 : 8192) * k;
            f.meta[i] = d + 4096 * n + 2048 * k;
            for (int j = 0; j < kinds; j++) f.lt[1 - j][i + 1] = d + (blk + 2048 * j) * n + 2048 * k;
            if ((add >> i & 1) != 0) f.add[i] = d + (blk + 2048 * kinds) * n + 2048 * Integer.bitCount(add & ((1 << i) - 1));
        }
        return lightStart(f);
    }

    /**
     * 1.9-1.12 (v light arrays per section: 2 with sky, 1 without, 0 stripped) or 1.16 (v = 1: 1.16.2+,
     * a varint count of biomes; v = 0: 1.16.0 and 1.16.1, with the ignore-old-data flag and 1024 int
     * biomes). The data and the body must end where their parts do.
     */
    private static Frame paletted(byte[] b, int off, int len, int layout, int v) {
        boolean v16 = layout == 129;
        Frame f = blank(off, len);
        In in = new In(b, off, off + len);
        in.skip(8);
        boolean full = in.u8() != 0;
        if (v16 && v == 0) in.skip(1);
        int mask = in.vi();
        if (mask >>> 16 != 0) throw new IllegalArgumentException("mask " + mask);
        if (v16) {
            f.heights = in.pos;
            nbt(in, true);
            f.heightsEnd = in.pos;
            if (full && v == 0) in.skip(4096);
            else if (full) for (int n = count(in); n > 0; n--) in.vi();
        }
        f.size = in.pos;
        int size = in.vi();
        f.sections = in.pos;
        in.skip(size);
        f.sectionsEnd = f.entities = in.pos;
        for (int n = count(in); n > 0; n--) nbt(in, true);
        f.entitiesEnd = in.pos;
        In s = new In(b, f.sections, f.sectionsEnd - (full && !v16 ? 256 : 0));
        for (int i = 0; i < 16; i++) {
            if ((mask >> i & 1) == 0) continue;
            f.blocks[i] = s.pos;
            if (v16) s.skip(2);
            f.direct = Math.max(f.direct, blocks(s, true, !v16, null));
            f.blocksEnd[i] = s.pos;
            for (int k = 1; !v16 && k >= 2 - v; k--) {
                f.lt[k][i + 1] = s.pos;
                s.skip(2048);
            }
        }
        if (s.pos != s.end || in.pos != in.end) throw new IllegalArgumentException("data size " + size);
        return lightStart(f);
    }

    private static Frame blank(int off, int len) {
        Frame f = new Frame();
        f.heights = f.heightsEnd = off;
        f.end = off + len;
        f.lt = new int[][] {new int[18], new int[18]};
        for (int[] a : new int[][] {f.blocks = new int[16], f.blocksEnd = new int[16], f.meta = new int[16], f.add = new int[16], f.lt[0], f.lt[1]})
            Arrays.fill(a, -1);
        return f;
    }

    /** Sets f.light to the first light array, or the end of the data without any. */
    private static Frame lightStart(Frame f) {
        f.light = f.sectionsEnd;
        for (int[] k : f.lt) for (int p : k) if (p >= 0) f.light = Math.min(f.light, p);
        return f;
    }

    /** Section n of an older layout into ids: all air where the mask leaves it out. */
    private static void section(byte[] b, Frame f, int layout, int n, int[] ids) {
        int p = f.blocks[n], m = f.meta[n], a = f.add[n];
        if (p < 0) Arrays.fill(ids, 0, 4096, 0);
        else if (layout == 1025) for (int i = 0; i < 4096; i++) ids[i] = ((a < 0 ? 0 : nib(b, a, i)) << 8 | b[p + i] & 0xFF) << 4 | nib(b, m, i);
        else if (layout == 513) for (int i = 0; i < 4096; i++) ids[i] = b[p + 2 * i] & 0xFF | (b[p + 2 * i + 1] & 0xFF) << 8;
        else blocks(new In(b, layout == 129 ? p + 2 : p, f.blocksEnd[n]), true, layout == 257, ids);
    }

    /** Nibble i of the array at p: even ones in the low bits. */
    private static int nib(byte[] b, int p, int i) {
        return b[p + (i >> 1)] >> ((i & 1) << 2) & 15;
    }

    private static void nib(byte[] b, int p, int i, int v) {
        int s = (i & 1) << 2;
        b[p + (i >> 1)] = (byte) (b[p + (i >> 1)] & ~(15 << s) | (v & 15) << s);
    }

    /**
     * Reads one block-state container into ids (null skips it); the bits of a direct palette, else 0.
     * span: 1.9-1.12, no single value, a palette length before the direct palette, entries across longs.
     */
    private static int blocks(In in, boolean prefix, boolean span, int[] ids) {
        int bpe = in.u8();
        if (bpe == 0 && !span) {
            int v = in.vi();
            if (prefix) in.skip(8L * in.vi());
            if (ids != null) Arrays.fill(ids, 0, 4096, v);
            return 0;
        }
        if (bpe > 31) throw new IllegalArgumentException("bits " + bpe);
        int[] pal = null;
        int bits = bpe;
        if (bpe <= 8) {
            bits = Math.max(4, bpe);
            int n = in.vi();
            if (n <= 0 || n > 4096) throw new IllegalArgumentException("palette " + n);
            pal = new int[n];
            for (int i = 0; i < n; i++) pal[i] = in.vi();
        } else if (span) in.vi();
        int per = 64 / bits, need = span ? bits * 64 : (4096 + per - 1) / per;
        int n = prefix ? in.vi() : need;
        if (n < need) throw new IllegalArgumentException("data " + n);
        int at = in.pos;
        in.skip(8L * n);
        if (ids == null) return pal == null ? bits : 0;
        long mask = (1L << bits) - 1;
        byte[] b = in.b;
        for (int i = 0; span && i < 4096; i++) {
            int bit = i * bits, sh = bit & 63, w = at + (bit >> 6 << 3);
            long l = word(b, w) >>> sh;
            if (sh + bits > 64) l |= word(b, w + 8) << (64 - sh);
            int v = (int) (l & mask);
            if (pal != null && v >= pal.length) throw new IllegalArgumentException("palette index " + v);
            ids[i] = pal == null ? v : pal[v];
        }
        for (int i = span ? 4096 : 0, w = at; i < 4096; w += 8) {
            long l = word(b, w);
            for (int k = 0; k < per && i < 4096; k++, i++, l >>>= bits) {
                int v = (int) (l & mask);
                if (pal == null) ids[i] = v;
                else if (v < pal.length) ids[i] = pal[v];
                else throw new IllegalArgumentException("palette index " + v);
            }
        }
        return pal == null ? bits : 0;
    }

    private static long word(byte[] b, int w) {
        long l = 0;
        for (int k = 0; k < 8; k++) l = l << 8 | (b[w + k] & 0xFF);
        return l;
    }

    /** Skips one biome container: single value, indirect (1 to 3 bits) or direct. */
    private static void biomes(In in, boolean prefix) {
        int bpe = in.u8();
        if (bpe == 0) {
            in.vi();
            if (prefix) in.skip(8L * in.vi());
            return;
        }
        if (bpe > 31) throw new IllegalArgumentException("bits " + bpe);
        if (bpe <= 3) for (int n = count(in); n > 0; n--) in.vi();
        int per = 64 / bpe;
        in.skip(8L * (prefix ? in.vi() : (64 + per - 1) / per));
    }

    /** Skips one network NBT value: type byte, name when named, payload; type 0 alone is no value. */
    private static void nbt(In in, boolean named) {
        int t = in.u8();
        if (t == 0) return;
        if (named) in.skip(in.u16());
        payload(in, t, 0);
    }

    private static void payload(In in, int t, int depth) {
        if (depth > 512) throw new IllegalArgumentException("NBT too deep");
        switch (t) {
            case 1 -> in.skip(1);
            case 2 -> in.skip(2);
            case 3, 5 -> in.skip(4);
            case 4, 6 -> in.skip(8);
            case 7 -> in.skip(in.i32());
            case 8 -> in.skip(in.u16());
            case 9 -> {
                int et = in.u8(), n = in.i32();
                if (n < 0 || n > in.end - in.pos) throw new IllegalArgumentException("NBT list " + n);
                for (int i = 0; i < n; i++) payload(in, et, depth + 1);
            }
            case 10 -> { for (int et; (et = in.u8()) != 0; ) { in.skip(in.u16()); payload(in, et, depth + 1); } }
            case 11 -> in.skip(4L * in.i32());
            case 12 -> in.skip(8L * in.i32());
            default -> throw new IllegalArgumentException("NBT tag " + t);
        }
    }

    /** A varint count that cannot exceed the bytes left. */
    private static int count(In in) {
        int n = in.vi();
        if (n < 0 || n > in.end - in.pos) throw new IllegalArgumentException("count " + n);
        return n;
    }

    /** b[off, from) + middle + b[to, end) as a new array. */
    private static byte[] splice(byte[] b, int off, int from, int to, byte[] middle, int end) {
        byte[] r = new byte[from - off + middle.length + end - to];
        System.arraycopy(b, off, r, 0, from - off);
        System.arraycopy(middle, 0, r, from - off, middle.length);
        System.arraycopy(b, to, r, from - off + middle.length, end - to);
        return r;
    }

    private static void vi(ByteArrayOutputStream o, int v) {
        for (; (v & ~0x7F) != 0; v >>>= 7) o.write(v & 0x7F | 0x80);
        o.write(v);
    }

    private static long fmix64(long k) {
        k ^= k >>> 33;
        k *= 0xFF51AFD7ED558CCDL;
        k ^= k >>> 33;
        k *= 0xC4CEB9FE1A85EC53L;
        return k ^ k >>> 33;
    }

    private static int fmix32(int h) {
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        return h ^ h >>> 16;
    }

    /** Bounds-checked big-endian reading of b[pos, end); an overrun is an IllegalArgumentException. */
    private static final class In {
        final byte[] b;
        int pos;
        final int end;

        In(byte[] b, int pos, int end) { this.b = b; this.pos = pos; this.end = end; }

        void skip(long n) {
            if (n < 0 || n > end - pos) throw new IllegalArgumentException("chunk body too short");
            pos += (int) n;
        }

        int u8() { skip(1); return b[pos - 1] & 0xFF; }

        int u16() { skip(2); return (b[pos - 2] & 0xFF) << 8 | b[pos - 1] & 0xFF; }

        int i32() { return u16() << 16 | u16(); }

        long i64() { return (long) i32() << 32 | i32() & 0xFFFFFFFFL; }

        int vi() {
            int v = 0;
            for (int i = 0; i < 5; i++) {
                int k = u8();
                v |= (k & 0x7F) << (7 * i);
                if ((k & 0x80) == 0) return v;
            }
            throw new IllegalArgumentException("varint too long");
        }
    }
}
