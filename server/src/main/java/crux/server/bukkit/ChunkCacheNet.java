/*
 * Rewrites outbound chunk packets on a Bukkit server so that columns the client can rebuild from
 * its own cache go out as crux:api plugin messages. inject finds each player's netty Channel by
 * reflection and puts two handlers around the pipeline's encoder. Mark comes before the encoder on
 * the outbound path and sees packet objects, so it sets flags on the shared Bytes handler. Bytes
 * comes after the encoder, gets the encoded ByteBuf, and asks ChunkCache to decide each flagged
 * column. Legacy bulk packets are split into single chunk packets. The server version is parsed
 * once at class load, and it picks the packet shapes, the layout id and which paths run. A
 * returning player's stream can be queued until release or an eight-second timeout.
 */
package crux.server.bukkit;

import crux.server.core.ChunkCache;
import crux.server.core.ChunkEdits;
import crux.server.core.Crux;
import crux.server.core.StreamPack;
import crux.server.core.Terrain;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Hooks each player's netty pipeline so chunk packets the client can rebuild from its own cache are
 * replaced by crux:api payloads.
 */
final class ChunkCacheNet {

    private ChunkCacheNet() {}

    /** the server's Minecraft version; 1.8.8 is treated as 1.8.9. */
    static final String MC = mc(Bukkit.getBukkitVersion().split("-")[0].replaceFirst("\\.build\\..*$", ""));

    private static String mc(String v) { return v.equals("1.8.8") ? "1.8.9" : v; }
    /**
     * Major, minor and patch parsed from MC. The field order matters: VER must be set after MC and
     * before every field below that calls at, because at reads it.
     */
    private static final int[] VER = version();
    /**
     * True from 1.21.5 on. It is read only by canonical.
     */
    private static final boolean HEIGHTMAP_MAP = at(1, 21, 5);
    /**
     * Before 1.17 a chunk packet has a full-chunk boolean right after x and z. out sends packets
     * with that flag false unchanged.
     */
    private static boolean FULL_FLAG = !at(1, 17, 0);
    /**
     * Before 1.9 the bulk packet exists, and a single chunk packet carries a u16 section mask at
     * body + 9.
     */
    private static boolean OLD_BULK = !at(1, 9, 0);
    /** chunk data packet id used when a legacy bulk is split into single chunks. */
    private static final int OLD_CHUNK_ID = 0x21;
    /**
     * Before 1.8, chunk data is zlib-compressed, and a payload has a u16 length prefix.
     */
    private static boolean OLD17 = !at(1, 8, 0);
    /**
     * UTF-8 bytes of the channel name. payload writes them, and learn compares against them byte
     * by byte.
     */
    private static byte[] CHANNEL = "crux:api".getBytes(StandardCharsets.UTF_8);
    /** chunk layout id passed to the hash and the cache for this server version. */
    static final int LAYOUT = layout();

    /**
     * Checks run from newest to oldest, so the first threshold the server meets picks the id. For
     * example, 1.20.4 fails at(1, 21, 5), then passes at(1, 20, 2), giving 1. Servers below 1.7,
     * or an unparsable version whose VER stays all zero, get 0.
     */
    private static int layout() {
        if (at(26, 0, 0)) return 79;
        if (at(1, 21, 5)) return 13;
        if (at(1, 20, 2)) return 1;
        if (at(1, 20, 0)) return 17;
        if (at(1, 18, 0)) return 49;
        if (at(1, 17, 0)) return 0;
        if (at(1, 16, 0)) return 129;
        if (at(1, 13, 0)) return 0;
        if (at(1, 12, 0)) return 257;
        if (at(1, 9, 0)) return 0;
        if (at(1, 8, 0)) return 513;
        if (at(1, 7, 0)) return 1025;
        return 0;
    }

    /**
     * A part that isn't numeric throws NumberFormatException. The catch keeps the parts parsed so
     * far and leaves the rest at 0. Missing parts also stay 0, so "1.20" becomes {1, 20, 0}.
     */
    private static int[] version() {
        final int[] v = new int[3];
        try {
            final String[] t = MC.split("\\.");
            for (int i = 0; i < Math.min(3, t.length); i++) v[i] = Integer.parseInt(t[i]);
        } catch (final RuntimeException ignored) {
        }
        return v;
    }

    /**
     * Lexicographic comparison: true when VER is at or above the given version. For example, VER
     * {1, 20, 4} against (1, 21, 0) has equal majors, then 20 < 21 gives false.
     */
    private static boolean at(final int major, final int minor, final int patch) {
        if (VER[0] != major) return VER[0] > major;
        if (VER[1] != minor) return VER[1] > minor;
        return VER[2] >= patch;
    }

    // namespaced dimension key; before 1.13 the environment id is used instead.
    static String dim(final World w) {
        // Uses the Bukkit environment id, so the nether's id of -1 gives "dim-1".
        if (!at(1, 13, 0)) return "dim" + w.getEnvironment().getId();
        // getKey is looked up reflectively. Any failure or a null key falls back to a name built
        // from the environment, and every environment other than nether and end maps to the
        // overworld key.
        try {
            final Object k = w.getClass().getMethod("getKey").invoke(w);
            if (k != null) return k.toString();
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
        }
        return switch (w.getEnvironment()) {
            case NETHER -> "minecraft:the_nether";
            case THE_END -> "minecraft:the_end";
            default -> "minecraft:overworld";
        };
    }

    /** cached: whether bungee or velocity forwarding is enabled. */
    private static volatile Boolean proxied;
    /**
     * Probes in order: Spigot's bungee field, then Paper's global velocity setting, then Paper's
     * older velocitySupport field. Every probe's failure is swallowed, so an absent class just
     * means false. The first result is stored in proxied, and later calls return it without
     * probing again.
     */
    static boolean behindProxy() {
        Boolean b = proxied;
        if (b != null) return b;
        boolean on = false;
        try {
            on = Class.forName("org.spigotmc.SpigotConfig").getField("bungee").getBoolean(null);
        } catch (final Throwable ignored) {}
        if (!on) {
            try {
                final Object g = Class.forName("io.papermc.paper.configuration.GlobalConfiguration")
                    .getMethod("get").invoke(null);
                final Object px = g.getClass().getField("proxies").get(g);
                final Object v = px.getClass().getField("velocity").get(px);
                on = v.getClass().getField("enabled").getBoolean(v);
            } catch (final Throwable ignored) {
                try {
                    final Object v = Class.forName("com.destroystokyo.paper.PaperConfig")
                        .getField("velocitySupport").get(null);
                    on = Boolean.TRUE.equals(v);
                } catch (final Throwable e) { on = false; }
            }
        }
        return proxied = on;
    }

    /**
     * Returns early when rewriting is already broken, the server is below 1.7, a pre-1.9 server
     * has layout 0, or the cache is off. The pipeline edits are posted to the channel's event
     * loop, the thread that runs its handlers. A channel without an "encoder" handler is left
     * alone.
     */
    static void inject(final CruxBukkit plugin, final Player p) {
        if (broken || !at(1, 7, 0) || (OLD_BULK && LAYOUT == 0)) return;
        final Crux core = plugin.crux;
        if (!core.chunks.on()) return;
        try {
            final Channel ch = channel(p);
            if (ch == null || ch.pipeline().get("encoder") == null) return;
            final UUID id = p.getUniqueId();
            // Without a proxy, a deferred StreamPackNet install for this channel is registered
            // under the player's id.
            if (!behindProxy()) StreamPack.INSTALL.put(id, () -> StreamPackNet.install(ch));
            // Each player gets one Bytes and one Mark. Mark holds the same Bytes instance so it
            // can set that handler's flags.
            final Bytes bytes = new Bytes(plugin, id);
            final Mark mark = new Mark(bytes);
            ch.eventLoop().execute(() -> {
                try {
                    // Handlers left by an earlier inject on this channel are removed first. Netty
                    // rejects a duplicate handler name, so the named adds below would fail without
                    // this.
                    if (ch.pipeline().get("crux_cc_bytes") != null) ch.pipeline().remove("crux_cc_bytes");
                    if (ch.pipeline().get("crux_cc_mark") != null) ch.pipeline().remove("crux_cc_mark");
                    ch.pipeline().addBefore("encoder", "crux_cc_bytes", bytes);
                    ch.pipeline().addAfter("encoder", "crux_cc_mark", mark);
                    // a returning player's outbound stream is held until release or timeout.
                    if (core.chunks.returning(id)) bytes.hold(ch);
                } catch (final RuntimeException e) {
                    plugin.getLogger().info("[Crux] chunk cache: " + e);
                }
            });
            // This check runs on the calling thread, separately from the one inside the event-loop
            // task.
            if (core.chunks.returning(id)) {
                plugin.apiPayload(plugin.wrap(p), "{\"t\":\"ccid\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            // broken is static, so a failure here (reflection, pipeline lookup) turns rewriting
            // off for every player.
            broken = true;
            plugin.getLogger().info("[Crux] chunk cache off: " + t);
        }
    }

    /** set once the cache fails; no further packets are rewritten. */
    static volatile boolean broken;
    /** players whose outbound stream is currently held, by id. */
    static final java.util.Map<UUID, Bytes> HOLDING = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * release(false) hands the flush to the channel's executor and does not mark the player as not
     * returning. An id that isn't holding is ignored.
     */
    static void release(final UUID id) {
        final Bytes b = HOLDING.get(id);
        if (b != null) b.release(false);
    }

    /**
     * Only removes the map entry; nothing queued is flushed here. A pending timeout still runs
     * release(true) on that handler later.
     */
    static void quit(final UUID id) {
        HOLDING.remove(id);
        PaperPace.quit(id);
    }

    @SuppressWarnings("unchecked")
    private static Channel channel(final Player p) throws ReflectiveOperationException {
        final Object handle = p.getClass().getMethod("getHandle").invoke(p);
        if (path == null) path = find(handle, 0, new ArrayList<>());
        if (path == null) return null;
        Object o = handle;
        for (final Field f : path) { o = f.get(o); if (o == null) return null; }
        return (Channel) o;
    }

    /**
     * Fields from the player handle down to the Channel. Null until a search succeeds.
     */
    private static List<Field> path;

    // searches the player handle, up to three levels deep through connection fields, for the netty Channel.
    private static List<Field> find(final Object o, final int depth, final List<Field> trail) throws IllegalAccessException {
        // depth counts nested objects from the handle. At depth 3 only fields typed as Channel are
        // still checked, and nothing deeper is followed.
        if (o == null || depth > 3) return null;
        // Superclasses are walked because getDeclaredFields returns only a class's own fields. The
        // first match in declaration order wins.
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || f.getType().isArray()) continue;
                final String n = f.getType().getName();
                if (Channel.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    // trail is copied so that popping it later does not change the returned path.
                    final List<Field> out = new ArrayList<>(trail);
                    out.add(f);
                    return out;
                }
                // Only net.minecraft types whose names contain Connection, PacketListener or
                // NetworkManager are followed. Each is pushed onto trail before recursing and
                // popped after, so trail always leads from the handle to o.
                if (!n.startsWith("net.minecraft") || depth == 3) continue;
                if (n.contains("Connection") || n.contains("PacketListener") || n.contains("NetworkManager")) {
                    f.setAccessible(true);
                    trail.add(f);
                    final List<Field> r = find(f.get(o), depth + 1, trail);
                    trail.remove(trail.size() - 1);
                    if (r != null) return r;
                }
            }
        }
        return null;
    }

    /** sees packet objects before the encoder and flags the encoded bytes that follow as a chunk or bulk. */
    static final class Mark extends ChannelOutboundHandlerAdapter {
        private final Bytes bytes;
        Mark(final Bytes bytes) { this.bytes = bytes; }

        /**
         * Matching by simple class name needs no reference to server classes. The encoder runs
         * synchronously inside super.write, so the flags set here are read by Bytes.write for this
         * packet's own bytes and then cleared.
         */
        @Override
        public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise)
                throws Exception {
            final String n = msg.getClass().getSimpleName();
            final boolean chunk = n.equals("ClientboundLevelChunkWithLightPacket")
                || n.equals("PacketPlayOutMapChunk");
            final boolean bulk = OLD_BULK && n.equals("PacketPlayOutMapChunkBulk");
            if (chunk || bulk) {
                bytes.nextChunk = true;
            }
            bytes.nextBulk = bulk;
            try {
                super.write(ctx, msg, promise);
            } finally {
                // clear on any outcome, or one thrown write leaves a stale flag for the next packet.
                bytes.nextChunk = false;
                bytes.nextBulk = false;
            }
        }
    }

    /**
     * sees the encoded bytes of every outgoing packet, swaps flagged chunks for payloads and can hold
     * the stream; inbound it forwards acks to PaperPace.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static final class Bytes extends ChannelDuplexHandler {
        private final CruxBukkit plugin;
        private final UUID id;
        // Set by Mark just before this packet's bytes arrive. write copies and clears them before
        // anything else.
        boolean nextChunk, nextBulk;
        // Stays -1 until learn matches a crux:api payload. Until then no chunk is rewritten.
        private int payloadId = -1;
        private int chunkId = -1;
        // holding is set by hold. done is set by the first release that runs. After that nothing
        // is queued again, and later releases do nothing.
        private boolean holding, done;
        // Captured on each write. release needs it to reach the channel's executor; null means
        // nothing has been written yet.
        private ChannelHandlerContext ctx;
        /** writes queued while holding: buffer, promise, chunk flag, bulk flag. */
        private final List<Object[]> queue = new ArrayList<>();

        Bytes(final CruxBukkit plugin, final UUID id) { this.plugin = plugin; this.id = id; }

        /** holds this player's outbound stream until release, at most eight seconds. */
        void hold(final Channel ch) {
            // Called from inject's event-loop task, so it runs on the same thread as write.
            holding = true;
            HOLDING.put(id, this);
            // The timeout path passes true, which also tells the cache the player is not
            // returning.
            ch.eventLoop().schedule(() -> release(true), 8, java.util.concurrent.TimeUnit.SECONDS);
        }

        /** flushes the queued writes; on timeout the player is marked as not returning. */
        void release(final boolean timeout) {
            // With no context, nothing has been written, so nothing was queued either, because
            // write sets ctx before queuing. The flags are set right away on the calling thread.
            final ChannelHandlerContext c = ctx;
            if (c == null) { holding = false; done = true; HOLDING.remove(id, this); return; }
            // The rest runs on the channel's executor, in turn with write. The done check makes
            // whichever of the manual release or the timeout runs first do the flush; the other
            // returns at once.
            c.executor().execute(() -> {
                if (done) return;
                done = true;
                holding = false;
                HOLDING.remove(id, this);
                if (timeout) plugin.crux.chunks.notReturning(id);
                // Queued buffers are replayed in order through out, each with the flags it was
                // queued with. If out throws, the original buffer is written with its promise
                // instead.
                for (final Object[] q : queue) {
                    try { out(c, (ByteBuf) q[0], (ChannelPromise) q[1], (boolean) q[2], (boolean) q[3]); }
                    catch (final RuntimeException e) { c.write(q[0], (ChannelPromise) q[1]); }
                }
                queue.clear();
                // Flushes that passed during the hold had nothing written to send, so the replayed
                // writes need this flush.
                c.flush();
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws Exception {
            // PaperPace.received is read on every call. When it is set, an inbound message of
            // exactly that class is reported to PaperPace.ack before being passed on.
            final Class<?> r = PaperPace.received;
            if (r != null && msg != null && msg.getClass() == r) PaperPace.ack(id, msg);
            super.channelRead(ctx, msg);
        }

        @Override
        public void write(final ChannelHandlerContext ctx, final Object msg, final ChannelPromise promise)
                throws Exception {
            // The flags are taken and cleared first, so none of the early returns below can leave
            // them set for the next packet.
            this.ctx = ctx;
            final boolean chunk = nextChunk, bulk = nextBulk;
            nextChunk = false; nextBulk = false;
            // Messages that aren't ByteBufs pass straight on and are never queued, even while
            // holding.
            if (broken || !(msg instanceof ByteBuf)) { super.write(ctx, msg, promise); return; }
            // While holding, up to 50000 buffers are queued with their promises and flags. Once
            // the queue has that many, further writes go through out directly.
            if (holding && !done && queue.size() < 50000) {
                queue.add(new Object[]{msg, promise, chunk, bulk});
                return;
            }
            try {
                out(ctx, (ByteBuf) msg, promise, chunk, bulk);
            } catch (final Throwable t) {
                // turn the cache off and still send the original bytes if they are alive.
                broken = true;
                plugin.getLogger().info("[Crux] chunk cache off: " + t);
                if (((ByteBuf) msg).refCnt() > 0) ctx.write(msg, promise);
            }
        }

        /** replaces a chunk packet the cache decides on with a crux:api payload; anything else passes through. */
        private void out(final ChannelHandlerContext ctx, final ByteBuf b, final ChannelPromise promise,
                         final boolean chunk, final boolean bulk) {
            // The packet id varint is read without moving the reader index, so the buffer can
            // still be written unchanged.
            final int start = b.readerIndex();
            final int[] len = new int[1];
            final int pid = varint(b, start, len);
            // Until the payload id is known, every packet with a readable id is offered to learn.
            if (payloadId < 0 && pid >= 0) learn(b, start + len[0], pid);
            if (chunk && pid >= 0 && payloadId >= 0) {
                if (bulk) { if (OLD17) outBulk17(ctx, b, promise, start + len[0]); else outBulk(ctx, b, promise, start + len[0]); return; }
                this.chunkId = pid;
                final ChunkCache cc = plugin.crux.chunks;
                final int body = start + len[0];
                final int end = b.writerIndex();
                final Terrain terrain = plugin.crux.terrain;
                terrain.version(MC, LAYOUT);
                final boolean obs = terrain.observing();
                // The packet passes unchanged when the cache is idle for this player and neither
                // measuring nor observing is on. It also passes when the body is shorter than the
                // 9 bytes for x, z and the full flag.
                if ((cc.idle(id) && !cc.measuring() && !obs) || end - body < 9) { ctx.write(b, promise); return; }
                final Player p = Bukkit.getPlayer(id);
                if (p == null) { ctx.write(b, promise); return; }
                final int cx = b.getInt(body), cz = b.getInt(body + 4);
                // Partial chunks pass unchanged, and so do pre-1.9 columns whose section mask at
                // body + 9 is zero or missing.
                if ((FULL_FLAG && !b.getBoolean(body + 8)) || (OLD_BULK && (end - body < 11 || b.getUnsignedShort(body + 9) == 0))) {
                    ctx.write(b, promise); return; }
                final String dim = dim(p.getWorld());
                final Long want = cc.known(id, dim, cx, cz);
                // Without a known hash for this column, work goes on only if the cache is
                // measuring, terrain is observing, or the player is a seed player.
                if (want == null && !cc.measuring() && !obs && !cc.seedPlayer(id)) { ctx.write(b, promise); return; }
                final byte[] raw = new byte[end - body];
                b.getBytes(body, raw);
                // The hash covers the canonical form: inflated data on 1.7, and the canonical
                // bytes otherwise. A null result means the packet was not understood, so it is
                // sent unchanged.
                final byte[] canon = OLD17 ? canon17(raw) : canonical(raw);
                if (canon == null) { ctx.write(b, promise); return; }
                final long h = ChunkCache.chunkHash(canon, 0, canon.length, LAYOUT);
                if (obs) terrain.observe(id, dim, cx, cz, canon, 0, canon.length, h);
                // Edits are fetched only when the cache returned a known hash for this column.
                final int[] edits = want == null ? null : ChunkEdits.get(p.getWorld().getEnvironment().getId(), cx, cz);
                // decide returns the payload bytes, or null to keep the original packet.
                final byte[] msg = cc.decide(id, dim, cx, cz, canon, 0, canon.length, LAYOUT, h, want, edits);
                // the 1.7 payload length is a signed short.
                if (msg == null || (OLD17 && msg.length > 32767)) { ctx.write(b, promise); return; }
                // The replaced buffer is released, and the payload takes over the caller's
                // promise.
                final ByteBuf o = payload(ctx, msg);
                b.release();
                ctx.write(o, promise);
                return;
            }
            ctx.write(b, promise);
        }

        /** 1.8 chunk bulk: split into single chunk packets, each replaced by a payload or sent as it is. */
        private void outBulk(final ChannelHandlerContext ctx, final ByteBuf b, final ChannelPromise promise, final int body) {
            final ChunkCache cc = plugin.crux.chunks;
            final int end = b.writerIndex();
            final Terrain terrain = plugin.crux.terrain;
            terrain.version(MC, LAYOUT);
            final boolean obs = terrain.observing();
            final Player p = Bukkit.getPlayer(id);
            final boolean seed = cc.seedPlayer(id);
            if (p == null || (cc.idle(id) && !cc.measuring() && !obs) || end - body < 2) { ctx.write(b, promise); return; }
            // Body layout: bool sky, a varint count n, then n 10-byte records (int x, int z, u16
            // mask), then each column's data back to back. A count outside 1..4096, or too few
            // bytes for the records, leaves the bulk as it is.
            int at = body;
            final boolean sky = b.getBoolean(at++);
            final int[] len = new int[1];
            final int n = varint(b, at, len);
            if (n <= 0 || n > 4096) { ctx.write(b, promise); return; }
            at += len[0];
            if (end - at < n * 10) { ctx.write(b, promise); return; }
            final int[] xs = new int[n], zs = new int[n], ms = new int[n];
            for (int i = 0; i < n; i++, at += 10) {
                xs[i] = b.getInt(at); zs[i] = b.getInt(at + 4); ms[i] = b.getUnsignedShort(at + 8);
            }
            final String dim = dim(p.getWorld());
            final int dimId = p.getWorld().getEnvironment().getId();
            // every column is decided before anything is written, so a bad size leaves the bulk untouched.
            final byte[][] canon = new byte[n][];
            final byte[][] use = new byte[n][];
            int hits = 0;
            for (int i = 0; i < n; i++) {
                // Size from the mask: 10240 bytes per set section, plus 2048 more with sky light,
                // plus 256 per column. For example, mask 0x0007 with sky gives 3 × 12288 + 256 =
                // 37120.
                final int sz = Integer.bitCount(ms[i]) * (10240 + (sky ? 2048 : 0)) + 256;
                if (sz > end - at) { ctx.write(b, promise); return; }
                // length of the varint size prefix
                final int vl = sz < 128 ? 1 : sz < 16384 ? 2 : sz < 2097152 ? 3 : 4;
                // Builds a single-chunk body of x, z, full flag 1, u16 mask, varint size, then the
                // data, for 11 + vl + sz bytes. For example, sz 37120 needs vl 3, giving 37134
                // bytes.
                final byte[] c = new byte[11 + vl + sz];
                final ByteBuffer w = ByteBuffer.wrap(c);
                w.putInt(xs[i]).putInt(zs[i]).put((byte) 1).putShort((short) ms[i]);
                // The size is written as a varint, seven bits per byte with the high bit marking
                // more, the same encoding as writeVarint.
                int vv = sz; do { final int v = vv & 0x7f; vv >>>= 7; w.put((byte) (vv != 0 ? v | 0x80 : v)); } while (vv != 0);
                b.getBytes(at, c, w.position(), sz);
                at += sz;
                canon[i] = c;
                // columns without sections are passed on as they are.
                if (ms[i] == 0) continue;
                final Long want = cc.known(id, dim, xs[i], zs[i]);
                // seed was read once before the loop and applies to every column.
                if (want == null && !cc.measuring() && !obs && !seed) continue;
                final long h = ChunkCache.chunkHash(c, 0, c.length, LAYOUT);
                if (obs) terrain.observe(id, dim, xs[i], zs[i], c, 0, c.length, h);
                final int[] edits = want == null ? null : ChunkEdits.get(dimId, xs[i], zs[i]);
                use[i] = cc.decide(id, dim, xs[i], zs[i], c, 0, c.length, LAYOUT, h, want, edits);
                if (use[i] != null) hits++;
            }
            // nothing replaced: send the original bulk.
            if (hits == 0) { ctx.write(b, promise); return; }
            // Every column's bytes are now copied into canon, so the original bulk is no longer
            // needed.
            b.release();
            for (int i = 0; i < n; i++) {
                final ByteBuf o;
                if (use[i] != null) o = payload(ctx, use[i]);
                else {
                    // A column that isn't replaced goes out as its own chunk packet: id
                    // OLD_CHUNK_ID, then the canonical body.
                    o = ctx.alloc().buffer(1 + canon[i].length);
                    writeVarint(o, OLD_CHUNK_ID);
                    o.writeBytes(canon[i]);
                }
                // the last write completes the caller's promise; the others must have their own.
                ctx.write(o, i == n - 1 ? promise : ctx.newPromise());
            }
        }

        /** 1.7 chunk bulk: short count, int data length, bool sky, zlib data, then n x (x, z, mask, add). */
        private void outBulk17(final ChannelHandlerContext ctx, final ByteBuf b, final ChannelPromise promise, final int body) {
            final ChunkCache cc = plugin.crux.chunks;
            final int end = b.writerIndex();
            final Terrain terrain = plugin.crux.terrain;
            terrain.version(MC, LAYOUT);
            final boolean obs = terrain.observing();
            final Player p = Bukkit.getPlayer(id);
            final boolean seed = cc.seedPlayer(id);
            if (p == null || (cc.idle(id) && !cc.measuring() && !obs) || end - body < 7) { ctx.write(b, promise); return; }
            // The count is read as a signed short. n <= 0, a negative data length, or metadata
            // running past the end all leave the bulk unchanged.
            final int n = b.getShort(body);
            final int clen = b.getInt(body + 2);
            final boolean sky = b.getBoolean(body + 6);
            final int meta = body + 7 + clen;
            if (n <= 0 || clen < 0 || meta + n * 12 > end) { ctx.write(b, promise); return; }
            final byte[] comp = new byte[clen];
            b.getBytes(body + 7, comp);
            // All the bulk's data is inflated once, and each column is sliced from it in metadata
            // order.
            final byte[] all = inflate(comp, 0, clen);
            if (all == null) { ctx.write(b, promise); return; }
            final String dim = dim(p.getWorld());
            final int dimId = p.getWorld().getEnvironment().getId();
            // every column is decided before anything is written, so a bad size leaves the bulk untouched.
            final byte[][] canon = new byte[n][];
            final byte[][] use = new byte[n][];
            int hits = 0, at = 0;
            for (int i = 0; i < n; i++) {
                final int q = meta + i * 12;
                final int x = b.getInt(q), z = b.getInt(q + 4), mask = b.getUnsignedShort(q + 8), add = b.getUnsignedShort(q + 10);
                // 8192 bytes per set mask section, plus 2048 more with sky, plus 2048 per set add
                // bit, plus 256. For example, mask 0x0003, add 0, with sky gives 2 × 10240 + 256 =
                // 20736.
                final int sz = Integer.bitCount(mask) * (4096 * 2 + (sky ? 2048 : 0)) + Integer.bitCount(add) * 2048 + 256;
                if (sz > all.length - at) { ctx.write(b, promise); return; }
                // Same shape as canon17's output: 13 header bytes, the uncompressed length, then
                // the data, so the hashes agree with single 1.7 chunks.
                final byte[] c = new byte[17 + sz];
                final ByteBuffer w = ByteBuffer.wrap(c);
                w.putInt(x).putInt(z).put((byte) 1).putShort((short) mask).putShort((short) add)
                    .putInt(sz).put(all, at, sz);
                at += sz;
                canon[i] = c;
                if (mask == 0) continue;
                final Long want = cc.known(id, dim, x, z);
                if (want == null && !cc.measuring() && !obs && !seed) continue;
                final long h = ChunkCache.chunkHash(c, 0, c.length, LAYOUT);
                if (obs) terrain.observe(id, dim, x, z, c, 0, c.length, h);
                final int[] edits = want == null ? null : ChunkEdits.get(dimId, x, z);
                use[i] = cc.decide(id, dim, x, z, c, 0, c.length, LAYOUT, h, want, edits);
                // the 1.7 payload length is a signed short.
                if (use[i] != null && use[i].length > 32767) use[i] = null;
                if (use[i] != null) hits++;
            }
            if (hits == 0) { ctx.write(b, promise); return; }
            b.release();
            for (int i = 0; i < n; i++) {
                final ByteBuf o;
                if (use[i] != null) o = payload(ctx, use[i]);
                else {
                    final byte[] c = canon[i];
                    // A column that isn't replaced is recompressed. 18 bytes cover the one-byte
                    // packet id, the 13 header bytes and the 4-byte compressed length.
                    final byte[] d = deflate(c, 17, c.length - 17);
                    o = ctx.alloc().buffer(18 + d.length);
                    writeVarint(o, OLD_CHUNK_ID);
                    o.writeBytes(c, 0, 13);
                    o.writeInt(d.length);
                    o.writeBytes(d);
                }
                ctx.write(o, i == n - 1 ? promise : ctx.newPromise());
            }
        }

        /** one framed payload: id, channel string, [len16 on 1.7], message. */
        private ByteBuf payload(final ChannelHandlerContext ctx, final byte[] m) {
            // out calls this only once payloadId is known. The capacity is an initial size; the
            // buffer grows if the varints are longer.
            final ByteBuf o = ctx.alloc().buffer(10 + CHANNEL.length + m.length);
            writeVarint(o, payloadId);
            writeVarint(o, CHANNEL.length);
            o.writeBytes(CHANNEL);
            if (OLD17) o.writeShort(m.length);
            o.writeBytes(m);
            return o;
        }

        /** learns the plugin-message packet id from the first outgoing crux:api payload. */
        private void learn(final ByteBuf b, final int at, final int pid) {
            // Expects a one-byte length equal to the channel name's length, followed by exactly
            // the name's bytes. Anything else leaves payloadId unknown.
            if (b.writerIndex() - at < 1 + CHANNEL.length || b.getByte(at) != CHANNEL.length) return;
            for (int i = 0; i < CHANNEL.length; i++)
                if (b.getByte(at + 1 + i) != CHANNEL[i]) return;
            payloadId = pid;
        }
    }

    /** 1.7 chunk packet: inflates the section data so the hash sees uncompressed bytes. */
    // [int x][int z][bool full][u16 mask][u16 add][int clen][zlib data]; only full chunks are used.
    static byte[] canon17(final byte[] raw) {
        // Rejects input shorter than the 17-byte header, and partial chunks, whose byte 8 (the
        // full flag) is zero.
        if (raw.length < 17 || raw[8] == 0) return null;
        final int clen = ByteBuffer.wrap(raw, 13, 4).getInt();
        if (clen < 0 || 17 + clen > raw.length) return null;
        final byte[] d = inflate(raw, 17, clen);
        if (d == null) return null;
        if (ChunkCache.TESTING) odd17(raw, d);
        // Keeps the 13-byte header, then the inflated length and data. For example, clen 900
        // inflating to 20736 bytes yields a 20753-byte array.
        final byte[] c = new byte[17 + d.length];
        System.arraycopy(raw, 0, c, 0, 13);
        ByteBuffer.wrap(c, 13, 4).putInt(d.length);
        System.arraycopy(d, 0, c, 17, d.length);
        return c;
    }

    /**
     * Counts every chunk odd17 checks, whether or not its length matches.
     */
    private static final java.util.concurrent.atomic.AtomicInteger ODD17 = new java.util.concurrent.atomic.AtomicInteger();
    // test builds: logs 1.7 chunks whose inflated length matches neither the sky nor the no-sky size.
    private static void odd17(final byte[] raw, final byte[] d) {
        final ByteBuffer h = ByteBuffer.wrap(raw);
        final int x = h.getInt(0), z = h.getInt(4);
        final int mask = h.getShort(9) & 0xffff, add = h.getShort(11) & 0xffff;
        // Add sections count only where the mask bit is also set. as18 is only logged for
        // comparison.
        final int n = Integer.bitCount(mask), na = Integer.bitCount(add & mask);
        final int sky = n * 10240 + na * 2048 + 256, nosky = n * 8192 + na * 2048 + 256;
        final int k = ODD17.incrementAndGet();
        final int as18 = n * 12288 + 256;
        if (d.length == sky || d.length == nosky) return;
        // After 2000 checks, an odd chunk is logged only when the counter is a multiple of 50.
        if (k > 2000 && ODD17.get() % 50 != 0) return;
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(24, d.length); i++) sb.append(String.format("%02x", d[i] & 0xff));
        int tz = 0; for (int i = d.length - 1; i >= 0 && d[i] == 0; i--) tz++;
        Bukkit.getLogger().info("[Crux] srvtest cc17 odd " + x + "," + z + " mask " + Integer.toHexString(mask) + " add "
            + Integer.toHexString(add) + " len " + d.length + " sky17 " + sky + " nosky17 " + nosky + " as18 " + as18
            + " head " + sb + " tailZeros " + tz + " seen " + k);
    }

    /**
     * Returns null unless the stream reaches its end, so truncated input, a preset dictionary or
     * corrupt data all give null. The finally block ends the Inflater on every path, freeing its
     * native memory.
     */
    private static byte[] inflate(final byte[] in, final int off, final int len) {
        final java.util.zip.Inflater inf = new java.util.zip.Inflater();
        try {
            inf.setInput(in, off, len);
            final java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream(Math.max(1024, len * 4));
            final byte[] buf = new byte[16384];
            while (!inf.finished()) {
                final int k = inf.inflate(buf);
                // Zero output while needing input or a dictionary means no progress is possible.
                // Without the break, the loop would never end.
                if (k == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                o.write(buf, 0, k);
            }
            return inf.finished() ? o.toByteArray() : null;
        } catch (final java.util.zip.DataFormatException e) {
            return null;
        } finally {
            inf.end();
        }
    }

    private static byte[] deflate(final byte[] in, final int off, final int len) {
        final java.util.zip.Deflater d = new java.util.zip.Deflater(java.util.zip.Deflater.DEFAULT_COMPRESSION);
        try {
            d.setInput(in, off, len);
            // finish is called before the loop so that deflate emits all output and finally
            // reports finished.
            d.finish();
            final java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream(len / 3 + 64);
            final byte[] buf = new byte[16384];
            while (!d.finished()) o.write(buf, 0, d.deflate(buf));
            return o.toByteArray();
        } finally {
            d.end();
        }
    }

    /**
     * Reads at most five bytes without moving the reader index. Returns -1 if the buffer ends
     * first or the fifth byte still has its continuation bit. For example, bytes 0xAC 0x02 give 44
     * + (2 << 7) = 300, with len 2.
     */
    private static int varint(final ByteBuf b, final int at, final int[] len) {
        int v = 0;
        for (int i = 0; i < 5; i++) {
            if (at + i >= b.writerIndex()) return -1;
            final byte k = b.getByte(at + i);
            v |= (k & 0x7f) << (7 * i);
            if ((k & 0x80) == 0) { len[0] = i + 1; return v; }
        }
        return -1;
    }

    /**
     * The unsigned shift makes a negative value end after five bytes instead of looping.
     */
    private static void writeVarint(final ByteBuf o, int v) {
        do { final int b = v & 0x7f; v >>>= 7; o.writeByte(v != 0 ? b | 0x80 : b); } while (v != 0);
    }

    static byte[] canonical(final byte[] raw) {
        // Otherwise the same array comes back, with no copy.
        return HEIGHTMAP_MAP && LAYOUT == 0 ? sortHeightmaps(raw) : raw;
    }

    /**
     * Orders the heightmap entries by type, copying bytes as they are: no re-encoding, so a bad parse
     * returns the input unchanged.
     */
    static byte[] sortHeightmaps(final byte[] raw) {
        // must never raise: readVarint and byte-exact parsing, bail to `raw` on anything unsure.
        final ByteBuffer in = ByteBuffer.wrap(raw);
        in.position(8); // x, z
        // Entry count, accepted only from 0 to 32.
        final int n = readVarint(in);
        if (n < 0 || n > 32) return raw;
        // Each span holds one entry's type and its start and end offsets: a varint type, a varint
        // long count, then count × 8 bytes.
        final List<int[]> spans = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            final int s = in.position();
            final int type = readVarint(in), longs = readVarint(in);
            // Capping longs at 4096 keeps longs * 8 from overflowing the remaining check.
            if (type < 0 || longs < 0 || longs > 4096 || in.remaining() < longs * 8) return raw;
            in.position(in.position() + longs * 8);
            spans.add(new int[]{type, s, in.position()});
        }
        final int mapEnd = in.position();
        final List<int[]> sorted = new ArrayList<>(spans);
        // List.sort is stable, so entries with the same type keep their order.
        sorted.sort((a, c) -> Integer.compare(a[0], c[0]));
        // Input already in order returns the same array. With n of 0 both lists are empty and
        // return here, so spans is never empty below.
        if (sorted.equals(spans)) return raw;
        // The clone keeps every byte outside the heightmap region, and only that region is
        // rewritten.
        final byte[] out = raw.clone();
        int w = spans.get(0)[1];
        for (final int[] s : sorted) {
            System.arraycopy(raw, s[1], out, w, s[2] - s[1]);
            w += s[2] - s[1];
        }
        // the spans must be contiguous; anything else is not a shape to trust
        return w == mapEnd ? out : raw;
    }

    /**
     * Unlike varint, this moves the buffer position. It returns -1 at the end of data or after
     * five bytes that all have the continuation bit set.
     */
    private static int readVarint(final ByteBuffer in) {
        int v = 0;
        for (int i = 0; i < 5; i++) {
            if (!in.hasRemaining()) return -1;
            final byte k = in.get();
            v |= (k & 0x7f) << (7 * i);
            if ((k & 0x80) == 0) return v;
        }
        return -1;
    }
}
