/*
 * Renders config text on each tick. {online} and {tps} are substituted into the sidebar title and
 * lines, which go to the host as one shared sidebar. The same values are substituted into each
 * online player's tab header and footer, which first pass through the host's per-player
 * placeholders. load reads the sidebar object and the header and footer, falling back to defaults.
 * stop clears the sidebar by passing a null title and no lines.
 */
package crux.server.core;

import crux.server.lib.gson.JsonArray;
import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Keeps the sidebar and every player's tab list header and footer filled from config. */
final class Ui implements Module {
    private boolean on;
    /**
     * Defaults used before load runs and whenever a key is missing.
     */
    private String title = "Server", header = "Welcome", footer = "{online} online";
    private List<String> lines = List.of();

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        JsonObject side = new JsonObject();
        side.addProperty("title", "Server");
        JsonArray l = new JsonArray();
        l.add("Online: {online}");
        l.add("TPS: {tps}");
        side.add("lines", l);
        d.add("sidebar", side);
        d.addProperty("header", "Welcome");
        d.addProperty("footer", "{online} online");
        return d;
    }

    @Override public String id() { return "ui"; }

    @Override public void load(JsonObject s, boolean enabled) {
        on = enabled;
        JsonObject side = Store.obj(s, "sidebar");
        title = Store.str(side, "title", "Server");
        List<String> l = new ArrayList<>();
        JsonElement e = side.get("lines");
        // When "lines" is missing or not an array, the sidebar gets no lines.
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) l.add(x.getAsString());
        lines = l;
        header = Store.str(s, "header", "Welcome");
        footer = Store.str(s, "footer", "{online} online");
    }

    @Override public boolean on() { return on; }

    @Override public void tick(Crux c) {
        List<CPlayer> online = c.host.players();
        String count = String.valueOf(online.size());
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale; 19.96 shows
        // as "20.0".
        String tps = String.format(Locale.ROOT, "%.1f", c.host.tps());
        List<String> side = new ArrayList<>();
        for (String l : lines) side.add(l.replace("{online}", count).replace("{tps}", tps));
        c.host.sidebar(title.replace("{online}", count).replace("{tps}", tps), side);
        for (CPlayer p : online)
            c.host.tabHeaderFooter(p, fill(c, p, header, count, tps), fill(c, p, footer, count, tps));
    }

    private static String fill(Crux c, CPlayer p, String text, String count, String tps) {
        // Host placeholders expand first, so any {online} or {tps} they produce is also replaced.
        return c.host.placeholders(p, text).replace("{online}", count).replace("{tps}", tps);
    }

    @Override public void stop(Crux c) { c.host.sidebar(null, List.of()); }
}
