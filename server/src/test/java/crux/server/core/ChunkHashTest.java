/*
 * Tests ChunkHash against layout-1 chunk bodies built byte by byte. sections() supplies two
 * 4096-block id arrays; body() writes them between a heightmap compound and the block-entity and
 * light data, using section() for each palette and biome container and vi() for varints. parse()
 * collects the id arrays ChunkHash.of passes to its callback. The tests check section order,
 * hashing with edits and id classes, light and block-entity offsets, stripping and rewriting, and
 * that a truncated body throws or yields null.
 */
package crux.server.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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

/** The chunk cache's rules for layout-1 bodies (1.20.2 to 1.21.4), built here by hand per the protocol. */
class ChunkHashTest {
    /**
     * Layout number passed to each ChunkHash call that takes one.
     */
    static final int L = 1;

    /** section 0: all stone (1), single valued; section 1: air, 7 and 300 in turn, a 4-bit palette */
    static int[][] sections() {
        int[] a = new int[4096], b = new int[4096];
        Arrays.fill(a, 1);
        // i % 3 cycles through ids 0, 7 and 300, so section 1 has three distinct ids and gets a
        // 4-bit palette.
        for (int i = 0; i < 4096; i++) b[i] = i % 3 == 0 ? 0 : i % 3 == 1 ? 7 : 300;
        return new int[][] {a, b};
    }

    static byte[] body(int[][] secs) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        // Two ints fill the first 8 bytes, so the heightmap compound starts at offset 8, where
        // stripsAndRewritesRoundTrip looks for it.
        d.writeInt(3);
        d.writeInt(-2);
        // heightmaps: nameless compound holding one long array
        o.write(10);
        o.write(12);
        d.writeUTF("MOTION_BLOCKING");
        d.writeInt(2);
        d.writeLong(1);
        d.writeLong(2);
        o.write(0);
        // Sections go to their own buffer first because their total byte size must be written
        // before them.
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (int[] ids : secs) section(s, ids);
        vi(o, s.size());
        s.writeTo(o);
        // one block entity: packed xz, y, type, nameless compound {id: "minecraft:chest"}
        vi(o, 1);
        o.write(0x35);
        d.writeShort(64);
        vi(o, 7);
        o.write(10);
        o.write(8);
        d.writeUTF("id");
        d.writeUTF("minecraft:chest");
        o.write(0);
        // light: sky data in light section 1, sky empty in 0, no block light
        vi(o, 1);
        d.writeLong(2);
        vi(o, 0);
        vi(o, 1);
        d.writeLong(1);
        vi(o, 0);
        vi(o, 1);
        vi(o, 2048);
        byte[] sky = new byte[2048];
        Arrays.fill(sky, (byte) 0xF0);
        o.write(sky);
        vi(o, 0);
        return o.toByteArray();
    }

    static void section(ByteArrayOutputStream o, int[] ids) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        Map<Integer, Integer> pal = new LinkedHashMap<>();
        int count = 0;
        for (int id : ids) {
            // Palette indexes follow first appearance, so section 1 maps 0, 7 and 300 to 0, 1 and
            // 2.
            pal.putIfAbsent(id, pal.size());
            // Only non-zero ids count as non-air blocks.
            if (id != 0) count++;
        }
        d.writeShort(count);
        // A single id is written as 0 bits, that id, and a data array of length zero.
        if (pal.size() == 1) {
            o.write(0);
            vi(o, ids[0]);
            vi(o, 0);
        } else {
            // Bits are at least 4, otherwise enough for the largest index: 3 entries need 2, so 4
            // bits and 16 entries per long, 256 longs in all.
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(pal.size() - 1)), per = 64 / bits;
            o.write(bits);
            vi(o, pal.size());
            for (int id : pal.keySet()) vi(o, id);
            long[] l = new long[(4096 + per - 1) / per];
            // Entries never straddle longs: with 4 bits, block 17 goes to long 1 at shift 4.
            for (int i = 0; i < 4096; i++) l[i / per] |= (long) pal.get(ids[i]) << (i % per * bits);
            vi(o, l.length);
            for (long v : l) d.writeLong(v);
        }
        // biomes: 1-bit palette {0, 5}, one long
        o.write(1);
        vi(o, 2);
        vi(o, 0);
        vi(o, 5);
        vi(o, 1);
        d.writeLong(0x5555L);
    }

    static void vi(ByteArrayOutputStream o, int v) {
        // Seven bits per byte, low bits first, with 0x80 on each byte but the last; 2048 becomes
        // 0x80 0x10.
        for (; (v & ~0x7F) != 0; v >>>= 7) o.write(v & 0x7F | 0x80);
        o.write(v);
    }

    static List<int[]> parse(byte[] b, List<Integer> idx) {
        List<int[]> out = new ArrayList<>();
        ChunkHash.of(b, 0, b.length, L, null, (i, ids) -> { idx.add(i); out.add(ids.clone()); });
        return out;
    }

    @Test
    void parsesRawIdsInSectionOrder() throws IOException {
        int[][] s = sections();
        byte[] b = body(s);
        List<Integer> idx = new ArrayList<>();
        List<int[]> got = parse(b, idx);
        assertEquals(List.of(0, 1), idx);
        assertArrayEquals(s[0], got.get(0));
        assertArrayEquals(s[1], got.get(1));
        // the same ids at an offset inside a larger array give the same hash
        byte[] pad = new byte[b.length + 7];
        // Body copied at offset 5 with two spare bytes after it.
        System.arraycopy(b, 0, pad, 5, b.length);
        assertEquals(ChunkHash.of(b, 0, b.length, L), ChunkHash.of(pad, 5, b.length, L));
    }

    @Test
    void editsHashLikeTheEditedBody() throws IOException {
        int[][] s = sections();
        byte[] b = body(s);
        // Pairs of position and new id, where a position is section * 4096 + block: 1 << 12 | 100
        // is block 100 of section 1.
        int[] edits = {5, 9, 1 << 12 | 100, 42};
        s[0][5] = 9;
        s[1][100] = 42;
        byte[] edited = body(s);
        long want = ChunkHash.of(edited, 0, edited.length, L, null, null);
        assertEquals(want, ChunkHash.of(b, 0, b.length, L, null, null, edits));
        assertNotEquals(want, ChunkHash.of(b, 0, b.length, L));
    }

    @Test
    void foldedIdsHashEqual() throws IOException {
        int[][] s = sections();
        byte[] a = body(s);
        for (int i = 0; i < 4096; i++) if (s[1][i] == 7) s[1][i] = 8;
        byte[] b = body(s);
        // Identity class table up to the largest id, 300, except that 7 and 8 share class 5.
        int[] cls = new int[301];
        for (int i = 0; i < cls.length; i++) cls[i] = i;
        cls[7] = 5;
        cls[8] = 5;
        assertEquals(ChunkHash.of(a, 0, a.length, L, cls, null), ChunkHash.of(b, 0, b.length, L, cls, null));
        assertNotEquals(ChunkHash.of(a, 0, a.length, L), ChunkHash.of(b, 0, b.length, L));
        assertEquals(ChunkHash.sectionHash(sections()[1], cls), ChunkHash.sectionHash(s[1], cls));
        assertNotEquals(ChunkHash.sectionHash(sections()[1], null), ChunkHash.sectionHash(s[1], null));
    }

    @Test
    void lightAndBlockEntities() throws IOException {
        byte[] b = body(sections());
        ChunkHash.Light l = ChunkHash.light(b, 0, b.length, L);
        assertNotNull(l);
        assertEquals(2, l.sections);
        assertEquals(4, l.hashes().length);
        assertEquals(2, l.state(0, 0));
        assertEquals(1, l.state(0, 1));
        assertEquals(0, l.state(1, 1));
        assertEquals((byte) 0xF0, l.data(0, 1)[2047]);
        // Masks take 9 + 1 + 9 + 1 = 20 bytes; the array count and the two-byte 2048 length take
        // 3; the final block-array count takes 1.
        assertEquals(b.length - 20 - 3 - 2048 - 1, l.start); // masks, counts, one array
        int[] be = ChunkHash.blockEntityRange(b, 0, b.length, L);
        assertEquals(l.start, be[1]);
        assertEquals(1, b[be[0]]);
    }

    @Test
    void stripsAndRewritesRoundTrip() throws IOException {
        int[][] s = sections();
        byte[] b = body(s);
        long h = ChunkHash.of(b, 0, b.length, L);
        byte[] nh = ChunkHash.stripHeights(b, 0, b.length, L);
        // With heightmaps stripped, offset 8 holds an empty compound: its tag 10 and then end tag
        // 0.
        assertEquals(10, nh[8]);
        assertEquals(0, nh[9]);
        assertEquals(h, ChunkHash.of(nh, 0, nh.length, L));
        byte[] nl = ChunkHash.stripLight(nh, 0, nh.length, L);
        assertEquals(h, ChunkHash.of(nl, 0, nl.length, L));
        ChunkHash.Light l = ChunkHash.light(nl, 0, nl.length, L);
        assertEquals(0, l.state(0, 1));
        // Six one-byte zero varints after start: four empty masks and two array counts.
        assertEquals(l.start + 6, nl.length);

        int[][] out = new int[2][];
        out[1] = new int[4096];
        // ids 1 to 300, one more than section 1's palette.
        for (int i = 0; i < 4096; i++) out[1][i] = i % 300 + 1; // 300 ids: a direct palette
        byte[] r = ChunkHash.rewriteBlocks(b, 0, b.length, L, out);
        List<Integer> idx = new ArrayList<>();
        List<int[]> got = parse(r, idx);
        assertEquals(List.of(0, 1), idx);
        assertArrayEquals(s[0], got.get(0));
        assertArrayEquals(out[1], got.get(1));
        int[] be = ChunkHash.blockEntityRange(b, 0, b.length, L), be2 = ChunkHash.blockEntityRange(r, 0, r.length, L);
        assertArrayEquals(Arrays.copyOfRange(b, be[0], b.length), Arrays.copyOfRange(r, be2[0], r.length));
        // back to the old ids: the same hash as the original
        byte[] back = ChunkHash.rewriteBlocks(r, 0, r.length, L, s);
        assertEquals(h, ChunkHash.of(back, 0, back.length, L));
    }

    @Test
    void truncatedBodyFails() throws IOException {
        // Heightmaps take 48 bytes and the section size 2 more, so cutting at 60 bytes lands
        // inside the 18-byte first section.
        byte[] b = Arrays.copyOf(body(sections()), 60);
        assertThrows(RuntimeException.class, () -> ChunkHash.of(b, 0, b.length, L));
        try {
            ChunkHash.of(b, 0, b.length, L);
        } catch (RuntimeException e) {
            assertTrue(e instanceof IllegalArgumentException || e instanceof ArrayIndexOutOfBoundsException);
        }
        // These accessors report the truncation with null instead of an exception.
        assertNull(ChunkHash.light(b, 0, b.length, L));
        assertNull(ChunkHash.blockEntityRange(b, 0, b.length, L));
        assertNull(ChunkHash.stripHeights(b, 0, b.length, L));
        assertNull(ChunkHash.stripLight(b, 0, b.length, L));
        assertNull(ChunkHash.rewriteBlocks(b, 0, b.length, L, new int[2][]));
    }
}
