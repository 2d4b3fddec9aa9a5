// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package standin.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

/**
 * The head of each player's pipeline: decodes every buffer that leaves the channel (VarInt packet
 * id + body) and prints one line for it, then passes it on unchanged.
 * <pre>
 * [chunk to Steve] 0,0 (N bytes, S sections)       chunk packet; N = body bytes after the id
 * [api to Steve] {...}                             crux:api message whose data is UTF-8 text starting with '{'
 * [api to Steve] binary N bytes (kind K)           other crux:api data; K = first two bytes, big-endian
 * [msg to Steve] CHANNEL text | binary N bytes     plugin message on another channel
 * [packet to Steve] id N, M bytes                  anything else; M = body bytes after the id
 * </pre>
 */
public final class Printer extends ChannelOutboundHandlerAdapter {

    private final String name;

    public Printer(final String name) {
        this.name = name;
    }

    @Override
    public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise) throws Exception {
        String line;
        try {
            line = msg instanceof ByteBuf ? describe(name, (ByteBuf) msg)
                : "[packet to " + name + "] object " + (msg == null ? "null" : msg.getClass().getName());
        } catch (final RuntimeException e) {
            line = "[packet to " + name + "] undecodable: " + e;
        }
        System.out.println(line);
        super.write(ctx, msg, promise);
    }

    /** one line for an encoded packet, without touching the buffer's indices. */
    public static String describe(final String name, final ByteBuf packet) {
        final ByteBuf b = packet.duplicate();
        if (!b.isReadable()) return "[packet to " + name + "] empty";
        final int id = Wire.readVarInt(b);
        final int size = b.readableBytes();
        if (id == ClientboundLevelChunkWithLightPacket.ID && size >= 8) {
            final int x = b.readInt(), z = b.readInt();
            String sections;
            try {
                sections = String.valueOf(countSections(b));
            } catch (final RuntimeException e) {
                sections = "?";
            }
            return "[chunk to " + name + "] " + x + "," + z + " (" + size + " bytes, " + sections + " sections)";
        }
        if (id == ClientboundCustomPayloadPacket.ID) {
            try {
                final String channel = Wire.readString(b);
                final byte[] data = new byte[b.readableBytes()];
                b.readBytes(data);
                final String text = text(data);
                if (channel.equals("crux:api")) {
                    if (text != null && text.startsWith("{")) return "[api to " + name + "] " + text;
                    final String kind = data.length >= 2 ? String.valueOf(((data[0] & 0xff) << 8) | (data[1] & 0xff))
                        : data.length == 1 ? String.valueOf(data[0] & 0xff) : "-";
                    return "[api to " + name + "] binary " + data.length + " bytes (kind " + kind + ")";
                }
                return "[msg to " + name + "] " + channel + " "
                    + (text != null && !text.isEmpty() ? text : "binary " + data.length + " bytes");
            } catch (final RuntimeException e) {
                // not a well-formed plugin message: printed as a plain packet below
            }
        }
        return "[packet to " + name + "] id " + id + ", " + size + " bytes";
    }

    /** the data as text if it is valid UTF-8 without control characters other than tab and line breaks; else null. */
    private static String text(final byte[] data) {
        final String s;
        try {
            s = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
        } catch (final CharacterCodingException e) {
            return null;
        }
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') return null;
        }
        return s;
    }

    /** after x and z: skips the heightmaps, then walks the chunk data and counts its sections. */
    private static int countSections(final ByteBuf b) {
        final int type = b.readUnsignedByte();
        if (type != 0) nbtPayload(b, type, 0);
        final int size = Wire.readVarInt(b);
        if (size < 0 || size > b.readableBytes()) throw new IllegalArgumentException("data size " + size);
        final ByteBuf d = b.readSlice(size);
        int n = 0;
        while (d.isReadable()) {
            d.readShort();
            container(d, 8);
            container(d, 3);
            n++;
        }
        return n;
    }

    /** skips one paletted container; indirect up to maxIndirect bits per entry. */
    private static void container(final ByteBuf d, final int maxIndirect) {
        final int bits = d.readUnsignedByte();
        if (bits == 0) Wire.readVarInt(d);
        else if (bits <= maxIndirect) {
            final int n = Wire.readVarInt(d);
            for (int i = 0; i < n; i++) Wire.readVarInt(d);
        }
        final int longs = Wire.readVarInt(d);
        if (longs < 0 || longs > d.readableBytes() / 8) throw new IllegalArgumentException("longs " + longs);
        d.skipBytes(longs * 8);
    }

    /** skips the payload of one NBT tag of the given type. */
    private static void nbtPayload(final ByteBuf b, final int type, final int depth) {
        if (depth > 64) throw new IllegalArgumentException("NBT too deep");
        switch (type) {
            case 1: b.skipBytes(1); break;
            case 2: b.skipBytes(2); break;
            case 3: case 5: b.skipBytes(4); break;
            case 4: case 6: b.skipBytes(8); break;
            case 7: b.skipBytes(len(b, 1)); break;
            case 8: b.skipBytes(b.readUnsignedShort()); break;
            case 9: {
                final int t = b.readUnsignedByte();
                final int n = b.readInt();
                for (int i = 0; i < n; i++) nbtPayload(b, t, depth + 1);
                break;
            }
            case 10: {
                for (int t; (t = b.readUnsignedByte()) != 0; ) {
                    b.skipBytes(b.readUnsignedShort());
                    nbtPayload(b, t, depth + 1);
                }
                break;
            }
            case 11: b.skipBytes(len(b, 4) * 4); break;
            case 12: b.skipBytes(len(b, 8) * 8); break;
            default: throw new IllegalArgumentException("NBT tag " + type);
        }
    }

    private static int len(final ByteBuf b, final int unit) {
        final int n = b.readInt();
        if (n < 0 || n > b.readableBytes() / unit) throw new IllegalArgumentException("NBT length " + n);
        return n;
    }
}
