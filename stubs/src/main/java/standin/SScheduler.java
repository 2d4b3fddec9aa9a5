// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run on the main thread when their tick comes; async ones on a pool thread then. */
final class SScheduler implements BukkitScheduler {
    private final SServer server;
    private final AtomicInteger ids = new AtomicInteger(1);
    private final PriorityQueue<STask> queue = new PriorityQueue<>((a, b) -> a.next != b.next ? Long.compare(a.next, b.next) : Integer.compare(a.id, b.id));
    private final AtomicInteger asyncThreads = new AtomicInteger(1);
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stand-in Scheduler Thread - " + asyncThreads.getAndIncrement());
        t.setDaemon(true);
        return t;
    });

    SScheduler(SServer server) { this.server = server; }

    STask add(Plugin plugin, Runnable run, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (run == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        STask t = new STask(ids.getAndIncrement(), plugin, run, sync, server.currentTick() + Math.max(1, delay), period);
        synchronized (queue) { queue.add(t); }
        return t;
    }

    /** Runs (or starts) every task due by this tick; on the main thread. */
    void heartbeat(long tick) {
        while (true) {
            STask t;
            synchronized (queue) {
                t = queue.peek();
                if (t == null || t.next > tick) return;
                queue.poll();
            }
            if (t.cancelled) continue;
            if (t.period > 0) {
                t.next = tick + t.period;
                synchronized (queue) { queue.add(t); }
            }
            t.ran = true;
            if (t.sync) run(t);
            else async.execute(() -> run(t));
        }
    }

    private void run(STask t) {
        try {
            t.run.run();
        } catch (Throwable e) {
            server.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.plugin.getName() + " generated an exception", e);
        }
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, true, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, true, delay, 0); }
    /**
     * A zero or negative period becomes 1 here, so the task repeats every tick, as in
     * runTaskTimerAsynchronously below; Bukkit's scheduler also turns a period of 0 into 1, but
     * treats a negative period as a task that runs only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, r, false, 0, 0); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return add(p, r, false, delay, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, false, delay, Math.max(1, period)); }

    @Override public void cancelTask(int id) {
        synchronized (queue) { for (STask t : queue) if (t.id == id) t.cancelled = true; }
    }

    @Override public void cancelTasks(Plugin plugin) {
        synchronized (queue) { for (STask t : queue) if (t.plugin == plugin) t.cancelled = true; }
    }

    @Override public boolean isQueued(int id) {
        synchronized (queue) { for (STask t : queue) if (t.id == id && !t.cancelled) return true; }
        return false;
    }

    void shutdown() { async.shutdownNow(); }
}
