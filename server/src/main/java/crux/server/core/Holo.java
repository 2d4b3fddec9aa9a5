package crux.server.core;

import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Shows the holograms listed in holograms.json: {"key": {"world", "x", "y", "z", "lines"}}. */
final class Holo implements Module {
    private final Path file;
    private final Set<String> shown = new HashSet<>();
    private JsonObject holos = new JsonObject();
    private boolean on, fresh;

    Holo(Path dataDir) { this.file = dataDir.resolve("holograms.json"); }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    @Override public String id() { return "holo"; }

    /** Rereads the file; the next tick clears what is shown and shows the new set. */
    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        holos = Store.read(file);
        fresh = true;
    }

    @Override public boolean on() { return on; }

    /** Shows each hologram not shown yet; one whose world is not there is tried again next tick. */
    @Override public void tick(Crux c) {
        if (fresh) { fresh = false; c.host.holoClear(); shown.clear(); }
        for (Map.Entry<String, JsonElement> e : holos.entrySet()) {
            if (shown.contains(e.getKey()) || !e.getValue().isJsonObject()) continue;
            JsonObject h = e.getValue().getAsJsonObject();
            List<String> lines = new ArrayList<>();
            JsonElement l = h.get("lines");
            if (l != null && l.isJsonArray()) for (JsonElement x : l.getAsJsonArray()) lines.add(x.getAsString());
            double x, y, z;
            try {
                x = h.get("x").getAsDouble(); y = h.get("y").getAsDouble(); z = h.get("z").getAsDouble();
            } catch (RuntimeException bad) { continue; }
            if (c.host.holoShow(e.getKey(), Store.str(h, "world", "world"), x, y, z, lines)) shown.add(e.getKey());
        }
    }

    @Override public void stop(Crux c) { c.host.holoClear(); shown.clear(); }
}
