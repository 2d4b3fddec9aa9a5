/*
 * Tracks play seconds and last-known names per UUID, read from ranking.json on the first load
 * only. Each tick turns the elapsed milliseconds into whole seconds added to every online player,
 * carrying the rest, and schedules a save. /top and /rank read the same maps; place counts how
 * many players have strictly more time than the caller.
 */
package crux.server.core;

import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Counts play time while online; /rank gives one's hours and place, /top the first ten; ranking.json. */
public final class Ranking implements Module {
    private final Path file;
    private final Map<UUID, Long> seconds = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    /**
     * read makes later loads keep the in-memory counts instead of rereading the file.
     */
    private boolean on, read;
    /**
     * last is the previous tick's time, or 0 when the next tick only sets the baseline; carry
     * holds the milliseconds not yet counted.
     */
    private long last, carry;

    Ranking(Path dataDir) { this.file = dataDir.resolve("ranking.json"); }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    @Override public String id() { return "rank"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        // Resetting last keeps the time before a reload from being counted.
        last = 0;
        if (read) return;
        read = true;
        for (Map.Entry<String, JsonElement> e : Store.read(file).entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            try {
                UUID id = UUID.fromString(e.getKey());
                JsonObject r = e.getValue().getAsJsonObject();
                // Negative stored values are clamped to 0.
                seconds.put(id, Math.max(0, Store.num(r, "seconds", 0)));
                names.put(id, Store.str(r, "name", e.getKey()));
            } catch (IllegalArgumentException ignored) {}
        }
    }

    @Override public boolean on() { return on; }

    /** Adds the time since the last tick to every player online, in whole seconds with the rest carried. */
    @Override public void tick(Crux c) {
        long now = System.currentTimeMillis();
        if (last != 0) carry += now - last;
        last = now;
        // With ticks 1,500 ms apart, carry becomes 1500, add becomes 1 and carry becomes 500.
        long add = carry / 1000;
        carry %= 1000;
        List<CPlayer> online = c.host.players();
        // Whole seconds have already left carry, so time while nobody is online is dropped, not
        // saved up.
        if (add <= 0 || online.isEmpty()) return;
        for (CPlayer p : online) {
            names.put(p.id(), p.name());
            seconds.merge(p.id(), add, Long::sum);
        }
        c.saveSoon(file, this::json);
    }

    /**
     * The gap until the next start is not counted, because the first tick after it only sets last.
     */
    @Override public void stop(Crux c) { last = 0; }

    /**
     * Whole hours, rounded down, so 7,199 seconds gives 1.
     */
    public long hours(UUID id) { return seconds.getOrDefault(id, 0L) / 3600; }

    /** 1-based place by play time, 0 when unknown. */
    public int place(UUID id) {
        Long mine = seconds.get(id);
        if (mine == null) return 0;
        int place = 1;
        // Ties share a place. With totals 10, 20 and 20, both 20s are place 1 and the 10 is place
        // 3.
        for (long v : seconds.values()) if (v > mine) place++;
        return place;
    }

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        if (label.equals("top")) {
            List<Map.Entry<UUID, Long>> l = new ArrayList<>(seconds.entrySet());
            if (l.isEmpty()) { s.send("No play time has been recorded yet."); return; }
            // Sorted by seconds, most first.
            l.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            s.send("Most played:");
            for (int i = 0; i < Math.min(10, l.size()); i++) {
                Map.Entry<UUID, Long> e = l.get(i);
                // Falls back to the UUID text when no name is known.
                s.send((i + 1) + ". " + names.getOrDefault(e.getKey(), e.getKey().toString()) + " - "
                        + e.getValue() / 3600 + " h");
            }
            return;
        }
        CPlayer p = s.player();
        if (p == null) { s.send("Only players have a rank."); return; }
        int place = place(p.id());
        if (place == 0) { s.send("No play time has been recorded for you yet."); return; }
        // The total includes every tracked player, online or not.
        s.send("You have played " + hours(p.id()) + " hours; place " + place + " of " + seconds.size() + ".");
    }

    private JsonObject json() {
        JsonObject o = new JsonObject();
        for (Map.Entry<UUID, Long> e : seconds.entrySet()) {
            JsonObject r = new JsonObject();
            r.addProperty("name", names.getOrDefault(e.getKey(), ""));
            r.addProperty("seconds", e.getValue());
            o.add(e.getKey().toString(), r);
        }
        return o;
    }
}
