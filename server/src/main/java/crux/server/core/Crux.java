package crux.server.core;

import crux.server.CruxServerCore;
import crux.server.lib.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** The engine: settings, permissions, modules, chunk cache and seed terrain behind one host. */
public final class Crux {
    public final Host host;
    public final CruxServerCore policy;
    public final Perms perms;
    public final Extras extras;
    public final ChunkCache chunks;
    public final SeedTerrain seed;
    public final Terrain terrain;

    /** crux's own sub-commands, then every module command */
    public static final List<String> SHORT;
    static {
        List<String> l = new ArrayList<>(List.of("reload", "world", "inv"));
        l.addAll(Modules.commands());
        SHORT = List.copyOf(l);
    }

    /** The io thread, which also runs the delayed saveSoon writes. */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Crux-IO");
        t.setDaemon(true);
        return t;
    });
    private final Map<Path, Supplier<? extends JsonElement>> pending = new ConcurrentHashMap<>();
    private final Map<Path, Long> savedAt = new ConcurrentHashMap<>();
    private Runnable task;
    private long ticks;
    /** set while a far-view fill generation is in flight, so pregen waits */
    volatile boolean genBusy;

    public Crux(Host host, CruxServerCore core) {
        this.host = host;
        this.policy = core;
        this.perms = new Perms(this);
        this.extras = new Extras(this);
        this.chunks = new ChunkCache(this);
        this.seed = new SeedTerrain(this);
        this.terrain = new Terrain(this);
    }

    public void enable() {
        extras.load();
        perms.load();
        for (CPlayer p : host.players()) perms.apply(p);
        policy.gamerules().forEach(host::gamerule);
        task = host.repeat(1, this::tick);
    }

    private void tick() {
        seed.orderTick();
        if (++ticks % 20 != 0) return;
        for (Module m : extras.modules()) if (m.on()) m.tick(this);
    }

    public void disable() {
        for (Module m : extras.modules()) {
            try { m.stop(this); } catch (RuntimeException e) { host.log("[Crux] " + m.id() + " stop: " + e); }
        }
        if (task != null) { task.run(); task = null; }
        // The last writes run on the io thread too, after any write already under way there.
        io.execute(() -> { for (Path f : new ArrayList<>(pending.keySet())) flush(f); });
        io.shutdown();
        try { io.awaitTermination(5, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // ---- commands ----

    /** the sub-commands usable now: crux's own and those of modules that are on */
    private List<String> subs() {
        List<String> l = new ArrayList<>(List.of("reload", "world", "inv"));
        for (Modules.Entry e : Modules.ALL) if (module(e.id()).on()) l.addAll(e.commands());
        return l;
    }

    public void command(Sender s, String[] args) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
        switch (sub) {
            case "reload" -> {
                if (!admin(s)) return;
                policy.reload();
                extras.load();
                perms.load();
                for (CPlayer p : host.players()) perms.apply(p);
                s.send("Crux reloaded.");
            }
            case "world" -> world(s, rest);
            case "inv" -> {
                if (!admin(s)) return;
                if (s.player() == null) { s.send("Only a player can open an inventory."); return; }
                CPlayer t = rest.length == 0 ? null : host.player(rest[0]);
                if (t == null) s.send("Usage: /crux inv PLAYER (an online player)");
                else host.inventory(s.player(), t);
            }
            default -> {
                for (Modules.Entry e : Modules.ALL)
                    if (e.commands().contains(sub) && module(e.id()).on()) {
                        module(e.id()).command(this, s, sub, rest);
                        return;
                    }
                s.send("Crux commands: " + String.join(", ", subs()));
            }
        }
    }

    private void world(Sender s, String[] a) {
        if (!admin(s)) return;
        if (!host.supports("worlds")) { s.send("Worlds cannot be managed on this server."); return; }
        String op = a.length == 0 ? "" : a[0].toLowerCase();
        if (!List.of("list", "create", "tp", "remove", "reset").contains(op) || !op.equals("list") && a.length < 2) {
            s.send("Usage: /crux world list|create NAME [normal|flat|void|nether|end]|tp NAME|remove NAME|reset NAME");
            return;
        }
        if (op.equals("tp") && s.player() == null) { s.send("Only a player can teleport."); return; }
        String r = host.worldOp(s.player(), op, a.length > 1 ? a[1] : "", a.length > 2 ? a[2] : "");
        if (r != null) s.send(r);
    }

    private static boolean admin(Sender s) {
        if (s.has("crux.admin")) return true;
        s.send("You need crux.admin.");
        return false;
    }

    public List<String> complete(Sender s, String[] args) {
        List<String> out = new ArrayList<>();
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        if (args.length <= 1) {
            for (String c : subs()) if (c.startsWith(last)) out.add(c);
        } else {
            for (CPlayer p : host.players()) if (p.name().toLowerCase().startsWith(last)) out.add(p.name());
        }
        return out;
    }

    // ---- players ----

    /** A client's crux:api message: words split on single spaces, the first naming the family. */
    public void apiPayload(CPlayer p, byte[] data) {
        String[] parts = new String(data, StandardCharsets.UTF_8).split(" ");
        switch (parts[0]) {
            case "cc" -> chunks.receive(p, parts);
            case "tr" -> terrain.receive(p, parts);
            case "api" -> {
                if (module("api") instanceof ApiFeatures a && a.on()) a.receive(this, p, parts);
            }
            default -> {}
        }
    }

    public void join(CPlayer p) {
        perms.apply(p);
        for (Module m : extras.modules()) if (m.on()) m.join(this, p);
        if (host.canApiPayload() && !ChunkCache.ownerLocal(p.ip()))
            host.apiPayload(p, ("{\"t\":\"hello\",\"id\":" + CruxServerCore.quote(chunks.serverId()) + "}")
                    .getBytes(StandardCharsets.UTF_8));
    }

    public void quit(CPlayer p) {
        for (Module m : extras.modules()) if (m.on()) m.quit(this, p);
        chunks.quit(p.id());
    }

    /** The text refusing the login, or null to let the player in. */
    public String login(UUID id, String name) {
        String m = policy.maintenance();
        return m.isEmpty() || host.isOp(id) ? null : m;
    }

    /** false when a module consumes the line */
    public boolean chat(CPlayer p, String text) {
        for (Module m : extras.modules()) if (m.on() && !m.chat(this, p, text)) return false;
        return true;
    }

    /** title + nick (or name) + ": " + token; null when the player has neither nick nor title */
    public String chatFormat(CPlayer p, String token) {
        String nick = module("nick") instanceof Nick n && n.on() ? n.nick(p.id()) : null;
        String title = module("title") instanceof Titles t && t.on() ? t.title(p.id()) : null;
        if (nick == null && title == null) return null;
        return (title == null ? "" : title) + (nick == null ? p.name() : nick) + ": " + token;
    }

    // ---- world protection and hooks ----

    private boolean locked(CPlayer p, String world) {
        return policy.protect().contains(world) && !p.has("crux.build");
    }

    public boolean canBreak(CPlayer p, String world, int x, int y, int z) { return !locked(p, world); }

    public boolean canPlace(CPlayer p, String world, int x, int y, int z) { return !locked(p, world); }

    public boolean interact(CPlayer p, String world, int x, int y, int z, String item, boolean left) {
        return !locked(p, world);
    }

    public boolean explode(String world, int x, int y, int z) { return !policy.protect().contains(world); }

    public boolean pvp(CPlayer attacker, CPlayer victim) {
        return policy.pvp() && !(module("afk") instanceof Afk a && a.on() && a.away(victim.id()));
    }

    public void broke(CPlayer p, String world, int x, int y, int z, String before) {
        for (Module m : extras.modules()) if (m.on()) m.broke(this, p, world, x, y, z, before);
    }

    public void placed(CPlayer p, String world, int x, int y, int z, String replaced, String state) {
        for (Module m : extras.modules()) if (m.on()) m.placed(this, p, world, x, y, z, replaced, state);
    }

    public void death(CPlayer p, String message) {
        for (Module m : extras.modules()) if (m.on()) m.death(this, p, message);
    }

    public void advancement(CPlayer p, String title) {
        for (Module m : extras.modules()) if (m.on()) m.advancement(this, p, title);
    }

    // ---- background work ----

    /** Runs the task on the one daemon io thread. */
    public void io(Runnable task) { io.execute(task); }

    /** Writes the latest JSON for the file on the io thread, at most once a second per file. */
    public void saveSoon(Path file, Supplier<? extends JsonElement> json) {
        if (pending.put(file, json) != null) return; // a write is already scheduled and takes the latest
        long wait = savedAt.getOrDefault(file, 0L) + 1000 - System.currentTimeMillis();
        io.schedule(() -> flush(file), Math.max(0, wait), TimeUnit.MILLISECONDS);
    }

    private void flush(Path file) {
        savedAt.put(file, System.currentTimeMillis());
        Supplier<? extends JsonElement> s = pending.remove(file);
        if (s == null) return;
        try { Store.write(file, s.get()); }
        catch (RuntimeException e) { host.log("[Crux] cannot write " + file + ": " + e); }
    }

    /**
     * The cell of a square spiral around 0,0 as {dx, dz}: index 0 is the centre, and indices 0 to
     * (2r+1)^2-1 cover the square from -r to r, each cell once, ring after ring.
     */
    public static int[] spiral(int index) {
        if (index <= 0) return new int[] {0, 0};
        int k = (int) Math.ceil((Math.sqrt(index + 1.0) - 1) / 2);
        while ((2L * k + 1) * (2L * k + 1) <= index) k++;
        while (k > 1 && (2L * k - 1) * (2L * k - 1) > index) k--;
        int m = (int) (index - (2L * k - 1) * (2L * k - 1)), side = m / (2 * k), off = m % (2 * k);
        return switch (side) {
            case 0 -> new int[] {k, -k + 1 + off};
            case 1 -> new int[] {k - 1 - off, k};
            case 2 -> new int[] {-k, k - 1 - off};
            default -> new int[] {-k + 1 + off, -k};
        };
    }

    /** true while a far-view fill generation is in flight */
    public boolean pregenBusy() { return genBusy; }

    /** the module with that entry id, on or off; null when there is none */
    public Module module(String id) { return extras.module(id); }
}
