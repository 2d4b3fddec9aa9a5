/*
 * Resolves the scheduler's raisePriority method and the HIGH and HIGHER constants by reflection,
 * then has the plugin run tick every 20 ticks. Each pass raises a 13 by 13 chunk square around a
 * player only when that player's key in LAST changed. tick only runs after start fully succeeds,
 * since it uses the fields start sets.
 */
package crux.server.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Near-first request priority: every 20 ticks, raise the chunk task priority around each online
 *  player, HIGHER within 3 chunks and HIGH out to 6. */
final class PaperNearFirst {
  private PaperNearFirst() {}

  private static Field fScheduler;
  private static Method mHandle, mRaise;
  private static Object high, higher;

  private static final Map<UUID, Long> LAST = new HashMap<>();
  static volatile long raised;

  static String start(CruxBukkit p) {
    if (!Boolean.parseBoolean(System.getProperty("crux.paper.nearFirst", "true")))
      return "near-first off (flag)";
    try {
      ClassLoader cl = Bukkit.getServer().getClass().getClassLoader();
      // Loaded without initialising; a missing class throws and turns near-first off.
      Class.forName("io.papermc.paper.chunk.PlayerChunkLoader", false, cl); // presence check only
      Class<?> sched = Class.forName("io.papermc.paper.chunk.system.scheduling.ChunkTaskScheduler", false, cl);
      Class<?> prio = Class.forName("ca.spottedleaf.concurrentutil.executor.standard.PrioritisedExecutor$Priority", false, cl);
      for (Object o : prio.getEnumConstants()) {
        String n = ((Enum<?>) o).name();
        if (n.equals("HIGH")) high = o;
        else if (n.equals("HIGHER")) higher = o;
      }
      if (high == null || higher == null) return "near-first off (no priority)";
      mRaise = sched.getMethod("raisePriority", int.class, int.class, prio);
      // The scheduler field is found on the first world's handle class and read from every world's
      // handle in tick; no worlds throws IndexOutOfBoundsException, caught below.
      World w0 = Bukkit.getWorlds().get(0);
      mHandle = w0.getClass().getMethod("getHandle");
      Object lv = mHandle.invoke(w0);
      fScheduler = lv.getClass().getField("chunkTaskScheduler");
    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
      return "near-first off (" + e.getClass().getSimpleName() + ")";
    }
    p.repeat(20, PaperNearFirst::tick);
    return "near-first on";
  }

  private static void tick() {
    long now = System.currentTimeMillis();
    try {
      for (Player pl : Bukkit.getOnlinePlayers()) {
        Location l = pl.getLocation();
        int cx = l.getBlockX() >> 4, cz = l.getBlockZ() >> 4;
        // Re-raise on move and on a 2s clock.
        long k = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL) ^ (now / 2000);
        Long was = LAST.put(pl.getUniqueId(), k);
        // Unboxes was, so this compares values, not references.
        if (was != null && was == k) continue;
        Object sched = fScheduler.get(mHandle.invoke(pl.getWorld()));
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
          // Ring distance decides the priority: dx -4, dz 2 gives r 4, so HIGH.
          int r = Math.max(Math.abs(dx), Math.abs(dz));
          mRaise.invoke(sched, cx + dx, cz + dz, r <= 3 ? higher : high);
        }
        raised++;
      }
      // Clearing drops departed players' keys and makes every player re-raise next pass.
      if (LAST.size() > 4 * Math.max(16, Bukkit.getOnlinePlayers().size())) LAST.clear();
    } catch (ReflectiveOperationException | RuntimeException ignored) {}
  }
}
