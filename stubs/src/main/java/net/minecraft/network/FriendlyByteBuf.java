// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;

import java.nio.ByteOrder;

/**
 * The server's packet buffer around a netty ByteBuf: every ByteBuf call goes to that buffer, its
 * indices and bytes included. Netty has no public plain wrapper, so this is the swap of the
 * source's little-endian (swapped) view: values go in big-endian, as written to the source itself.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {

    public FriendlyByteBuf(final ByteBuf source) {
        super(source.order(ByteOrder.LITTLE_ENDIAN));
    }
}
