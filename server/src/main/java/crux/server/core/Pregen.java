/*
 * Pre-generates the chunks in a square around a configured center, a little per server tick, and
 * saves progress to pregen-progress.json so a restart can resume. load(...) converts block
 * settings to chunk units and restores the saved count only when the area matches. tick(...)
 * starts or drops the repeating step(...) as on and finished change, and step(...) advances done
 * along Crux.spiral within a time budget.
 */
package crux.server.core;

import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;

final class Pregen implements Module {
    private final Path file;
    private boolean on;
    private boolean idleOnly;
    private int radius;
    private int cx, cz;
    private String world = "";
    private long done = -1, total;
    private long savedAt, logAt;
    private Runnable task;
    private boolean finished;

    Pregen(Path dataDir) { this.file = dataDir.resolve("pregen-progress.json"); }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("radius", 0);
        d.addProperty("world", "");
        d.addProperty("centerX", 0);
        d.addProperty("centerZ", 0);
        d.addProperty("idleOnly", true);
        d.addProperty("farView", true);
        d.addProperty("lodRadius", 32);
        return d;
    }

    @Override public String id() { return "pregen"; }

    @Override public void load(JsonObject s, boolean enabled) {
        long r = Math.max(0, Math.min(30000, Store.num(s, "radius", 0)));
        String w = Store.str(s, "world", "");
        // The center is shifted into chunk coordinates, so centerX -20 gives -2 and 100 gives 6.
        int x = (int) Store.num(s, "centerX", 0) >> 4, z = (int) Store.num(s, "centerZ", 0) >> 4;
        idleOnly = Store.bool(s, "idleOnly", true);
        SeedTerrain.farView = enabled && Store.bool(s, "farView", true);
        SeedTerrain.lodRadius = (int) Math.max(4, Math.min(64, Store.num(s, "lodRadius", 32)));
        // A radius under 16 blocks, which is less than one chunk, leaves the module off.
        on = enabled && r >= 16;
        // radius is kept in chunks from here on
        int rc = (int) (r / 16);
        // same must be computed before the fields are overwritten. If the area is unchanged and
        // progress is already loaded (done not -1), the in-memory count is kept.
        boolean same = rc == radius && x == cx && z == cz && w.equals(world);
        this.radius = rc; this.cx = x; this.cz = z; this.world = w;
        // For a radius of 1000 blocks: 62 chunks, and total = 125 × 125 = 15625.
        this.total = (2L * radius + 1) * (2L * radius + 1);
        if (!same || done < 0) {
            JsonObject p = Store.read(file);
            boolean match = p != null && Store.num(p, "radius", -1) == radius
                    && Store.num(p, "cx", 0) == cx && Store.num(p, "cz", 0) == cz
                    && Store.str(p, "world", "").equals(world);
            done = match ? Math.max(0, Store.num(p, "done", 0)) : 0;
            finished = done >= total;
        }
    }

    @Override public boolean on() { return on; }

    @Override public void tick(Crux c) {
        // The null check keeps one repeat scheduled at a time. Its returned Runnable is run and
        // cleared below and in stop(...).
        if (on && !finished && task == null)
            task = c.host.repeat(1, () -> step(c));
        if ((!on || finished) && task != null) {
            task.run();
            task = null;
            save();
        }
    }

    private void step(Crux c) {
        if (!on || finished) return;
        if (c.pregenBusy()) return;
        String w = world.isEmpty() ? c.host.worlds().stream().findFirst().orElse(null) : world;
        if (w == null) return;
        double tps = c.host.tps();
        boolean empty = c.host.players().isEmpty();
        // With idleOnly set, a tick is skipped while players are online and TPS is known (above 0)
        // and under 19.
        if (idleOnly && !empty && tps > 0 && tps < 19.0) return;
        // per-tick time budget in milliseconds
        int per = empty ? 20 : 8;
        long t0 = System.nanoTime();
        long budget = per * 1_000_000L;
        while (done < total && System.nanoTime() - t0 < budget) {
            int[] xy = Crux.spiral((int) done);
            // A chunk that fails to generate is not counted, so the same spiral index is tried
            // again on the next tick.
            if (!c.host.generate(w, cx + xy[0], cz + xy[1])) break;
            done++;
            // Below 15 TPS, at most one chunk is generated per tick.
            if (tps > 0 && tps < 15.0) break;
        }
        long now = System.currentTimeMillis();
        if (now - savedAt > 30_000) save();
        // The percentage uses integer division, so 7812 of 15625 shows 49%.
        if (now - logAt > 300_000 || done >= total) {
            logAt = now;
            c.host.log("[Crux] pregen " + w + " " + done + "/" + total
                    + " (" + (total == 0 ? 100 : done * 100 / total) + "%)");
        }
        if (done >= total) { finished = true; save(); }
    }

    private void save() {
        savedAt = System.currentTimeMillis();
        JsonObject p = new JsonObject();
        p.addProperty("world", world);
        p.addProperty("radius", radius); p.addProperty("cx", cx);
        p.addProperty("cz", cz); p.addProperty("done", done); p.addProperty("total", total);
        Store.write(file, p);
    }

    String status() {
        if (!on) return "";
        return finished ? "auto 100%" : "auto " + done + "/" + total;
    }

    @Override public void stop(Crux c) {
        if (task != null) { task.run(); task = null; }
        if (on) save();
    }
}
