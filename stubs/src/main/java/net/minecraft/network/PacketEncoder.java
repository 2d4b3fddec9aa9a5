// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import net.minecraft.network.protocol.Packet;

import standin.net.Wire;

/** The pipeline's "encoder": a packet object becomes VarInt packet id + body (no framing, no compression). */
public class PacketEncoder extends MessageToByteEncoder<Packet> {

    public PacketEncoder() {
        super(Packet.class);
    }

    @Override
    protected void encode(final ChannelHandlerContext ctx, final Packet msg, final ByteBuf out) {
        Wire.writeVarInt(out, msg.packetId());
        msg.encode(out);
    }
}
