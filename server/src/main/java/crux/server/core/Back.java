/*
 * Remembers one return spot per player, in a concurrent map keyed by UUID, and sends the player
 * there on /back. A death, or any caller of from, overwrites the spot; the command swaps the
 * player's current position with the stored one, so a second /back returns them to where the first
 * started.
 */
package crux.server.core;

import crux.server.lib.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** /back: returns a player to where they died or where crux last teleported them from. */
public final class Back implements Module {
    private record Spot(String world, double x, double y, double z) {}

    private final Map<UUID, Spot> spots = new ConcurrentHashMap<>();
    private boolean on;

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    @Override public String id() { return "back"; }
    @Override public void load(JsonObject s, boolean enabled) { on = enabled; }
    @Override public boolean on() { return on; }
    @Override public void tick(Crux c) {}
    @Override public void stop(Crux c) {}

    /** Where a teleport of this player started. */
    public void from(UUID id, String world, double x, double y, double z) { spots.put(id, new Spot(world, x, y, z)); }

    @Override public void death(Crux c, CPlayer p, String message) {
        // Block coordinates are whole numbers, so adding 0.5 to x and z puts the return point at
        // the block's centre: block 10 gives 10.5.
        from(p.id(), p.world(), p.x() + 0.5, p.y(), p.z() + 0.5);
    }

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        CPlayer p = s.player();
        if (p == null) { s.send("Only players can go back."); return; }
        Spot to = spots.get(p.id());
        if (to == null) { s.send("You have no place to go back to."); return; }
        from(p.id(), p.world(), p.x() + 0.5, p.y(), p.z() + 0.5);
        if (p.teleport(to.world, to.x, to.y, to.z)) s.send("Teleported back.");
        else { spots.put(p.id(), to); s.send("Could not teleport you back."); }
    }
}
