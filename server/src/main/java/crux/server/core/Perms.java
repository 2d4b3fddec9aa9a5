package crux.server.core;

import crux.server.lib.gson.JsonArray;
import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Permission groups from perms.json: "groups" (name -> nodes, "-node" denies), "players"
 * (uuid -> groups) and "nodes" (uuid -> the player's own nodes). Every player has the default group.
 */
public final class Perms {
    private final Crux c;
    private final Path file;
    private JsonObject data = new JsonObject();

    public Perms(Crux c) {
        this.c = c;
        this.file = c.host.dataDir().resolve("perms.json");
    }

    public boolean enabled() { return c.policy.perms(); }

    /** Rereads perms.json; a missing file or section is written back with the defaults. */
    public synchronized void load() {
        data = Store.read(file);
        boolean missing = false;
        if (!data.has("groups")) {
            JsonObject g = new JsonObject();
            g.add("default", new JsonArray());
            g.add("admin", array(List.of("crux.admin", "crux.build")));
            data.add("groups", g);
            missing = true;
        }
        if (!data.has("players")) { data.add("players", new JsonObject()); missing = true; }
        if (missing) Store.write(file, data);
    }

    /** Hands the host the player's nodes: the default group's, then those of their groups and their own. */
    public void apply(CPlayer p) {
        if (enabled()) c.host.onPerms(p, nodes(p.id()));
    }

    private synchronized List<String> nodes(UUID id) {
        List<String> out = new ArrayList<>(list(Store.obj(data, "groups"), "default"));
        for (String g : list(Store.obj(data, "players"), id.toString()))
            if (!g.equals("default")) out.addAll(list(Store.obj(data, "groups"), g));
        out.addAll(list(Store.obj(data, "nodes"), id.toString()));
        return out;
    }

    /** Whether the player's nodes grant node; a later "-node" or "node" overrides an earlier one. */
    public boolean has(UUID id, String node) {
        boolean r = false;
        for (String n : nodes(id)) {
            if (n.equals(node)) r = true;
            else if (n.equals("-" + node)) r = false;
        }
        return r;
    }

    public void add(UUID id, String node) { change("nodes", id, node, true); }

    public void remove(UUID id, String node) { change("nodes", id, node, false); }

    public synchronized List<String> groups(UUID id) { return list(Store.obj(data, "players"), id.toString()); }

    public void addGroup(UUID id, String group) { change("players", id, group, true); }

    public void removeGroup(UUID id, String group) { change("players", id, group, false); }

    /** Adds or removes one entry of the player's list in section, saves, and reapplies when online. */
    private void change(String section, UUID id, String entry, boolean add) {
        synchronized (this) {
            List<String> l = list(Store.obj(data, section), id.toString());
            if (add == l.contains(entry)) return;
            if (add) l.add(entry); else l.remove(entry);
            Store.obj(data, section).add(id.toString(), array(l));
            Store.write(file, data);
        }
        CPlayer p = c.host.player(id);
        if (p != null) apply(p);
    }

    private static List<String> list(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray())
            for (JsonElement x : e.getAsJsonArray()) if (x.isJsonPrimitive()) out.add(x.getAsString());
        return out;
    }

    private static JsonArray array(List<String> l) {
        JsonArray a = new JsonArray();
        for (String s : l) a.add(s);
        return a;
    }
}
