// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** The global and region schedulers: one region here, the main thread. */
final class SFolia implements GlobalRegionScheduler, RegionScheduler {
    private final SScheduler scheduler;

    SFolia(SScheduler scheduler) { this.scheduler = scheduler; }

    static void checkDelay(long delay, String what) {
        if (delay < 1) throw new IllegalArgumentException(what + " must be at least 1 tick: " + delay);
    }

    ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        SFoliaTask t = new SFoliaTask(plugin, period > 0);
        t.task = scheduler.add(plugin, () -> task.accept(t), true, delay, period);
        return t;
    }

    @Override public void execute(Plugin plugin, Runnable run) { scheduler.add(plugin, run, true, 1, 0); }
    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, task, 1, 0); }

    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) {
        checkDelay(delay, "Delay");
        return schedule(plugin, task, delay, 0);
    }

    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period) {
        checkDelay(initialDelay, "Initial delay");
        checkDelay(period, "Period");
        return schedule(plugin, task, initialDelay, period);
    }

    @Override public void cancelTasks(Plugin plugin) { scheduler.cancelTasks(plugin); }

    /**
     * The Location is ignored and the task goes to the one main-thread queue, unlike Folia, which
     * runs it on the region that owns that location.
     */
    @Override public void execute(Plugin plugin, Location at, Runnable run) { execute(plugin, run); }
    @Override public ScheduledTask run(Plugin plugin, Location at, Consumer<ScheduledTask> task) { return run(plugin, task); }
    @Override public ScheduledTask runDelayed(Plugin plugin, Location at, Consumer<ScheduledTask> task, long delay) { return runDelayed(plugin, task, delay); }
    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Location at, Consumer<ScheduledTask> task, long initialDelay, long period) {
        return runAtFixedRate(plugin, task, initialDelay, period);
    }
}
