/*
 * Runs the admin commands. command checks crux.admin on the sender, takes the target from the
 * first argument or else the sender, applies the action chosen by label, and tells the target and,
 * when that is someone else, the sender. Flight and god mode are toggles remembered per UUID in
 * two concurrent sets. quit clears both sets, so the next toggle after a rejoin turns the mode on.
 */
package crux.server.core;

import crux.server.lib.gson.JsonObject;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** /fly, /heal, /feed and /god for oneself or a named online player; permission crux.admin. */
final class Admin implements Module {
    /**
     * The sets themselves are the toggle state; the player's actual flight or god status is never
     * read back.
     */
    private final Set<UUID> flying = ConcurrentHashMap.newKeySet();
    private final Set<UUID> gods = ConcurrentHashMap.newKeySet();
    private boolean on;

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    @Override public String id() { return "admin"; }
    @Override public void load(JsonObject s, boolean enabled) { on = enabled; }
    @Override public boolean on() { return on; }
    @Override public void tick(Crux c) {}
    @Override public void stop(Crux c) {}

    @Override public void quit(Crux c, CPlayer p) {
        flying.remove(p.id());
        gods.remove(p.id());
    }

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        if (!s.has("crux.admin")) { s.send("You don't have permission to do that."); return; }
        // A first argument names the target. Without one the sender must be a player, so the
        // console always has to name someone.
        CPlayer p = args.length > 0 ? c.host.player(args[0]) : s.player();
        if (p == null) {
            s.send(args.length > 0 ? args[0] + " is not online." : "Name a player: /" + label + " PLAYER");
            return;
        }
        String done;
        switch (label) {
            case "fly" -> {
                // remove returns true when the player was in the set. So now is the flipped value:
                // a player in the set is taken out and switched off, and one not in the set is
                // added and switched on.
                boolean now = !flying.remove(p.id());
                if (now) flying.add(p.id());
                p.fly(now);
                done = "Flight " + (now ? "on" : "off");
            }
            case "god" -> {
                boolean now = !gods.remove(p.id());
                if (now) gods.add(p.id());
                p.god(now);
                done = "God mode " + (now ? "on" : "off");
            }
            case "heal" -> { p.heal(); done = "Healed"; }
            case "feed" -> { p.feed(); done = "Fed"; }
            // Unknown labels send nothing.
            default -> { return; }
        }
        p.send(done + ".");
        // This is a reference comparison: no second message is sent when the sender acted on
        // themselves.
        if (s.player() != p) s.send(done + " for " + p.name() + ".");
    }
}
