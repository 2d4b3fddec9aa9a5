// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the thread that owns an entity; "retired" runs instead when the entity is gone by then. */
public interface EntityScheduler {
    boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay);
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks);
}
