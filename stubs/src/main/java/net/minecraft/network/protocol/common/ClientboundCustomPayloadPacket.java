// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.network.protocol.common;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.protocol.Packet;

import standin.net.Wire;

/**
 * The clientbound plugin message, play state id 0x19 (1.21.4): VarInt-length UTF-8 channel
 * identifier, then the data bytes to the end of the packet.
 */
public class ClientboundCustomPayloadPacket implements Packet {

    /** play-state packet id in 1.21.4. */
    public static final int ID = 0x19;

    private final String channel;
    private final byte[] data;

    public ClientboundCustomPayloadPacket(final String channel, final byte[] data) {
        if (channel == null) throw new IllegalArgumentException("channel");
        this.channel = channel;
        this.data = data == null ? new byte[0] : data.clone();
    }

    public String channel() { return channel; }

    public byte[] data() { return data.clone(); }

    @Override
    public int packetId() { return ID; }

    @Override
    public void encode(final ByteBuf buf) {
        Wire.writeString(buf, channel);
        buf.writeBytes(data);
    }
}
