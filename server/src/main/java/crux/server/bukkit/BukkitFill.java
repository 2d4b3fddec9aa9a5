package crux.server.bukkit;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.BitSet;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** Far-view fills: chunks loaded (or generated) on request and encoded as the server's chunk packet body. */
final class BukkitFill {
    private BukkitFill() {}

    private static volatile Boolean supported;

    /** Whether the server loads chunks asynchronously: World.getChunkAtAsync(int, int, boolean) (Paper). */
    static boolean supported(CruxBukkit plugin) {
        Boolean s = supported;
        if (s == null) {
            try {
                World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class);
                s = true;
            } catch (NoSuchMethodException e) {
                s = false;
            }
            supported = s;
        }
        return s;
    }

    /** The loaded world whose dimension key is dim, or null. */
    private static World world(String dim) {
        for (World w : Bukkit.getWorlds()) if (ChunkCacheNet.dim(w).equals(dim)) return w;
        return null;
    }

    /** Loads the chunk without generating it; completes with whether it exists. */
    static CompletableFuture<Boolean> load(String dim, int cx, int cz) {
        World w = world(dim);
        if (w == null) return CompletableFuture.completedFuture(false);
        try {
            return w.getChunkAtAsync(cx, cz, false).handle((c, e) -> c != null);
        } catch (RuntimeException e) {
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * The loaded chunk's packet body: a ClientboundLevelChunkWithLightPacket made from the level
     * chunk of the world's handle (the ServerLevel) and written into the buffer its writer takes,
     * all by reflection. Null when the chunk is not loaded or anything fails.
     */
    static byte[] take(String dim, int cx, int cz) {
        World w = world(dim);
        if (w == null || !w.isChunkLoaded(cx, cz)) return null;
        ByteBuf buf = null;
        try {
            Object handle = w.getClass().getMethod("getHandle").invoke(w);
            Object level = handle.getClass().getMethod("getChunk", int.class, int.class).invoke(handle, cx, cz);
            Class<?> type = Class.forName("net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket",
                    false, level.getClass().getClassLoader());
            Object packet = null;
            for (Constructor<?> k : type.getConstructors()) {
                Class<?>[] t = k.getParameterTypes();
                if (t.length == 4 && t[0].isInstance(level) && t[2] == BitSet.class && t[3] == BitSet.class) {
                    packet = k.newInstance(level, lightEngine(level), null, null);
                    break;
                }
            }
            if (packet == null) return null;
            for (Method m : type.getDeclaredMethods()) {
                Class<?> t = m.getParameterCount() == 1 ? m.getParameterTypes()[0] : null;
                if (!m.getName().equals("write") || t == null || !ByteBuf.class.isAssignableFrom(t)) continue;
                m.setAccessible(true);
                buf = Unpooled.buffer();
                // A writer taking the server's own buffer gets one made around buf: FriendlyByteBuf(ByteBuf)
                // to 1.20.4, RegistryFriendlyByteBuf(ByteBuf, RegistryAccess) with the level's registries since.
                Object into = buf;
                if (!t.isInstance(buf)) try { into = t.getConstructor(ByteBuf.class).newInstance(buf); }
                catch (NoSuchMethodException e) {
                    Object reg = handle.getClass().getMethod("registryAccess").invoke(handle);
                    for (Constructor<?> k : t.getConstructors())
                        if (k.getParameterCount() == 2 && k.getParameterTypes()[1].isInstance(reg)) into = k.newInstance(buf, reg);
                }
                m.invoke(packet, into);
                byte[] out = new byte[buf.readableBytes()];
                buf.readBytes(out);
                return out;
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        } finally {
            if (buf != null) buf.release();
        }
    }

    /** chunk.getLevel().getLightEngine() where the chunk has them, else null. */
    private static Object lightEngine(Object chunk) {
        try {
            Object level = chunk.getClass().getMethod("getLevel").invoke(chunk);
            return level.getClass().getMethod("getLightEngine").invoke(level);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Loads the chunk of that world, generating it when missing. */
    static void gen(String world, int cx, int cz) {
        World w = Bukkit.getWorld(world);
        if (w != null) w.getChunkAtAsync(cx, cz, true);
    }
}
