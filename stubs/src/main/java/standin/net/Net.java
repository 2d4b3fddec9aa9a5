// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package standin.net;

import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.PacketEncoder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

import org.bukkit.entity.Player;

/**
 * The players' connections of the stand-in host. Each player gets a {@link ServerPlayer} handle
 * (what Player.getHandle() returns) whose fields lead to a netty {@link EmbeddedChannel}:
 * ServerPlayer.connection (ServerGamePacketListenerImpl) .connection (Connection) .channel.
 * The pipeline holds, from the head: "standin_print" ({@link Printer}, prints every packet that
 * leaves) and "encoder" (packet object to VarInt id + body). The plug-in may add its own handlers
 * around the encoder. Channel work is done under one lock; tasks the plug-in queues on the
 * channel's event loop run on {@link #tick()}.
 */
public final class Net {

    private Net() {}

    private static final class Conn {
        final String name;
        final ServerPlayer handle;
        final EmbeddedChannel channel;

        Conn(final String name, final ServerPlayer handle, final EmbeddedChannel channel) {
            this.name = name;
            this.handle = handle;
            this.channel = channel;
        }
    }

    private static final Object LOCK = new Object();
    private static final Map<UUID, Conn> OPEN = new ConcurrentHashMap<>();

    /** opens the player's connection; a player already open keeps the one it has. */
    public static void open(final Player p) {
        conn(p);
    }

    private static Conn conn(final Player p) {
        synchronized (LOCK) {
            final UUID id = p.getUniqueId();
            Conn c = OPEN.get(id);
            if (c == null) {
                final String name = p.getName();
                final EmbeddedChannel ch = new EmbeddedChannel();
                ch.pipeline().addLast("standin_print", new Printer(name));
                ch.pipeline().addLast("encoder", new PacketEncoder());
                c = new Conn(name, new ServerPlayer(name, id, p, ch), ch);
                OPEN.put(id, c);
            }
            return c;
        }
    }

    /** closes the player's connection, dropping whatever is still queued on it. */
    public static void close(final Player p) {
        synchronized (LOCK) {
            final Conn c = OPEN.remove(p.getUniqueId());
            if (c == null) return;
            try {
                c.channel.runPendingTasks();
            } catch (final Throwable t) {
                System.out.println("[net] " + c.name + ": " + t);
            }
            drain(c);
            c.channel.finishAndReleaseAll();
        }
    }

    /** the player's ServerPlayer handle (the connection is opened if it is not yet). */
    public static Object handle(final Player p) {
        return conn(p).handle;
    }

    /** the player's channel (the connection is opened if it is not yet). */
    public static EmbeddedChannel channel(final Player p) {
        return conn(p).channel;
    }

    /** whether the player's connection is open. */
    public static boolean isOpen(final Player p) {
        return OPEN.containsKey(p.getUniqueId());
    }

    /** sends a plugin message (clientbound custom payload) to the player. */
    public static void pluginMessage(final Player p, final String channel, final byte[] data) {
        send(p, new ClientboundCustomPayloadPacket(channel, data));
    }

    /** sends the chunk column (cx, cz) of a world whose blocks are read through at. */
    public static void chunk(final Player p, final int cx, final int cz, final int minY, final int height, final StateAt at) {
        chunk(p, null, cx, cz, minY, height, at);
    }

    /** as above, for a named world (a name ending in "_nether" or "_the_end" has no sky light). */
    public static void chunk(final Player p, final String world, final int cx, final int cz, final int minY,
                             final int height, final StateAt at) {
        send(p, new ClientboundLevelChunkWithLightPacket(new LevelChunk(world, cx, cz, minY, height, at), null, null, null));
    }

    /** the body (after the packet id) of the chunk packet the stand-in sends for that column. */
    public static byte[] chunkBody(final String world, final int cx, final int cz, final int minY, final int height,
                                   final StateAt at) {
        return new ClientboundLevelChunkWithLightPacket(new LevelChunk(world, cx, cz, minY, height, at), null, null, null).body();
    }

    /** writes and flushes one packet on the player's channel. */
    public static void send(final Player p, final Packet packet) {
        synchronized (LOCK) {
            final Conn c = conn(p);
            if (!c.channel.isOpen()) return;
            // A write from outside the event loop queues behind the tasks given to it before, as on a server.
            c.channel.runPendingTasks();
            final ChannelFuture f = c.channel.writeAndFlush(packet);
            f.addListener(r -> {
                if (!r.isSuccess()) System.out.println("[net] send to " + c.name + " failed: " + r.cause());
            });
            check(c);
            drain(c);
        }
    }

    /** runs every open channel's queued and due scheduled tasks; called on each server tick. */
    public static void tick() {
        synchronized (LOCK) {
            final List<Conn> all = new ArrayList<>(OPEN.values());
            for (final Conn c : all) {
                try {
                    c.channel.runPendingTasks();
                    c.channel.runScheduledPendingTasks();
                } catch (final Throwable t) {
                    System.out.println("[net] " + c.name + ": " + t);
                }
                drain(c);
            }
        }
    }

    /** reports an exception the pipeline recorded, if any. */
    private static void check(final Conn c) {
        try {
            c.channel.checkException();
        } catch (final Throwable t) {
            System.out.println("[net] " + c.name + ": " + t);
        }
    }

    /** drops what has left the channel (the printer has already shown it). */
    private static void drain(final Conn c) {
        for (Object o; (o = c.channel.readOutbound()) != null; ) ReferenceCountUtil.release(o);
    }
}
