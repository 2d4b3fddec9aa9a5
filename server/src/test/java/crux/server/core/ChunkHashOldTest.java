package crux.server.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The older layouts (1.7, 1.8, 1.9-1.12, 1.16), their bodies built here per each version's protocol. */
class ChunkHashOldTest {
    /**
     * section 0: stone (1 << 4) with dirt (3 << 4); section 2: 20 ids from air to 4579 (block 286, an add
     * nibble); R: 300 ids, past any section palette
     */
    static final int[] S0 = new int[4096], S2 = new int[4096], R = new int[4096];

    static {
        for (int i = 0; i < 4096; i++) {
            S0[i] = i % 7 == 0 ? 3 << 4 : 1 << 4;
            S2[i] = i % 20 * 241;
            R[i] = i % 300 * 13;
        }
    }

    /** 16 sections: a at 0, c at 2, air elsewhere (the bodies' mask is 0b101) */
    static int[][] column(int[] a, int[] c) {
        int[][] s = new int[16][];
        for (int i = 0; i < 16; i++) s[i] = i == 0 ? a : i == 2 ? c : new int[4096];
        return s;
    }

    /** The layout-1 hash of the same sections: the hash doesn't depend on the format. */
    static long ref(int[][] secs) throws IOException {
        byte[] m = ChunkHashTest.body(secs);
        return ChunkHash.of(m, 0, m.length, 1);
    }

    /** The sections of of's sink, which must come as 0, 1, 2 ... */
    static List<int[]> secs(byte[] b, int layout) {
        List<int[]> got = new ArrayList<>();
        ChunkHash.of(b, 0, b.length, layout, null, (i, ids) -> { assertEquals(got.size(), i); got.add(ids.clone()); });
        assertEquals(16, got.size());
        return got;
    }

    static byte[] fill(int v) {
        byte[] a = new byte[2048];
        Arrays.fill(a, (byte) v);
        return a;
    }

    /** A nibble array of (id >> shift) & 15, even indexes in the low bits. */
    static byte[] nibs(int[] ids, int shift) {
        byte[] a = new byte[2048];
        for (int i = 0; i < 4096; i++) a[i >> 1] |= (ids[i] >> shift & 15) << (i & 1) * 4;
        return a;
    }

    /** Every body's start: chunk x 3, z -2, the full-chunk flag. */
    static DataOutputStream head(ByteArrayOutputStream o) throws IOException {
        DataOutputStream h = new DataOutputStream(o);
        h.writeInt(3);
        h.writeInt(-2);
        h.write(1);
        return h;
    }

    /** 1.7 as canon17 gives it: x, z, full, mask, add mask, inflated length, then the inflated data. */
    static byte[] body17(boolean sky) throws IOException {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        for (int[] s : new int[][] {S0, S2}) for (int id : s) d.write(id >> 4);
        d.write(nibs(S0, 0));
        d.write(nibs(S2, 0));
        d.write(fill(0x30));
        d.write(fill(0x32));
        if (sky) { d.write(fill(0xF0)); d.write(fill(0xF2)); }
        d.write(nibs(S2, 12)); // add array of section 2 only
        d.write(new byte[256]);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream h = head(o);
        h.writeShort(5);
        h.writeShort(4);
        h.writeInt(d.size());
        d.writeTo(o);
        return o.toByteArray();
    }

    /** 1.8: x, z, full, mask, varint size, little-endian shorts, block light, sky light, biomes. */
    static byte[] body18(boolean sky) throws IOException {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        for (int[] s : new int[][] {S0, S2}) for (int id : s) { d.write(id); d.write(id >> 8); }
        d.write(fill(0x30));
        d.write(fill(0x32));
        if (sky) { d.write(fill(0xF0)); d.write(fill(0xF2)); }
        d.write(new byte[256]);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream h = head(o);
        h.writeShort(5);
        ChunkHashTest.vi(o, d.size());
        d.writeTo(o);
        return o.toByteArray();
    }

    /** bits, palette, long count and longs; span: entries run across longs (1.9-1.12), else padded (1.16) */
    static void paletted(ByteArrayOutputStream o, int[] ids, boolean span) throws IOException {
        Map<Integer, Integer> pal = new LinkedHashMap<>();
        for (int id : ids) pal.putIfAbsent(id, pal.size());
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(pal.size() - 1)), per = 64 / bits;
        o.write(bits);
        ChunkHashTest.vi(o, pal.size());
        for (int id : pal.keySet()) ChunkHashTest.vi(o, id);
        long[] l = new long[span ? bits * 64 : (4096 + per - 1) / per];
        for (int i = 0; i < 4096; i++)
            for (int j = 0; j < bits; j++) {
                long bit = span ? (long) i * bits + j : i / per * 64L + i % per * bits + j;
                if ((pal.get(ids[i]) >> j & 1) != 0) l[(int) (bit >> 6)] |= 1L << bit;
            }
        ChunkHashTest.vi(o, l.length);
        for (long v : l) new DataOutputStream(o).writeLong(v);
    }

    /** the data then one block entity, a named root compound {id: "minecraft:chest"} */
    static byte[] tail(ByteArrayOutputStream o, ByteArrayOutputStream d) throws IOException {
        ChunkHashTest.vi(o, d.size());
        d.writeTo(o);
        ChunkHashTest.vi(o, 1);
        DataOutputStream h = new DataOutputStream(o);
        h.write(10);
        h.writeShort(0);
        h.write(8);
        h.writeUTF("id");
        h.writeUTF("minecraft:chest");
        h.write(0);
        return o.toByteArray();
    }

    /** 1.12: x, z, full, varint mask, size, sections with their light, biomes, block entities. */
    static byte[] body112(boolean sky) throws IOException {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        for (int s = 0; s <= 2; s += 2) {
            paletted(d, s == 0 ? S0 : S2, true);
            d.write(fill(0x30 | s));
            if (sky) d.write(fill(0xF0 | s));
        }
        d.write(new byte[256]);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream h = head(o);
        o.write(5);
        return tail(o, d);
    }

    /** 1.16: x, z, full, (1.16.0-1.16.1: ignore old data), mask, heightmaps, biomes, size, sections, block entities. */
    static byte[] body116(boolean v161) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream h = head(o);
        if (v161) h.write(1);
        o.write(5);
        h.write(10);
        h.writeShort(0);
        h.write(12);
        h.writeUTF("MOTION_BLOCKING");
        h.writeInt(1);
        h.writeLong(7);
        h.write(0);
        if (!v161) ChunkHashTest.vi(o, 1024);
        for (int i = 0; i < 1024; i++) if (v161) h.writeInt(1); else o.write(1);
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        for (int[] s : new int[][] {S0, S2}) {
            new DataOutputStream(d).writeShort((int) Arrays.stream(s).filter(id -> id != 0).count());
            paletted(d, s, false);
        }
        return tail(o, d);
    }

    /** What each older layout does: 16 sections, the hashes, block entities, heightmaps, rewrite and light. */
    static void check(byte[] b, int layout, boolean sky) throws IOException {
        List<int[]> got = secs(b, layout);
        long h = ChunkHash.of(b, 0, b.length, layout);
        int[][] want = column(S0, S2);
        for (int i = 0; i < 16; i++) assertEquals(ChunkHash.sectionHash(want[i], null), ChunkHash.sectionHash(got.get(i), null), "section " + i);
        assertEquals(ref(want), h);
        // an edit in absent section 1 counts like one in the column
        int[][] edited = column(S0, S2);
        edited[1][5] = 16;
        assertEquals(ref(edited), ChunkHash.of(b, 0, b.length, layout, null, null, new int[] {1 << 12 | 5, 16}));
        int[] be = ChunkHash.blockEntityRange(b, 0, b.length, layout); // 1.7 and 1.8: none, at the end
        assertEquals(b.length, be[1]);
        if ((layout & 0x180) != 0) assertEquals(1, b[be[0]]);
        else assertEquals(b.length, be[0]);

        byte[] nh = ChunkHash.stripHeights(b, 0, b.length, layout);
        if (layout != 129) assertArrayEquals(b, nh);
        else {
            assertEquals(h, ChunkHash.of(nh, 0, nh.length, layout));
            assertTrue(nh.length < b.length);
        }

        // section 0 takes R, section 2 section 0's blocks; absent section 1 may take air, not stone
        int[][] out = new int[16][];
        out[0] = R;
        out[1] = new int[4096];
        out[2] = S0;
        byte[] r = ChunkHash.rewriteBlocks(b, 0, b.length, layout, out);
        assertArrayEquals(column(R, S0), secs(r, layout).toArray(new int[0][]));
        out[1] = S0;
        assertNull(ChunkHash.rewriteBlocks(b, 0, b.length, layout, out));

        byte[] nl = ChunkHash.stripLight(b, 0, b.length, layout);
        ChunkHash.Light l = ChunkHash.light(b, 0, b.length, layout);
        if (layout == 129) { // light comes in its own packet
            assertNull(nl);
            assertNull(l);
            return;
        }
        assertEquals(16, l.sections);
        assertEquals((byte) 0x32, l.data(1, 3)[2047]);
        assertEquals(sky ? 1 : 0, l.state(0, 1));
        assertEquals(0, l.state(1, 2));
        if (sky) assertEquals((byte) 0xF2, l.data(0, 3)[0]);
        assertEquals(b.length - (sky ? 8192 : 4096), nl.length);
        assertEquals(h, ChunkHash.of(nl, 0, nl.length, layout));
        assertEquals(0, ChunkHash.light(nl, 0, nl.length, layout).state(1, 1));
        byte[] rl = ChunkHash.rewriteBlocks(nl, 0, nl.length, layout, new int[][] {null, null, S0});
        assertEquals(ref(column(S0, S0)), ChunkHash.of(rl, 0, rl.length, layout));
    }

    @Test
    void layout17() throws IOException {
        check(body17(true), 1025, true);
        check(body17(false), 1025, false);
        // S2 needs add nibbles, which section 0 has no array for
        byte[] b = body17(true);
        assertNull(ChunkHash.rewriteBlocks(b, 0, b.length, 1025, new int[][] {S2}));
    }

    @Test
    void layout18() throws IOException {
        check(body18(true), 513, true);
        check(body18(false), 513, false);
    }

    @Test
    void layout112() throws IOException {
        check(body112(true), 257, true);
        check(body112(false), 257, false);
        byte[] b = Arrays.copyOf(body112(true), 200);
        assertThrows(IllegalArgumentException.class, () -> ChunkHash.of(b, 0, b.length, 257));
        assertNull(ChunkHash.stripHeights(b, 0, b.length, 257));
        assertNull(ChunkHash.light(b, 0, b.length, 257));
    }

    @Test
    void layout116BothVariants() throws IOException {
        check(body116(true), 129, false);
        check(body116(false), 129, false);
    }
}
