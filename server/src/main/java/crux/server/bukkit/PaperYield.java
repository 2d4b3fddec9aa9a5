package crux.server.bukkit;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lowers the priority of Paper's worker threads while a seed guest is present
 * (or always, by flag) and restores their original priorities otherwise.
 */
final class PaperYield {
    private PaperYield() {}

    /**
     * Weak keys drop threads that have been collected. Iterating a synchronizedMap requires
     * holding its lock, as restore does.
     */
    private static final Map<Thread, Integer> ORIG =
        Collections.synchronizedMap(new WeakHashMap<>());
    static volatile int lowered, restored;

    static String start(CruxBukkit p) {
        if ("keep".equals(System.getProperty("crux.paper.workerPrio")))
            return "worker priority keep (flag)";
        boolean all = "always".equals(System.getProperty("crux.paper.workerPrio"));
        // Re-evaluated on every repeat, so workers go back up once no guest is present.
        p.repeat(100, () -> {
            if (all || guest(p)) lower();
            else restore();
        });
        return all ? "worker priority low (always)" : "worker priority low when seed guest";
    }

    private static boolean guest(CruxBukkit p) {
        try { return p.crux != null && p.crux.seed.anyGuest(); }
        catch (Throwable t) { return true; }   // on error assume a guest: keep workers down
    }

    /** Raise everything we lowered back to its captured priority; returns count. */
    static int restore() {
        int n = 0;
        synchronized (ORIG) {
            for (Iterator<Map.Entry<Thread, Integer>> it = ORIG.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Thread, Integer> e = it.next();
                Thread t = e.getKey();
                // Removed before restoring, so a dead thread or a refused setPriority is not
                // retried.
                it.remove();
                if (t == null || !t.isAlive()) continue;
                try { t.setPriority(e.getValue()); n++; }
                catch (SecurityException ignored) {}
            }
        }
        restored += n;
        if (n > 0 && Boolean.getBoolean("crux.srvtest")) System.out.println(restoreLog(n, restored));
        return n;
    }

    /** Drop the current worker set to MIN, sparing one worker to
     *  keep. Returns how many were newly lowered. */
    static int lower() {
        // Climb to the root group so every thread in the VM is enumerated.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        // The 16 extra slots cover threads started after activeCount. enumerate drops any that do
        // not fit.
        Thread[] ts = new Thread[root.activeCount() + 16];
        int c = root.enumerate(ts, true), n = 0;
        // The kept worker: the one with the lexicographically smallest name;
        // if we lowered it earlier, its original priority is restored.
        Thread keep = null;
        for (int i = 0; i < c; i++) {
            Thread t = ts[i];
            // The comparison is by string, so "#10" beats "#2" because '1' sorts before '2'.
            if (t != null && worker(t.getName()) && (keep == null || t.getName().compareTo(keep.getName()) < 0)) keep = t;
        }
        if (keep != null) {
            Integer o = ORIG.remove(keep);
            if (o != null) try { keep.setPriority(o); } catch (SecurityException ignored) {}
        }
        for (int i = 0; i < c; i++) {
            Thread t = ts[i];
            // Threads already at MIN are skipped and never recorded, so restore leaves them at
            // MIN.
            if (t == null || t == keep || !worker(t.getName()) || t.getPriority() == Thread.MIN_PRIORITY) continue;
            try {
                // putIfAbsent keeps the first captured priority, so a later pass never records MIN
                // as the original.
                ORIG.putIfAbsent(t, t.getPriority());
                t.setPriority(Thread.MIN_PRIORITY);
                n++;
            } catch (SecurityException s) { return n; }
        }
        lowered += n;
        if (n > 0 && Boolean.getBoolean("crux.srvtest")) System.out.println(lowerLog(n, lowered, keep == null ? "-" : keep.getName()));
        return n;
    }

    // Chunk system workers and common worker pool threads.
    private static boolean worker(String nm) {
        return nm.contains("Chunk System Worker")
            || nm.contains(" Common Worker #");
    }
    private static String restoreLog(int n, int total) { return "[Crux] srvtest worker priority restore +" + n + " total " + total; }
    private static String lowerLog(int n, int total, String keep) { return "[Crux] srvtest worker priority low +" + n + " total " + total + " keep " + keep; }
}
