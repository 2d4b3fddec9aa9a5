package crux.server.core;

import crux.server.lib.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** /afk and idle detection: a player who neither moves nor chats for `minutes` is marked away. */
public final class Afk implements Module {
    private final Map<UUID, Long> last = new ConcurrentHashMap<>();
    private final Map<UUID, String> seen = new ConcurrentHashMap<>();
    private final Set<UUID> away = ConcurrentHashMap.newKeySet();
    private boolean on;
    private long minutes;

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("minutes", 5);
        return d;
    }

    @Override public String id() { return "afk"; }
    @Override public void load(JsonObject s, boolean enabled) { on = enabled; minutes = Store.num(s, "minutes", 5); }
    @Override public boolean on() { return on; }

    /** Whether the player is marked away. */
    public boolean away(UUID id) { return on && away.contains(id); }

    /** Activity (a move): resets the idle timer and ends away. */
    public void active(Crux c, CPlayer p) {
        last.put(p.id(), System.currentTimeMillis());
        seen.put(p.id(), at(p));
        if (away.remove(p.id())) {
            c.host.away(p, false);
            c.host.broadcast(p.name() + " is no longer away.");
        }
    }

    /** A move to another block: activity, with the block moved to as the one the player stands on. */
    public void moved(Crux c, CPlayer p, String world, int x, int y, int z) {
        active(c, p);
        seen.put(p.id(), world + " " + x + " " + y + " " + z);
    }

    private void goAway(Crux c, CPlayer p) {
        if (!away.add(p.id())) return;
        c.host.away(p, true);
        c.host.broadcast(p.name() + " is now away.");
    }

    private static String at(CPlayer p) { return p.world() + " " + p.x() + " " + p.y() + " " + p.z(); }

    /** A changed position counts as activity; `minutes` without any marks the player away (0 never). */
    @Override public void tick(Crux c) {
        long now = System.currentTimeMillis();
        for (CPlayer p : c.host.players()) {
            String was = seen.put(p.id(), at(p));
            if (was == null) { last.put(p.id(), now); continue; }
            if (!was.equals(at(p))) { active(c, p); continue; }
            if (minutes > 0 && !away.contains(p.id()) && now - last.getOrDefault(p.id(), now) >= minutes * 60_000)
                goAway(c, p);
        }
    }

    @Override public void stop(Crux c) {
        for (UUID id : away) {
            CPlayer p = c.host.player(id);
            if (p != null) c.host.away(p, false);
        }
        away.clear();
    }

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        CPlayer p = s.player();
        if (p == null) { s.send("Only players can be away."); return; }
        if (away.contains(p.id())) active(c, p);
        else goAway(c, p);
    }

    /** Chat is activity; it never consumes the line. */
    @Override public boolean chat(Crux c, CPlayer p, String message) {
        last.put(p.id(), System.currentTimeMillis());
        if (away.contains(p.id())) c.host.runSync(() -> active(c, p));
        return true;
    }

    @Override public void quit(Crux c, CPlayer p) {
        last.remove(p.id());
        seen.remove(p.id());
        away.remove(p.id());
    }
}
