/*
 * Lets players pick a chat prefix from the configured titles through a clickable panel. load
 * replaces the title map on every call but reads titles.json into `chosen` only once, so a reload
 * keeps the choices held in memory. Each click updates `chosen`, sets the host prefix under
 * "crux_t" and schedules a save of the whole map through saveSoon. join reapplies the stored
 * prefix. title resolves a choice through the current map, so a title removed from config yields
 * null.
 */
package crux.server.core;

import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** /titles: a panel of chat prefixes to choose from; the choice is kept in titles.json. */
public final class Titles implements Module {
    private final Path file;
    /**
     * Player id to title key, not the prefix text. Editing a title's text in config therefore
     * changes what existing holders show.
     */
    private final Map<UUID, String> chosen = new ConcurrentHashMap<>();
    /**
     * load swaps this map as a whole; command copies it into a local so one panel is built from
     * one map.
     */
    private volatile JsonObject titles = new JsonObject();
    /**
     * read makes load read titles.json only on its first call.
     */
    private boolean on, read;

    Titles(Path dataDir) { this.file = dataDir.resolve("titles.json"); }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        JsonObject t = new JsonObject();
        t.addProperty("vip", "[VIP] ");
        d.add("titles", t);
        return d;
    }

    @Override public String id() { return "title"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        titles = Store.obj(s, "titles");
        if (!read) {
            read = true;
            // Any entry whose key is not a UUID or whose value throws on getAsString is skipped,
            // and the rest still load.
            for (Map.Entry<String, JsonElement> e : Store.read(file).entrySet())
                try { chosen.put(UUID.fromString(e.getKey()), e.getValue().getAsString()); }
                catch (RuntimeException ignored) {}
        }
    }

    @Override public boolean on() { return on; }
    @Override public void tick(Crux c) {}
    @Override public void stop(Crux c) {}

    /** The chosen prefix, null when none or when its title is no longer configured. */
    public String title(UUID id) {
        String key = chosen.get(id);
        return key == null ? null : Store.str(titles, key, null);
    }

    @Override public void join(Crux c, CPlayer p) {
        String t = title(p.id());
        if (t != null) c.host.prefix(p, "crux_t", t, "");
    }

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        CPlayer p = s.player();
        if (p == null) { s.send("Only players can choose a title."); return; }
        JsonObject t = titles;
        if (t.size() == 0) { s.send("No titles are set up."); return; }
        // One row per nine titles, rounded up and held to 1..6. For example, 10 titles give (10 +
        // 8) / 9 = 2 rows.
        Panel panel = new Panel(Math.max(1, Math.min(6, (t.size() + 8) / 9)), "Titles");
        int slot = 0;
        for (Map.Entry<String, JsonElement> e : t.entrySet()) {
            // Titles beyond 6 * 9 = 54 slots are left out of the panel.
            if (slot >= panel.rows * 9) break;
            String key = e.getKey(), prefix = Store.str(t, key, "");
            panel.items.add(new Panel.Item(slot++, "minecraft:name_tag", prefix,
                    List.of("Click to choose", "Right click to clear"), right -> {
                // A right click clears the choice and blanks the prefix. A left click stores the
                // key and applies its prefix.
                if (right) {
                    chosen.remove(p.id());
                    c.host.prefix(p, "crux_t", "", "");
                    p.send("Title cleared.");
                } else {
                    chosen.put(p.id(), key);
                    c.host.prefix(p, "crux_t", prefix, "");
                    p.send("Title set to " + prefix.trim() + ".");
                }
                // Both branches persist the full choice map, which json builds at save time.
                c.saveSoon(file, this::json);
            }));
        }
        c.host.openPanel(p, panel);
    }

    private JsonObject json() {
        JsonObject o = new JsonObject();
        for (Map.Entry<UUID, String> e : chosen.entrySet()) o.addProperty(e.getKey().toString(), e.getValue());
        return o;
    }
}
