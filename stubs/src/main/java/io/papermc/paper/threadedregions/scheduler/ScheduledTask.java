// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

/** A task scheduled on one of the region-aware schedulers. */
public interface ScheduledTask {
    Plugin getOwningPlugin();
    boolean isRepeatingTask();
    CancelledState cancel();
    boolean isCancelled();

    /** What {@link #cancel()} did. */
    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY }
}
