/*
 * Counts blocks broken and placed, deaths, advancements and kills per UUID in atomic arrays
 * indexed by KEYS. Event hooks and kill() increment them and set dirty, and tick saves through
 * saveSoon when dirty is set. rpg.json is read on the first tick, once the host's data dir is
 * known; its values are added to anything counted before then. /stats prints one player's row.
 */
package crux.server.core;

import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

/** Per-player counts of blocks broken and placed, deaths, advancements and mob kills; /stats; rpg.json. */
public final class Rpg implements Module {
    /**
     * The order fixes the array indexes: the event hooks use 0–3 and kill() uses 4.
     */
    static final List<String> KEYS = List.of("broken", "placed", "deaths", "advancements", "kills");
    private final Map<UUID, AtomicLongArray> counts = new ConcurrentHashMap<>();
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private volatile boolean on, dirty;
    /**
     * Null until the first tick reads the file; stop saves only once it is set.
     */
    private Path file;

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    @Override public String id() { return "rpg"; }
    @Override public void load(JsonObject s, boolean enabled) { on = enabled; }
    @Override public boolean on() { return on; }

    /** Reads rpg.json once, adding its counts to those made before; then saves when something changed. */
    @Override public void tick(Crux c) {
        if (file == null) {
            file = c.host.dataDir().resolve("rpg.json");
            for (Map.Entry<String, JsonElement> e : Store.read(file).entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                try {
                    UUID id = UUID.fromString(e.getKey());
                    JsonObject r = e.getValue().getAsJsonObject();
                    // putIfAbsent keeps a name seen since startup over the stored one.
                    names.putIfAbsent(id, Store.str(r, "name", e.getKey()));
                    AtomicLongArray a = row(id);
                    // Values are added, not set. Three breaks before the first tick plus a stored
                    // 10 gives 13.
                    for (int i = 0; i < KEYS.size(); i++) a.addAndGet(i, Store.num(r, KEYS.get(i), 0));
                } catch (IllegalArgumentException ignored) {}
            }
        }
        if (dirty) {
            // Cleared before scheduling, so a count made meanwhile sets it again for the next
            // tick.
            dirty = false;
            c.saveSoon(file, this::json);
        }
    }

    @Override public void stop(Crux c) { if (file != null && dirty) { dirty = false; c.saveSoon(file, this::json); } }

    private AtomicLongArray row(UUID id) { return counts.computeIfAbsent(id, k -> new AtomicLongArray(KEYS.size())); }

    private void count(CPlayer p, int key) {
        // Nothing is counted while the module is off.
        if (!on) return;
        names.put(p.id(), p.name());
        row(p.id()).incrementAndGet(key);
        dirty = true;
    }

    /** Counts a mob kill. */
    public void kill(UUID id, String mob) {
        // Unlike count(), this records no name, and the mob argument is not used.
        if (!on) return;
        row(id).incrementAndGet(4);
        dirty = true;
    }

    /** One count by key ("broken", "placed", "deaths", "advancements", "kills"); 0 when unknown. */
    public long stat(UUID id, String key) {
        int i = KEYS.indexOf(key);
        AtomicLongArray a = counts.get(id);
        // An unknown key (index -1) or an untracked player gives 0.
        return i < 0 || a == null ? 0 : a.get(i);
    }

    @Override public void broke(Crux c, CPlayer p, String world, int x, int y, int z, String state) { count(p, 0); }
    @Override public void placed(Crux c, CPlayer p, String world, int x, int y, int z, String replaced, String state) { count(p, 1); }
    @Override public void death(Crux c, CPlayer p, String message) { count(p, 2); }
    @Override public void advancement(Crux c, CPlayer p, String title) { count(p, 3); }

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        UUID id;
        String name;
        if (args.length > 0) {
            CPlayer t = c.host.player(args[0]);
            // An offline name is resolved by the host's offline lookup.
            id = t != null ? t.id() : c.host.offlineId(args[0]);
            name = t != null ? t.name() : args[0];
            if (id == null) { s.send("No player is known as " + args[0] + "."); return; }
        } else if (s.player() != null) {
            id = s.player().id();
            name = s.player().name();
        } else { s.send("Name a player: stats PLAYER"); return; }
        // The stored name is preferred over the typed one.
        StringBuilder b = new StringBuilder("Stats of " + names.getOrDefault(id, name) + ":");
        for (int i = 0; i < KEYS.size(); i++) b.append(i == 0 ? " " : ", ").append(KEYS.get(i)).append(' ').append(stat(id, KEYS.get(i)));
        s.send(b.toString());
    }

    private JsonObject json() {
        JsonObject o = new JsonObject();
        for (Map.Entry<UUID, AtomicLongArray> e : counts.entrySet()) {
            JsonObject r = new JsonObject();
            // The name is left out when none is known, such as for a player counted only through
            // kill().
            String n = names.get(e.getKey());
            if (n != null) r.addProperty("name", n);
            for (int i = 0; i < KEYS.size(); i++) r.addProperty(KEYS.get(i), e.getValue().get(i));
            o.add(e.getKey().toString(), r);
        }
        return o;
    }
}
