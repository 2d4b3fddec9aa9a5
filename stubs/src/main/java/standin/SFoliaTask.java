// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.plugin.Plugin;

/** A region-scheduler task over a scheduler task. */
final class SFoliaTask implements ScheduledTask {
    volatile STask task;
    private final Plugin plugin;
    private final boolean repeating;

    SFoliaTask(Plugin plugin, boolean repeating) { this.plugin = plugin; this.repeating = repeating; }

    @Override public Plugin getOwningPlugin() { return plugin; }
    @Override public boolean isRepeatingTask() { return repeating; }
    @Override public boolean isCancelled() { return task.cancelled; }

    @Override public CancelledState cancel() {
        if (task.cancelled) return repeating && task.ran ? CancelledState.NEXT_RUNS_CANCELLED_ALREADY : CancelledState.CANCELLED_ALREADY;
        if (!repeating && task.ran) return CancelledState.ALREADY_EXECUTED;
        task.cancel();
        return repeating && task.ran ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.CANCELLED_BY_CALLER;
    }
}
