/*
 * Keeps a UUID-to-nickname map loaded from nicks.json at construction. /nick sets or clears the
 * caller's display name at once and saves through saveSoon, and join applies a stored nick. nick()
 * returns nothing while the module is off, so join stops applying nicks then, though entries stay
 * in the map.
 */
package crux.server.core;

import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** /nick NAME or /nick off: a shown name kept in nicks.json and applied on join. */
public final class Nick implements Module {
    private final Path file;
    private final Map<UUID, String> nicks = new ConcurrentHashMap<>();
    private boolean on;

    Nick(Path dataDir) {
        this.file = dataDir.resolve("nicks.json");
        // Entries with a bad UUID key or a non-string value are skipped.
        for (Map.Entry<String, JsonElement> e : Store.read(file).entrySet())
            try { nicks.put(UUID.fromString(e.getKey()), e.getValue().getAsString()); }
            catch (RuntimeException ignored) {}
    }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    @Override public String id() { return "nick"; }
    @Override public void load(JsonObject s, boolean enabled) { on = enabled; }
    @Override public boolean on() { return on; }
    @Override public void tick(Crux c) {}
    @Override public void stop(Crux c) {}

    /** The player's nick, null when none or when the module is off. */
    public String nick(UUID id) { return on ? nicks.get(id) : null; }

    @Override public void join(Crux c, CPlayer p) {
        String n = nick(p.id());
        if (n != null) p.displayName(n);
    }

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        CPlayer p = s.player();
        if (p == null) { s.send("Only players can have a nickname."); return; }
        if (args.length == 0) { s.send("Usage: /nick NAME or /nick off"); return; }
        // "off" in any case clears the nick, so it can never be used as a nickname.
        if (args[0].equalsIgnoreCase("off")) {
            nicks.remove(p.id());
            p.displayName(null);
            s.send("Your nickname is removed.");
        } else {
            // Only the first word is used; any later words are ignored.
            nicks.put(p.id(), args[0]);
            p.displayName(args[0]);
            s.send("Your nickname is now " + args[0] + ".");
        }
        // It saves after either branch, even when there was no nick to remove.
        c.saveSoon(file, this::json);
    }

    /**
     * Builds from the concurrent map, so entries changed during iteration may or may not appear.
     */
    private JsonObject json() {
        JsonObject o = new JsonObject();
        for (Map.Entry<UUID, String> e : nicks.entrySet()) o.addProperty(e.getKey().toString(), e.getValue());
        return o;
    }
}
