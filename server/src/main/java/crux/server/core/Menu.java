/*
 * Builds a Panel from the menus section named by /menu's first word, or "main", and has the host
 * open it. Each item's click runs its configured command from the console with {player} replaced
 * by the clicker's name. Menus are read from the config held by the latest load, so a reload
 * changes later openings and leaves panels already built unchanged.
 */
package crux.server.core;

import crux.server.lib.gson.JsonArray;
import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** /menu [NAME]: opens a chest menu from config whose items run console commands. */
final class Menu implements Module {
    private boolean on;
    private JsonObject menus = new JsonObject();

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        JsonObject item = new JsonObject();
        item.addProperty("slot", 4);
        item.addProperty("item", "minecraft:compass");
        item.addProperty("name", "Spawn");
        JsonArray lore = new JsonArray();
        lore.add("Back to spawn");
        item.add("lore", lore);
        item.addProperty("command", "spawn {player}");
        JsonObject main = new JsonObject();
        main.addProperty("rows", 1);
        main.addProperty("title", "Menu");
        JsonArray items = new JsonArray();
        items.add(item);
        main.add("items", items);
        JsonObject m = new JsonObject();
        m.add("main", main);
        d.add("menus", m);
        return d;
    }

    @Override public String id() { return "menu"; }
    /**
     * The whole menus object is replaced on each load.
     */
    @Override public void load(JsonObject s, boolean enabled) { on = enabled; menus = Store.obj(s, "menus"); }
    @Override public boolean on() { return on; }
    @Override public void tick(Crux c) {}
    @Override public void stop(Crux c) {}

    @Override public void command(Crux c, Sender s, String label, String[] args) {
        CPlayer p = s.player();
        if (p == null) { s.send("Only players can open a menu."); return; }
        String name = args.length > 0 ? args[0] : "main";
        JsonElement e = menus.get(name);
        if (e == null || !e.isJsonObject()) { s.send("There is no menu named " + name + "."); return; }
        JsonObject m = e.getAsJsonObject();
        // Rows are clamped to 1..6, so 0 gives 1 and 9 gives 6; the title defaults to "Menu".
        Panel panel = new Panel((int) Math.max(1, Math.min(6, Store.num(m, "rows", 1))), Store.str(m, "title", "Menu"));
        JsonElement items = m.get("items");
        if (items != null && items.isJsonArray())
            for (JsonElement ie : items.getAsJsonArray()) {
                if (!ie.isJsonObject()) continue;
                JsonObject it = ie.getAsJsonObject();
                List<String> lore = new ArrayList<>();
                JsonElement l = it.get("lore");
                // Lore entries are read with getAsString.
                if (l != null && l.isJsonArray()) for (JsonElement x : l.getAsJsonArray()) lore.add(x.getAsString());
                // Read once while building, so the click closure uses this value.
                String cmd = Store.str(it, "command", "");
                // The slot defaults to 0 and the item to minecraft:stone. The slot range is left
                // to the host.
                panel.items.add(new Panel.Item((int) Store.num(it, "slot", 0), Store.str(it, "item", "minecraft:stone"),
                        Store.str(it, "name", ""), lore, right -> {
                    // The right-click flag is ignored. An empty command makes the item do nothing.
                    if (!cmd.isEmpty()) c.host.console(cmd.replace("{player}", p.name()));
                }));
            }
        c.host.openPanel(p, panel);
    }
}
