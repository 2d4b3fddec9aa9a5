/*
 * Handles /rtp. It checks a per-player cooldown, then draws `tries` random x,z points in the
 * square from -radius to radius around 0,0. It keeps the points the host reports unclaimed and
 * passes them with the ground test to the host's rtpSearch, which answers through a callback. The
 * cooldown is stamped before the search starts, so repeats are refused while it runs. The callback
 * clears the cooldown again when no spot comes back or the teleport fails.
 */
package crux.server.core;

import crux.server.lib.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

/** /rtp: teleports a player to a random safe, unclaimed spot within `radius` of 0,0. */
final class Rtp implements Module {
    /**
     * Player id to the wall-clock millis of the last accepted /rtp. Entries are removed only by
     * the failure paths in the search callback.
     */
    private final Map<UUID, Long> used = new ConcurrentHashMap<>();
    private boolean on;
    private int radius, tries;
    private long cooldown;

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("radius", 5000);
        d.addProperty("tries", 16);
        d.addProperty("cooldown", 60);
        return d;
    }

    @Override public String id() { return "rtp"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        // Clamped to 0..29,000,000, so `radius + 1` in nextInt cannot overflow. A configured
        // 40,000,000 becomes 29,000,000.
        radius = (int) Math.max(0, Math.min(29_000_000, Store.num(s, "radius", 5000)));
        // At least one try, so a zero or negative setting still draws one point.
        tries = (int) Math.max(1, Store.num(s, "tries", 16));
        cooldown = Math.max(0, Store.num(s, "cooldown", 60));
    }

    @Override public boolean on() { return on; }
    @Override public void tick(Crux c) {}
    @Override public void stop(Crux c) {}

    /** Solid ground: not air, water or lava. */
    private static boolean ground(String state) {
        return !Host.isAir(state) && !state.startsWith("minecraft:water") && !state.startsWith("minecraft:lava");
    }

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        CPlayer p = s.player();
        if (p == null) { s.send("Only players can use /rtp."); return; }
        long now = System.currentTimeMillis();
        Long last = used.get(p.id());
        // cooldown is in seconds. With cooldown 60 and 45,500 ms since the last use, the wait
        // shown is (60,000 - 45,500 + 999) / 1000 = 15 seconds; the +999 rounds up.
        if (last != null && now - last < cooldown * 1000) {
            s.send("You can use /rtp again in " + ((cooldown * 1000 - (now - last) + 999) / 1000) + " seconds.");
            return;
        }
        String world = p.world();
        List<int[]> candidates = new ArrayList<>();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        for (int i = 0; i < tries; i++) {
            // The upper bound of nextInt is exclusive, hence radius + 1. Radius 5000 yields values
            // from -5000 to 5000 inclusive.
            int x = r.nextInt(-radius, radius + 1), z = r.nextInt(-radius, radius + 1);
            if (!c.host.claimed(world, x, z)) candidates.add(new int[] {x, z});
        }
        if (candidates.isEmpty()) { s.send("No safe place was found, try again."); return; }
        // Stamped only once at least one candidate exists. A fully claimed draw leaves the
        // cooldown untouched, so the player can retry at once.
        used.put(p.id(), now);
        s.send("Looking for a safe place...");
        // The id is captured instead of p, because the callback looks the player up again and does
        // nothing if they have left.
        UUID id = p.id();
        c.host.rtpSearch(world, candidates, Rtp::ground, at -> {
            CPlayer q = c.host.player(id);
            if (q == null) return;
            // A null position means the search returned no spot. Clearing the cooldown lets the
            // player retry immediately.
            if (at == null) { used.remove(id); q.send("No safe place was found, try again."); return; }
            Module back = c.module("back");
            // Records the pre-teleport position, centred on the block, with the back module when
            // it is loaded and on.
            if (back instanceof Back && back.on()) ((Back) back).from(id, q.world(), q.x() + 0.5, q.y(), q.z() + 0.5);
            // Uses the world captured when the command ran, not the player's current world.
            if (q.teleport(world, at[0] + 0.5, at[1], at[2] + 0.5))
                q.send("Teleported to " + at[0] + ", " + at[1] + ", " + at[2] + ".");
            else { used.remove(id); q.send("The teleport failed, try again."); }
        });
    }
}
