/*
 * Watches server TPS on each tick and, when it sits above zero but under the configured threshold
 * and the cooldown has passed, clears dropped items, culls mobs past the per-chunk limit, and logs
 * how many were removed. It also logs the chunks the host reports for lag(5) and the force-loaded
 * chunks. The settings come from load, whose fallbacks match defaults(); ranAt holds the last run
 * time between ticks.
 */
package crux.server.core;

import crux.server.lib.gson.JsonObject;

import java.util.Locale;

/** Below a TPS threshold, clears dropped items and culls crowded mobs, and logs the busiest chunks. */
final class Lag implements Module {
    private boolean on;
    private double tps = 15;
    private int perChunk = 24;
    private long minutes = 5, ranAt;

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("tps", 15);
        d.addProperty("perChunk", 24);
        d.addProperty("minutes", 5);
        return d;
    }

    @Override public String id() { return "lag"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        // A missing key, or one that is not a number, gives 15.
        try { tps = s.has("tps") ? s.get("tps").getAsDouble() : 15; } catch (RuntimeException e) { tps = 15; }
        // Clamped to at least 1. For example, 0 or -3 becomes 1.
        perChunk = (int) Math.max(1, Store.num(s, "perChunk", 24));
        // Zero turns the cooldown off, so every low-TPS tick acts.
        minutes = Math.max(0, Store.num(s, "minutes", 5));
    }

    @Override public boolean on() { return on; }

    @Override public void tick(Crux c) {
        double now = c.host.tps();
        long t = System.currentTimeMillis();
        // A ranAt of 0 means it has never run, so the first low reading always acts. With
        // minutes=5 the next run needs 300,000 ms to pass.
        if (now <= 0 || now >= tps || (ranAt != 0 && t - ranAt < minutes * 60_000)) return;
        ranAt = t;
        int items = c.host.clearItems(), mobs = c.host.cullMobs(perChunk);
        // A negative count from the host is printed as "?".
        c.host.log("lag: TPS " + String.format(Locale.ROOT, "%.1f", now) + ", removed "
                + (items < 0 ? "?" : items) + " items and " + (mobs < 0 ? "?" : mobs) + " mobs");
        for (String l : c.host.lag(5)) c.host.log("lag: busy chunk " + l);
        for (String l : c.host.forcedChunks()) c.host.log("lag: force-loaded " + l);
    }

    @Override public void stop(Crux c) {}
}
