// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the region that owns a location. Delays are in ticks, at least 1. */
public interface RegionScheduler {
    void execute(Plugin plugin, Location location, Runnable run);
    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);
    ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks);
    ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
