// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** An entity's scheduler: tasks run on the main thread while the entity exists; "retired" runs instead once it is gone. */
final class SEntityScheduler implements EntityScheduler {
    private final SEntity entity;

    SEntityScheduler(SEntity entity) { this.entity = entity; }

    private ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay, long period) {
        if (!entity.isValid()) return null;
        SFoliaTask t = new SFoliaTask(plugin, period > 0);
        t.task = entity.server.scheduler().add(plugin, () -> {
            if (!entity.isValid()) {
                t.task.cancel();
                if (retired != null) retired.run();
                return;
            }
            task.accept(t);
        }, true, delay, period);
        return t;
    }

    @Override public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
        SFolia.checkDelay(delay, "Delay");
        return schedule(plugin, t -> run.run(), retired, delay, 0) != null;
    }

    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) { return schedule(plugin, task, retired, 1, 0); }

    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
        SFolia.checkDelay(delay, "Delay");
        return schedule(plugin, task, retired, delay, 0);
    }

    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelay, long period) {
        SFolia.checkDelay(initialDelay, "Initial delay");
        SFolia.checkDelay(period, "Period");
        return schedule(plugin, task, retired, initialDelay, period);
    }
}
