/*
 * Opens a per-player chest view with the configured row count, filled from the "data" string in
 * that player's JSON file, and writes the view's contents back when the host hands them to the
 * close callback. The open set holds each player to one view at a time. It is cleared either when
 * the save finishes or when the view cannot be shown.
 */
package crux.server.core;

import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** /backpack or /bk: a personal chest of `rows` rows, kept in backpacks/<uuid>.json. */
final class Backpack implements Module {
    private final Path dir;
    /** players whose backpack is open; a second one would read the items before the first is saved */
    private final Set<UUID> open = ConcurrentHashMap.newKeySet();
    private boolean on;
    private int rows;

    Backpack(Path dataDir) { this.dir = dataDir.resolve("backpacks"); }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("rows", 3);
        return d;
    }

    @Override public String id() { return "backpack"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        // Clamped to 1 to 6 rows: a setting of 9 gives 6, and 0 gives 1.
        rows = (int) Math.max(1, Math.min(6, Store.num(s, "rows", 3)));
    }

    @Override public boolean on() { return on; }
    @Override public void tick(Crux c) {}
    @Override public void stop(Crux c) {}

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        CPlayer p = s.player();
        if (p == null) { s.send("Only players have a backpack."); return; }
        UUID id = p.id();
        if (!open.add(id)) { s.send("Your backpack is already open."); return; }
        Path file = dir.resolve(id + ".json");
        String data = Store.str(Store.read(file), "data", null);
        boolean shown = c.host.openStorage(p, "Backpack", rows, data, items -> {
            JsonObject o = new JsonObject();
            o.addProperty("data", items);
            // The finally block clears the guard even when the write throws, so the player can
            // open the backpack again.
            try { Store.write(file, o); } finally { open.remove(id); }
        });
        if (!shown) { open.remove(id); s.send("Your backpack cannot be opened here."); }
    }
}
