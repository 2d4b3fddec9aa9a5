package crux.server.bukkit;

import crux.server.core.Host;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

// Folia scheduling and region-ownership helpers.
final class Folia {
  private Folia() {}

  static void entity(Plugin p, Player pl, Runnable r) {
    // With a null retired callback, nothing runs if the player entity is removed before the task
    // is due.
    pl.getScheduler().run(p, t -> r.run(), null);
  }

  static void entityLater(Plugin p, Player pl, Runnable r, long delay) {
    pl.getScheduler().runDelayed(p, t -> r.run(), null, delay);
  }

  static void later(Plugin p, Runnable r, long delay) {
    // Zero or negative delays are clamped to one tick, because the delayed schedulers take a delay
    // of at least 1.
    Bukkit.getGlobalRegionScheduler().runDelayed(p, t -> r.run(), Math.max(1, delay));
  }

  static void global(Plugin p, Runnable r) {
    Bukkit.getGlobalRegionScheduler().execute(p, r);
  }

  static void region(Plugin p, Location at, Runnable r) {
    Bukkit.getRegionScheduler().execute(p, at, r);
  }

  static void regionLater(Plugin p, Location at, Runnable r, long delay) {
    Bukkit.getRegionScheduler().runDelayed(p, at, t -> r.run(), Math.max(1, delay));
  }

  static boolean owns(Location at) {
    return Bukkit.isOwnedByCurrentRegion(at);
  }

  // Global repeating task. Returns a cancel handle so callers can stop what they started.
  static Runnable repeat(Plugin p, Runnable r, long initialDelay, long period) {
    ScheduledTask t = Bukkit.getGlobalRegionScheduler().runAtFixedRate(p, x -> r.run(), Math.max(1, initialDelay), Math.max(1, period));
    return t::cancel;
  }

  // Random teleport on Folia: load each candidate column's chunk async, then check the column
  // on its own region: the floor must satisfy the ground predicate, with air at feet and head.
  // Failed columns advance to the next candidate. done.accept(null) on exhaustion.
  static void rtp(Plugin p, World w, List<int[]> cand, int i, Predicate<String> ground, Consumer<int[]> done) {
    rtp(p, w, cand, i, ground, done, (at, r) -> region(p, at, r));
  }

  // Same walk with the dispatch pluggable; the overload above dispatches in-region.
  static void rtp(Plugin p, World w, List<int[]> cand, int i, Predicate<String> ground, Consumer<int[]> done, BiConsumer<Location, Runnable> run) {
    // An empty list, or running past the last candidate, ends with null.
    if (i >= cand.size()) { done.accept(null); return; }
    int[] c = cand.get(i);
    // Block coordinates shift to chunk coordinates, flooring negatives, e.g. -1 >> 4 = -1. The
    // completion thread is arbitrary, so the column check is dispatched to the region owning the
    // column. y = 0 only selects that region.
    w.getChunkAtAsync(c[0] >> 4, c[1] >> 4, true).whenComplete((chunk, err) -> run.accept(new Location(w, c[0], 0, c[1]), () -> {
      if (err != null) { rtp(p, w, cand, i + 1, ground, done, run); return; }
      int y = w.getHighestBlockYAt(c[0], c[1]);
      // If the highest block reads as air, the floor is taken one block lower. The y > 0 guard
      // stops it from stepping down at 0.
      if (y > 0 && w.getBlockAt(c[0], y, c[1]).getType() == Material.AIR) y--;
      String g = Old.state(w.getBlockAt(c[0], y, c[1]));
      String feet = Old.state(w.getBlockAt(c[0], y + 1, c[1]));
      String head = Old.state(w.getBlockAt(c[0], y + 2, c[1]));
      // The result is the feet position, one above the floor.
      if (ground.test(g) && Host.isAir(feet) && Host.isAir(head)) done.accept(new int[] {c[0], y + 1, c[1]});
      else rtp(p, w, cand, i + 1, ground, done, run);
    }));
  }
}
