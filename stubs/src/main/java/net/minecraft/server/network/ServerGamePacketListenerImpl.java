// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's play-state connection handler: the player and its connection. */
public class ServerGamePacketListenerImpl {

    public final Connection connection;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(final Connection connection, final ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    /** sends one packet and flushes. */
    public void send(final Packet packet) {
        connection.send(packet);
    }
}
