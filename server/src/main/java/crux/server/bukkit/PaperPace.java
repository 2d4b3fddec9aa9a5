package crux.server.bukkit;

import crux.server.core.ChunkCache;
import crux.server.core.Crux;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import xyz.wagyourtail.jvmdg.j11.NestHost;
import xyz.wagyourtail.jvmdg.j11.NestMembers;

/**
 * Paper pacer: wraps paced chunk sends in the vanilla chunk-batch protocol
 * (start / finished packets) and limits them by the client's acked rate.
 *
 * crux.paper.pace=false is the off-switch.
 */
@NestMembers(PaperPace.State.class)
final class PaperPace {
    private PaperPace() {}

    /** Per connection; synchronized on the instance. */
    @NestHost(PaperPace.class)
    static final class State {
        final UUID id; final Object conn; final Method send;
        /**
         * desired starts at 9 chunks per tick until an ack reports the client's rate. maxUnack
         * starts at 1, so only one batch may be outstanding before the first ack. allow of
         * Integer.MAX_VALUE means no limit while unpaced.
         */
        float desired = 9, quota; int unack, maxUnack = 1, allow = Integer.MAX_VALUE, n;
        boolean paced; long lastBatch;      // paced == seed is on and the player is capable
        State(UUID id, Object conn, Method send) { this.id = id; this.conn = conn; this.send = send; }
    }

    static volatile boolean on;
    static volatile CruxBukkit plugin;
    static volatile Class<?> received;

    private static Constructor<?> finished;
    private static Object startPacket;
    private static Method recvValue;
    private static Field fPlayer;
    private static Class<?> loaderClass;
    private static Method mBukkit;

    /**
     * Weak keys let a dropped loader's state be collected. quit only clears BY_PLAYER.
     */
    private static final Map<Object, State> BY_LOADER = new WeakHashMap<>();
    private static final Map<UUID, State> BY_PLAYER = new ConcurrentHashMap<>();

    static volatile long deferred, batches, acks, sentChunks;

    /** Install the sent-callback; returns a status token. */
    static String wire(CruxBukkit p, Class<?> bridge, ClassLoader mc) {
        if ("false".equals(System.getProperty("crux.paper.pace"))) return "pace off (flag)";
        try {
            String patched = patchedTag(String.valueOf(bridge.getField("patched").get(null)));
            // The tag is wrapped in commas so only a whole token matches: "a,sent" becomes
            // ",a,sent," and matches, while "unsent" does not.
            if (!patched.contains(",sent,")) return "pace off (not patched)";
            // Loaded without initializing. A missing batch packet class ends in the "no batches"
            // status.
            Class<?> s = Class.forName("net.minecraft.network.protocol.game."
                + "ClientboundChunkBatchStartPacket", false, mc);
            Class<?> f = Class.forName("net.minecraft.network.protocol.game."
                + "ClientboundChunkBatchFinishedPacket", false, mc);
            Class<?> r = Class.forName("net.minecraft.network.protocol.game."
                + "ServerboundChunkBatchReceivedPacket", false, mc);
            startPacket = startPacket(s);
            finished = f.getConstructor(int.class);
            // The non-static no-arg float getter carries the client's desired chunks per tick,
            // which ack reads.
            for (Method m : r.getDeclaredMethods())
                if (m.getParameterCount() == 0 && m.getReturnType() == float.class
                        && !Modifier.isStatic(m.getModifiers())) recvValue = m;
            if (recvValue == null) return "pace off (no ack value)";
            recvValue.setAccessible(true);
            received = r; plugin = p;
            // received and plugin are set before the callback is installed, and on is set last, so
            // a callback that passes the on check sees ready state.
            bridge.getField("SENT").set(null, MethodHandles.lookup().findStatic(PaperPace.class,
                "sent", MethodType.methodType(void.class, Object.class)));
            on = true; return "pace on";
        } catch (ClassNotFoundException ex) { return "pace off (no batches)"; }
        catch (Throwable t) { return offReason(String.valueOf(t)); }
    }

    // Public no-arg constructor, else a public static field holding the shared instance.
    private static Object startPacket(Class<?> s) throws Exception {
        try { return s.getConstructor().newInstance(); }
        catch (NoSuchMethodException ex) {
            for (Field fl : s.getFields())
                if (Modifier.isStatic(fl.getModifiers()) && fl.getType() == s)
                    return fl.get(null);
            throw ex;
        }
    }

    private static Crux crux() { CruxBukkit p = plugin; return p == null ? null : p.crux; }

    private static State state(Object loader) throws ReflectiveOperationException {
        State st = BY_LOADER.get(loader);
        if (st != null) return st;
        // The reflective field is cached per loader class and looked up again only when the class
        // changes.
        if (loaderClass != loader.getClass()) {
            fPlayer = loader.getClass().getDeclaredField("player");
            fPlayer.setAccessible(true); loaderClass = loader.getClass();
        }
        Object sp = fPlayer.get(loader);
        // UUID resolved via the Bukkit entity.
        if (mBukkit == null) mBukkit = sp.getClass().getMethod("getBukkitEntity");
        UUID id = ((Player) mBukkit.invoke(sp)).getUniqueId();
        Object conn = null; Method send = null;
        // Walks up the superclasses and takes the first field whose type is the game connection.
        for (Class<?> c = sp.getClass(); c != null && conn == null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                String n = f.getType().getName();
                if (n.endsWith("ServerGamePacketListenerImpl") || n.endsWith(".PlayerConnection")) {
                    f.setAccessible(true); conn = f.get(sp); break;
                }
            }
        if (conn == null) throw new NoSuchFieldException("player connection");
        send = sendMethod(conn.getClass());
        st = new State(id, conn, send);
        BY_LOADER.put(loader, st); BY_PLAYER.put(id, st);
        return st;
    }

    // The one-arg void method taking the central Packet type = send(Packet).
    // Prefers a method named "send", else the first match found.
    private static Method sendMethod(Class<?> c) throws NoSuchMethodException {
        Method any = null;
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
            for (Method m : k.getDeclaredMethods()) {
                if (m.getParameterCount() != 1 || m.getReturnType() != void.class
                        || Modifier.isStatic(m.getModifiers())) continue;
                if (!m.getParameterTypes()[0].getName().equals("net.minecraft.network.protocol.Packet"))
                    continue;
                m.setAccessible(true);
                if (m.getName().equals("send")) return m;
                if (any == null) any = m;
            }
        if (any == null) throw new NoSuchMethodException("send(Packet)");
        return any;
    }

    /** Start of this player's tick: decide whether it is paced and how many chunks it may send. */
    static void tick(Object loader) throws Throwable {
        if (!on) return;
        Crux c = crux(); State st = state(loader);
        synchronized (st) {
            st.n = 0;
            // Recomputed every tick, so turning the seed off or losing capability unpaces the
            // player on the next tick.
            st.paced = c != null && c.seed.on() && c.seed.capable(st.id);
            if (!st.paced) { st.allow = Integer.MAX_VALUE; return; }
            // No ack for over 5 seconds: treat the outstanding batches as lost.
            if (st.unack > 0 && System.currentTimeMillis() - st.lastBatch > 5000) st.unack = 0;
            // Before the first ack, maxUnack is 1, so a second batch waits for an ack or for the 5
            // s timeout.
            if (st.unack < st.maxUnack) {
                // Credit is capped at one tick's worth. With desired 9 and quota 0, quota and
                // allow become 9. With desired 0.25, quota goes 0.25, 0.5, 0.75, 1, so one chunk
                // goes out every fourth tick.
                st.quota = Math.min(st.quota + st.desired, Math.max(1f, st.desired));
                st.allow = (int) st.quota;
            } else st.allow = 0;
        }
    }

    /** True if this chunk send must be deferred; the first allowed send of a tick opens a batch. */
    static boolean defer(Object loader) throws Throwable {
        if (!on) return false;
        State st = BY_LOADER.get(loader);
        if (st == null) return false;
        synchronized (st) {
            if (!st.paced) return false;
            if (st.allow <= 0) { deferred++; return true; }
            st.allow--;
            // The start packet goes out just before the tick's first chunk, so a batch is opened
            // only when something is actually sent.
            if (st.n++ == 0) st.send.invoke(st.conn, startPacket);
            return false;
        }
    }

    /** End of the tick's sends: close the batch with a Finished packet if it sent anything. */
    static void sent(Object loader) throws Throwable {
        if (!on) return;
        State st = BY_LOADER.get(loader);
        if (st == null) return;
        synchronized (st) {
            if (st.n == 0) return;
            // The Finished packet carries the number of chunks in this batch.
            st.send.invoke(st.conn, finished.newInstance(st.n));
            st.unack++; st.quota -= st.n; sentChunks += st.n; st.n = 0;
            st.lastBatch = System.currentTimeMillis();
        }
        // 1-in-200 test log, gated on test mode.
        if (ChunkCache.TESTING && ++batches % 200 == 1) { Crux c = crux(); if (c != null)
            c.host.log(sentLog(batches, sentChunks, acks, deferred, st.desired)); }
    }

    /** A client acked a batch; credit the window and learn desired. */
    static void ack(UUID id, Object packet) {
        State st = BY_PLAYER.get(id);
        if (st == null) return;
        // Reflection failure gives NaN, which falls to the 0.01 floor below.
        float f; try { f = (float) recvValue.invoke(packet); } catch (ReflectiveOperationException e) { f = Float.NaN; }
        synchronized (st) {
            if (st.unack > 0) st.unack--;
            // Clamped to 0.01..64 chunks per tick. A NaN from the client also becomes 0.01.
            st.desired = Float.isNaN(f) ? 0.01f : Math.max(0.01f, Math.min(64f, f));
            if (st.unack == 0) st.quota = 1;   // pipe empty: can't build further credit
            // After the first ack, up to 10 batches may be outstanding.
            st.maxUnack = 10;
        }
        acks++;
    }

    static void quit(UUID id) { BY_PLAYER.remove(id); }

    private static String patchedTag(String s) { return "," + s + ","; }
    private static String offReason(String s) { return "pace off (" + s + ")"; }
    private static String sentLog(long batchCount, long chunkCount, long ackCount, long deferCount, float desired) { return "srvtest pace batches " + batchCount + " chunks " + chunkCount + " acks " + ackCount + " deferred " + deferCount + " desired " + desired; }
}
