// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.server.level;

import io.netty.channel.Channel;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.entity.Player;

/** The server-side player behind a stand-in Player's getHandle(): name, id and its connection. */
public class ServerPlayer {

    public ServerGamePacketListenerImpl connection;
    private final String name;
    private final UUID uuid;
    private final Player bukkit;

    public ServerPlayer(final String name, final UUID uuid, final Player bukkit, final Channel channel) {
        this.name = name;
        this.uuid = uuid;
        this.bukkit = bukkit;
        this.connection = new ServerGamePacketListenerImpl(new Connection(channel), this);
    }

    public String getScoreboardName() { return name; }

    public UUID getUUID() { return uuid; }

    /** the API player this handle belongs to. */
    public Player getBukkitEntity() { return bukkit; }
}
