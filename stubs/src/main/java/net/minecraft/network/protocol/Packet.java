// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.network.protocol;

import io.netty.buffer.ByteBuf;

/** A clientbound packet of the stand-in: its play-state id and its body. */
public interface Packet {

    /** the packet id in the play state (1.21.4 numbering). */
    int packetId();

    /** writes the body, without the packet id, as the pipeline's encoder does. */
    void encode(ByteBuf buf);
}
