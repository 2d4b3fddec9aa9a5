/*
 * Keeps the set of vanished player ids. /vanish toggles a player's membership and tells the host
 * to hide or show them. On every join, each online vanished player is hidden again so the newcomer
 * cannot see them. stop shows everyone again and empties the set, which lives only in memory.
 */
package crux.server.core;

import crux.server.lib.gson.JsonObject;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** /vanish: hides a player from the others, including those who join later. */
final class Vanish implements Module {
    /**
     * Ids stay here after a player quits, so a vanished player who rejoins is still hidden.
     */
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private boolean on;

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    @Override public String id() { return "vanish"; }
    @Override public void load(JsonObject s, boolean enabled) { on = enabled; }
    @Override public boolean on() { return on; }
    @Override public void tick(Crux c) {}

    /** Shows every vanished player again. */
    @Override public void stop(Crux c) {
        for (UUID id : hidden) {
            CPlayer v = c.host.player(id);
            if (v != null) c.host.vanish(v, false);
        }
        hidden.clear();
    }

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        CPlayer p = s.player();
        if (p == null) { s.send("Only players can vanish."); return; }
        // remove returns true when the player was hidden, so `now` is the new state. A hidden
        // player becomes visible, and anyone else becomes hidden.
        boolean now = !hidden.remove(p.id());
        if (now) hidden.add(p.id());
        c.host.vanish(p, now);
        s.send(now ? "You are now hidden." : "You are visible again.");
    }

    /** Hides the vanished players online (the newcomer too, if vanished) from the newcomer. */
    @Override public void join(Crux c, CPlayer p) {
        for (UUID id : hidden) {
            CPlayer v = c.host.player(id);
            if (v != null) c.host.vanish(v, true);
        }
        if (hidden.contains(p.id())) p.send("You are still hidden.");
    }
}
