// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import net.minecraft.network.protocol.Packet;

/** A player's network connection: holds the netty channel. */
public class Connection {

    private final Channel channel;

    public Connection(final Channel channel) {
        this.channel = channel;
    }

    public Channel channel() { return channel; }

    /** writes the packet into the pipeline and flushes. */
    public ChannelFuture send(final Packet packet) {
        return channel.writeAndFlush(packet);
    }

    public boolean isConnected() { return channel.isOpen(); }
}
