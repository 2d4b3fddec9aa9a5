// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;

import standin.net.Registry;
import standin.net.Wire;

/**
 * The "Chunk Data and Update Light" packet, play state id 0x28, in the layout the public protocol
 * documentation gives for 1.20.2 to 1.21.4. The body is built when the packet is made, so it is a
 * snapshot of the chunk at that time:
 * <pre>
 * Int chunk x, Int chunk z
 * heightmaps: network NBT, a nameless compound holding MOTION_BLOCKING as a long array
 * VarInt size, then that many bytes: one section per 16 blocks from minY, bottom first:
 *     Short non-air block count
 *     block states: paletted container of 4096 entries, index y&lt;&lt;8 | z&lt;&lt;4 | x
 *     biomes: paletted container of 64 entries, always single valued (biome id 0)
 * VarInt block entity count (0)
 * BitSet sky light mask, BitSet block light mask, BitSet empty sky light mask, BitSet empty block light mask
 *     (bit 0 = the section below the world, bit n+1 = the section above it)
 * VarInt count, then each sky light array: VarInt 2048 + 2048 bytes
 * VarInt count, then each block light array: VarInt 2048 + 2048 bytes
 * </pre>
 * A paletted container is: Unsigned Byte bits per entry; for 0 one VarInt value; for 4..8 (blocks)
 * a VarInt palette length and the palette's VarInt ids; for 15 (blocks) no palette; then VarInt
 * count of longs and the longs, entries packed from the low bits up and never spanning two longs.
 */
public class ClientboundLevelChunkWithLightPacket implements Packet {

    /** play-state packet id in 1.21.4. */
    public static final int ID = 0x28;
    /** bits per entry of the direct (global) block palette. */
    public static final int DIRECT_BITS = 15;
    /** the biome every section is given. */
    public static final int BIOME = 0;

    private final int x, z;
    private final byte[] body;
    private final int sections;

    /**
     * Builds the packet from the chunk. lightEngine is ignored; sky and block, when not null, pick
     * the light sections that are sent (bit i = section i - 1 from the bottom of the world), as
     * null means every section.
     */
    public ClientboundLevelChunkWithLightPacket(final LevelChunk chunk, final Object lightEngine,
                                               final BitSet sky, final BitSet block) {
        this.x = chunk.getX();
        this.z = chunk.getZ();
        this.sections = chunk.getSectionsCount();
        this.body = encode(chunk, sky, block);
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    /** how many block sections the chunk data holds. */
    public int sections() { return sections; }

    /** the body bytes (no packet id); a copy. */
    public byte[] body() { return body.clone(); }

    @Override
    public int packetId() { return ID; }

    @Override
    public void encode(final ByteBuf buf) { buf.writeBytes(body); }

    /** the packet's own writer, as its codec calls it (1.20.5 and later: into a RegistryFriendlyByteBuf). */
    private void write(final RegistryFriendlyByteBuf buf) { encode(buf); }

    // ---------------------------------------------------------------- encoding

    private static byte[] encode(final LevelChunk c, final BitSet skyPick, final BitSet blockPick) {
        final int n = c.getSectionsCount(), minY = c.getMinY(), height = c.getHeight();
        final int bx = c.getX() << 4, bz = c.getZ() << 4;
        // Every block of the column, by section and index y<<8 | z<<4 | x.
        final int[][] ids = new int[n][4096];
        final Map<String, Integer> local = new HashMap<>();
        // per column (z<<4 | x): highest non-air y and highest motion-blocking y, minY - 1 if none.
        final int[] top = new int[256], motion = new int[256];
        java.util.Arrays.fill(top, minY - 1);
        java.util.Arrays.fill(motion, minY - 1);
        for (int s = 0; s < n; s++) {
            final int[] sec = ids[s];
            for (int y = 0; y < 16; y++) {
                final int wy = minY + (s << 4) + y;
                for (int zz = 0; zz < 16; zz++) {
                    for (int xx = 0; xx < 16; xx++) {
                        final String st = c.getState(bx + xx, wy, bz + zz);
                        Integer id = local.get(st);
                        if (id == null) {
                            int r = Registry.id(st);
                            if (r < 0) r = Registry.AIR; // a malformed state is taken as air
                            local.put(st, id = r);
                        }
                        sec[(y << 8) | (zz << 4) | xx] = id;
                        if (!Registry.isAir(id)) {
                            final int col = (zz << 4) | xx;
                            top[col] = wy; // y rises through the loop, so the last one is the highest
                            if (blocksMotion(id)) motion[col] = wy;
                        }
                    }
                }
            }
        }

        final ByteBuf out = Unpooled.buffer(16384);
        try {
            out.writeInt(c.getX());
            out.writeInt(c.getZ());
            heightmaps(out, motion, minY, height);

            final ByteBuf data = Unpooled.buffer(8192);
            try {
                for (int s = 0; s < n; s++) section(data, ids[s]);
                Wire.writeVarInt(out, data.readableBytes());
                out.writeBytes(data);
            } finally {
                data.release();
            }
            Wire.writeVarInt(out, 0); // block entities

            light(out, c, top, skyPick, blockPick);

            final byte[] b = new byte[out.readableBytes()];
            out.readBytes(b);
            return b;
        } finally {
            out.release();
        }
    }

    /** network NBT (1.20.2+): tag type 0x0a with no name, MOTION_BLOCKING as a long array, end tag. */
    private static void heightmaps(final ByteBuf out, final int[] motion, final int minY, final int height) {
        // Entries are the height above minY of the block above the highest motion-blocking block
        // (0 for none), so values run 0..height: ceil(log2(height + 1)) bits, 9 for 384.
        final int bits = 32 - Integer.numberOfLeadingZeros(height);
        final int[] v = new int[256];
        for (int i = 0; i < 256; i++) v[i] = motion[i] - minY + 1;
        final long[] longs = pack(v, bits);
        out.writeByte(0x0a);
        out.writeByte(0x0c);
        final byte[] name = "MOTION_BLOCKING".getBytes(StandardCharsets.UTF_8);
        out.writeShort(name.length);
        out.writeBytes(name);
        out.writeInt(longs.length);
        for (final long l : longs) out.writeLong(l);
        out.writeByte(0x00);
    }

    /** one chunk section: non-air count, block states, biomes. */
    private static void section(final ByteBuf out, final int[] ids) {
        int count = 0;
        // The palette in order of first appearance, and each id's place in it.
        final Map<Integer, Integer> index = new HashMap<>();
        final int[] palette = new int[4096];
        int size = 0;
        for (final int id : ids) {
            if (!Registry.isAir(id)) count++;
            if (!index.containsKey(id)) {
                index.put(id, size);
                palette[size++] = id;
            }
        }
        out.writeShort(count);

        if (size == 1) {
            out.writeByte(0);
            Wire.writeVarInt(out, palette[0]);
            Wire.writeVarInt(out, 0);
        } else {
            final int need = 32 - Integer.numberOfLeadingZeros(size - 1); // bits to number size entries
            final long[] longs;
            if (need <= 8) {
                final int bits = Math.max(4, need);
                final int[] v = new int[4096];
                for (int i = 0; i < 4096; i++) v[i] = index.get(ids[i]);
                longs = pack(v, bits);
                out.writeByte(bits);
                Wire.writeVarInt(out, size);
                for (int i = 0; i < size; i++) Wire.writeVarInt(out, palette[i]);
            } else {
                final int bits = Math.max(DIRECT_BITS, 32 - Integer.numberOfLeadingZeros(Registry.size() - 1));
                longs = pack(ids, bits);
                out.writeByte(bits);
            }
            Wire.writeVarInt(out, longs.length);
            for (final long l : longs) out.writeLong(l);
        }

        // biomes: single valued
        out.writeByte(0);
        Wire.writeVarInt(out, BIOME);
        Wire.writeVarInt(out, 0);
    }

    /** packs entries from the low bits up, 64 / bits to a long, none spanning two longs. */
    static long[] pack(final int[] v, final int bits) {
        final int per = 64 / bits;
        final long[] out = new long[(v.length + per - 1) / per];
        final long mask = (1L << bits) - 1;
        for (int i = 0; i < v.length; i++)
            out[i / per] |= (v[i] & mask) << ((i % per) * bits);
        return out;
    }

    /**
     * Plain light: sky light 15 in every block above the highest non-air block of its column and 0
     * at or below it; no block light. A light section that is all zeros goes in the empty mask
     * rather than the data. Worlds whose name ends in "_nether" or "_the_end" have no sky light:
     * all four sky bits are left clear there.
     */
    private static void light(final ByteBuf out, final LevelChunk c, final int[] top, final BitSet skyPick, final BitSet blockPick) {
        final int n = c.getSectionsCount() + 2, minY = c.getMinY();
        final String w = c.getWorldName() == null ? "" : c.getWorldName();
        final boolean hasSky = !w.endsWith("_nether") && !w.endsWith("_the_end");
        final BitSet skyMask = new BitSet(), blockMask = new BitSet(), emptySky = new BitSet(), emptyBlock = new BitSet();
        final java.util.List<byte[]> skyArrays = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (blockPick == null || blockPick.get(i)) emptyBlock.set(i);
            if (!hasSky || (skyPick != null && !skyPick.get(i))) continue;
            final int base = minY + ((i - 1) << 4);
            final byte[] a = new byte[2048];
            boolean any = false;
            for (int y = 0; y < 16; y++) {
                for (int col = 0; col < 256; col++) {
                    if (base + y <= top[col]) continue;
                    final int idx = (y << 8) | col; // col is z<<4 | x
                    a[idx >> 1] |= (byte) ((idx & 1) == 0 ? 0x0f : 0xf0);
                    any = true;
                }
            }
            if (any) {
                skyMask.set(i);
                skyArrays.add(a);
            } else emptySky.set(i);
        }
        bitSet(out, skyMask);
        bitSet(out, blockMask);
        bitSet(out, emptySky);
        bitSet(out, emptyBlock);
        Wire.writeVarInt(out, skyArrays.size());
        for (final byte[] a : skyArrays) {
            Wire.writeVarInt(out, a.length);
            out.writeBytes(a);
        }
        Wire.writeVarInt(out, 0); // block light arrays
    }

    /** BitSet: VarInt number of longs, then the longs (bit i in long i / 64, bit i % 64). */
    private static void bitSet(final ByteBuf out, final BitSet b) {
        final long[] l = b.toLongArray();
        Wire.writeVarInt(out, l.length);
        for (final long v : l) out.writeLong(v);
    }

    /**
     * Whether a state counts for MOTION_BLOCKING: any non-air block except the common ones without
     * collision (small plants, crops, torches, signs, banners, rails, buttons, pressure plates,
     * wire, vines, cobweb, fire, portals), unless waterlogged. An approximation of the game's rule
     * (the block blocks motion or holds a fluid).
     */
    private static boolean blocksMotion(final int id) {
        final String s = Registry.state(id);
        if (s == null) return true;
        if (s.contains("waterlogged=true")) return true;
        final int b = s.indexOf('[');
        final String name = s.substring(s.indexOf(':') + 1, b < 0 ? s.length() : b);
        switch (name) {
            case "short_grass": case "grass": case "tall_grass": case "fern": case "large_fern":
            case "dead_bush": case "dandelion": case "poppy": case "blue_orchid": case "allium":
            case "azure_bluet": case "oxeye_daisy": case "cornflower": case "lily_of_the_valley":
            case "wither_rose": case "sunflower": case "lilac": case "rose_bush": case "peony":
            case "torch": case "wall_torch": case "soul_torch": case "soul_wall_torch":
            case "redstone_torch": case "redstone_wall_torch": case "redstone_wire": case "tripwire":
            case "vine": case "sugar_cane": case "brown_mushroom": case "red_mushroom":
            case "rail": case "powered_rail": case "detector_rail": case "activator_rail":
            case "cobweb": case "nether_portal": case "end_portal": case "light": case "structure_void":
            case "glow_lichen": case "sculk_vein": case "crimson_roots": case "warped_roots": case "nether_sprouts":
            case "wheat": case "carrots": case "potatoes": case "beetroots": case "sweet_berry_bush":
            case "hanging_roots": case "spore_blossom": case "pink_petals": case "fire": case "soul_fire":
                return false;
            default:
                return !(name.endsWith("_sapling") || name.endsWith("_tulip") || name.endsWith("_sign")
                    || name.endsWith("_banner") || name.endsWith("_button") || name.endsWith("_pressure_plate")
                    || name.endsWith("_vines"));
        }
    }
}
