// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** A task of the scheduler: due at a tick, then every period ticks (0: once). */
final class STask implements BukkitTask {
    final int id;
    final Plugin plugin;
    final Runnable run;
    final boolean sync;
    final long period;
    volatile long next;
    volatile boolean cancelled;
    /** Ran at least once. */
    volatile boolean ran;

    STask(int id, Plugin plugin, Runnable run, boolean sync, long next, long period) {
        this.id = id; this.plugin = plugin; this.run = run; this.sync = sync; this.next = next; this.period = period;
    }

    @Override public int getTaskId() { return id; }
    @Override public Plugin getOwner() { return plugin; }
    @Override public boolean isSync() { return sync; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void cancel() { cancelled = true; }
}
