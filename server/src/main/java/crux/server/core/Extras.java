package crux.server.core;

import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The modules with their config.json sections, and the balances in economy.json. */
public final class Extras {
    private final Crux c;
    private final Map<String, Module> modules = new LinkedHashMap<>();
    private final List<Module> all;
    private final Path economy;
    private JsonObject balances;

    public Extras(Crux c) {
        this.c = c;
        this.economy = c.host.dataDir().resolve("economy.json");
        for (Modules.Entry e : Modules.ALL) modules.put(e.id(), e.make().apply(c.host.dataDir()));
        this.all = List.copyOf(modules.values());
    }

    public boolean enabled() { return c.policy.extras(); }

    /**
     * Rereads config.json, writing back the sections and keys it lacks, and loads each module: on
     * when its section is enabled, extras are on, no overlapping plug-in is installed and the host
     * supports its feature.
     */
    public void load() {
        Path f = c.host.dataDir().resolve("config.json");
        JsonObject cfg = Store.read(f), d = new JsonObject();
        Modules.defaults(d);
        boolean missing = false;
        for (Map.Entry<String, JsonElement> e : d.entrySet()) {
            JsonElement have = cfg.get(e.getKey());
            if (have == null || !have.isJsonObject()) { cfg.add(e.getKey(), e.getValue()); missing = true; continue; }
            for (Map.Entry<String, JsonElement> k : e.getValue().getAsJsonObject().entrySet())
                if (!have.getAsJsonObject().has(k.getKey())) { have.getAsJsonObject().add(k.getKey(), k.getValue()); missing = true; }
        }
        if (missing) Store.write(f, cfg);
        for (Modules.Entry e : Modules.ALL) {
            JsonObject s = Store.obj(cfg, e.id());
            boolean on = Store.bool(s, "enabled", true) && enabled()
                    && (e.feature() == null || c.host.supports(e.feature()));
            if (on) for (String p : e.overlaps())
                if (c.host.hasPlugin(p)) { c.host.log("[Crux] " + e.id() + " off: " + p + " is installed"); on = false; break; }
            Module m = modules.get(e.id());
            boolean was = m.on();
            m.load(s, on);
            if (was && !m.on()) m.stop(c); // switched off by a reload
        }
    }

    /** every module, on or off, in Modules.ALL order */
    public List<Module> modules() { return all; }

    public Module module(String id) { return modules.get(id); }

    // ---- balances ----

    private JsonObject balances() {
        if (balances == null) balances = Store.read(economy);
        return balances;
    }

    public synchronized double balance(UUID id) {
        try {
            JsonElement e = balances().get(id.toString());
            return e == null ? 0 : e.getAsDouble();
        } catch (RuntimeException e) { return 0; }
    }

    public synchronized void deposit(UUID id, double amount) {
        balances().addProperty(id.toString(), balance(id) + amount);
        c.saveSoon(economy, this::snapshot);
    }

    /** false, changing nothing, when the balance is below amount */
    public synchronized boolean withdraw(UUID id, double amount) {
        double b = balance(id);
        if (b < amount) return false;
        balances().addProperty(id.toString(), b - amount);
        c.saveSoon(economy, this::snapshot);
        return true;
    }

    private synchronized JsonObject snapshot() { return balances().deepCopy(); }
}
