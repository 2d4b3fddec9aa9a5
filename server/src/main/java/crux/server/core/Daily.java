/*
 * Keeps each player's last claim time, read from daily.json when the module is built and checked
 * on every command. load() supplies the interval and the command list from the config section. A
 * successful claim stores the current time, has Crux.saveSoon schedule the file write, and runs
 * each command through the host console.
 */
package crux.server.core;

import crux.server.lib.gson.JsonArray;
import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** /daily: once per `hours`, runs `commands` as the console for the player; daily.json keeps the last claim. */
final class Daily implements Module {
    private final Path file;
    private final Map<UUID, Long> claimed = new ConcurrentHashMap<>();
    private boolean on;
    private long hours;
    private List<String> commands = List.of();

    /**
     * Entries whose key is not a UUID or whose value is not a number are dropped one at a time, so
     * one bad entry does not reject the whole file.
     */
    Daily(Path dataDir) {
        this.file = dataDir.resolve("daily.json");
        for (Map.Entry<String, JsonElement> e : Store.read(file).entrySet())
            try { claimed.put(UUID.fromString(e.getKey()), e.getValue().getAsLong()); }
            catch (RuntimeException ignored) {}
    }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("hours", 24);
        JsonArray cmds = new JsonArray();
        cmds.add("give {player} minecraft:bread 8");
        d.add("commands", cmds);
        return d;
    }

    @Override public String id() { return "daily"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        // A negative interval is clamped to zero, and zero lets a player claim on every call.
        hours = Math.max(0, Store.num(s, "hours", 24));
        List<String> list = new ArrayList<>();
        JsonElement e = s.get("commands");
        if (e != null && e.isJsonArray())
            for (JsonElement x : e.getAsJsonArray())
                if (x.isJsonPrimitive()) list.add(x.getAsString());
        commands = list;
    }

    @Override public boolean on() { return on; }
    @Override public void tick(Crux c) {}
    @Override public void stop(Crux c) {}

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        CPlayer p = s.player();
        if (p == null) { s.send("Only players can claim a daily reward."); return; }
        long now = System.currentTimeMillis();
        // A player with no stored claim counts from time zero, so left is negative and the claim
        // goes through. Example: with hours 24 and a claim one hour ago, left is 23 hours.
        long left = claimed.getOrDefault(p.id(), 0L) + hours * 3_600_000 - now;
        if (left > 0) {
            // This rounds up to whole minutes, so a wait of a few milliseconds still shows 1m. A
            // wait of 23 hours gives 1380 minutes, shown as 23h 0m.
            long min = (left + 59_999) / 60_000;
            s.send("You can claim your daily reward again in " + min / 60 + "h " + min % 60 + "m.");
            return;
        }
        // The claim is recorded and its write scheduled before any command is sent to the console.
        claimed.put(p.id(), now);
        c.saveSoon(file, this::json);
        for (String cmd : commands) {
            String line = cmd.replace("{player}", p.name());
            // A leading slash is removed, so lines written with or without one reach the console
            // as the same command.
            c.host.console(line.startsWith("/") ? line.substring(1) : line);
        }
        s.send("You claimed your daily reward.");
    }

    private JsonObject json() {
        JsonObject o = new JsonObject();
        for (Map.Entry<UUID, Long> e : claimed.entrySet()) o.addProperty(e.getKey().toString(), e.getValue());
        return o;
    }
}
