// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package standin.net;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/** Protocol primitives of the stand-in's packets: VarInt and length-prefixed UTF-8 strings. */
public final class Wire {

    private Wire() {}

    public static void writeVarInt(final ByteBuf out, int v) {
        // Seven bits a byte, least significant group first; negatives take five bytes.
        do {
            final int b = v & 0x7f;
            v >>>= 7;
            out.writeByte(v != 0 ? b | 0x80 : b);
        } while (v != 0);
    }

    /** reads a VarInt at the reader index, advancing it; IllegalArgumentException past five bytes. */
    public static int readVarInt(final ByteBuf in) {
        int v = 0;
        for (int i = 0; i < 5; i++) {
            final byte b = in.readByte();
            v |= (b & 0x7f) << (7 * i);
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalArgumentException("VarInt longer than 5 bytes");
    }

    public static void writeString(final ByteBuf out, final String s) {
        final byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, b.length);
        out.writeBytes(b);
    }

    public static String readString(final ByteBuf in) {
        final int n = readVarInt(in);
        if (n < 0 || n > in.readableBytes()) throw new IllegalArgumentException("bad string length " + n);
        final byte[] b = new byte[n];
        in.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
