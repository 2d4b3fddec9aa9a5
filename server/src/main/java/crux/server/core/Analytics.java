/*
 * Keeps running totals for analytics.json. The join, chat and death hooks bump atomic counters and
 * a UUID set. load adds the totals saved in the file to them once, and tick rewrites the file
 * whenever `minutes` have passed since the last write. Each write snapshots the counters together
 * with live figures from the host and hands the JSON to saveSoon. stop writes one last time while
 * the module is on.
 */
package crux.server.core;

import crux.server.lib.gson.JsonArray;
import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts joins, distinct players, chat lines and deaths, and every few minutes writes them with the
 * players online, the TPS and the plug-in list to analytics.json; the counts carry over restarts.
 */
final class Analytics implements Module {
    private final Path file;
    private final AtomicLong joins = new AtomicLong(), chats = new AtomicLong(), deaths = new AtomicLong();
    private final Set<UUID> players = ConcurrentHashMap.newKeySet();
    /**
     * read makes the file's totals count once, even when load runs again on a settings reload.
     */
    private boolean on, read;
    private long minutes = 10, writtenAt;

    Analytics(Path dataDir) { this.file = dataDir.resolve("analytics.json"); }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("minutes", 10);
        return d;
    }

    @Override public String id() { return "analytics"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        // Writes are at least one minute apart whatever the settings say: 0 or a negative value
        // gives 1.
        minutes = Math.max(1, Store.num(s, "minutes", 10));
        if (read) return;
        read = true;
        JsonObject o = Store.read(file);
        joins.addAndGet(Store.num(o, "joins", 0));
        chats.addAndGet(Store.num(o, "chatLines", 0));
        deaths.addAndGet(Store.num(o, "deaths", 0));
        JsonElement ids = o.get("playerIds");
        if (ids != null && ids.isJsonArray())
            for (JsonElement e : ids.getAsJsonArray())
                try { players.add(UUID.fromString(e.getAsString())); } catch (RuntimeException ignored) {}
        // Starting the clock here means the first periodic write comes a full interval after
        // loading.
        writtenAt = System.currentTimeMillis();
    }

    @Override public boolean on() { return on; }

    @Override public void tick(Crux c) {
        // With minutes 10, a write happens on the first tick at least 600000 ms after writtenAt.
        if (System.currentTimeMillis() - writtenAt >= minutes * 60_000) write(c);
    }

    @Override public void stop(Crux c) { if (on) write(c); }

    private void write(Crux c) {
        // writtenAt is reset first, so the next interval counts from this snapshot.
        writtenAt = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("time", java.time.Instant.ofEpochMilli(writtenAt).toString());
        o.addProperty("joins", joins.get());
        o.addProperty("distinctPlayers", players.size());
        o.addProperty("chatLines", chats.get());
        o.addProperty("deaths", deaths.get());
        o.addProperty("online", c.host.players().size());
        // Rounded to two decimals: 19.987 becomes 1999 after Math.round and then 19.99.
        o.addProperty("tps", Math.round(c.host.tps() * 100) / 100.0);
        JsonArray plugins = new JsonArray();
        for (String p : c.host.pluginList()) plugins.add(p);
        o.add("plugins", plugins);
        JsonArray ids = new JsonArray();
        for (UUID id : players) ids.add(id.toString());
        o.add("playerIds", ids);
        // The object is complete here and the supplier only returns it, so counter changes made
        // later do not alter this snapshot.
        c.saveSoon(file, () -> o);
    }

    @Override public void join(Crux c, CPlayer p) { joins.incrementAndGet(); players.add(p.id()); }
    @Override public boolean chat(Crux c, CPlayer p, String message) { chats.incrementAndGet(); return true; }
    @Override public void death(Crux c, CPlayer p, String message) { deaths.incrementAndGet(); }
}
