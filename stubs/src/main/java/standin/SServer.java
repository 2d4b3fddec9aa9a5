// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import standin.net.Net;

/**
 * The stand-in server. One thread, the "main thread", ticks 20 times a second: scheduled tasks,
 * then queued actions (typed console lines among them), then the players' connections, then what
 * the tick changed is shown (entities spawned and removed, block changes made by plug-ins,
 * particles).
 */
public final class SServer implements Server {
    static final String VERSION = "1.21.4-R0.1-SNAPSHOT";
    private static final long TICK_NANOS = 50_000_000L;

    private final Log logger = new Log("Server");
    private final long levelSeed;
    private final File container = new File("").getAbsoluteFile();
    private final List<SWorld> worlds = new CopyOnWriteArrayList<>();
    private final List<SPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, SOffline> known = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final SScheduler scheduler = new SScheduler(this);
    private final SFolia folia = new SFolia(scheduler);
    private final SPluginManager pluginManager = new SPluginManager(this);
    private final SServices services = new SServices();
    private final SMessenger messenger = new SMessenger(this);
    private final SScoreboards scoreboards = new SScoreboards();
    private final SItemFactory itemFactory = new SItemFactory();
    private final SConsole console = new SConsole(this);
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private volatile String motd = "A Minecraft Server";

    private volatile Thread main;
    private volatile long tick;
    private volatile boolean stopRequested;
    private final ConcurrentLinkedQueue<Runnable> actions = new ConcurrentLinkedQueue<>();
    /** Completions of submitted actions, signalled once the tick's changes are shown. */
    private final ConcurrentLinkedQueue<Runnable> finished = new ConcurrentLinkedQueue<>();
    /** Start times of the last ticks (for TPS) and the durations of the last 100 (for the average tick time). */
    private final long[] starts = new long[18000];
    private final long[] durations = new long[100];
    private long ticksTimed;

    // what this tick changed, shown at its end
    private final Map<SEntity, Boolean> pendingSpawns = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> despawns = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map<Particle, Integer>> particles = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<SWorld, Map<String, String>> blockChanges = Collections.synchronizedMap(new LinkedHashMap<>());

    SServer(long levelSeed) { this.levelSeed = levelSeed; }

    // ---- threads and ticks ----

    /** Makes the calling thread the main thread (before the server starts). */
    void becomeMain() { main = Thread.currentThread(); }

    @Override public boolean isPrimaryThread() { return Thread.currentThread() == main; }

    long currentTick() { return tick; }

    /** Runs the action on the main thread: now when called there, otherwise in the next tick. */
    void onMain(Runnable r) {
        if (isPrimaryThread()) r.run();
        else actions.add(r);
    }

    /** Queues an action for the next tick; the future completes when it has run and the tick's changes are shown. */
    CompletableFuture<Void> submit(Runnable r) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        actions.add(() -> {
            try { r.run(); finished.add(() -> f.complete(null)); }
            catch (Throwable t) { finished.add(() -> f.completeExceptionally(t)); }
        });
        return f;
    }

    /** Ticks until a stop is asked for; on the main thread. */
    void loop() {
        long next = System.nanoTime();
        while (!stopRequested) {
            tickOnce();
            next += TICK_NANOS;
            long now = System.nanoTime();
            if (now - next > 2_000_000_000L) next = now; // far behind: do not try to catch up
            while (!stopRequested && (now = System.nanoTime()) < next) LockSupport.parkNanos(next - now);
        }
        stop();
    }

    /** One tick; also what "tick N" runs N times. */
    void tickOnce() {
        long start = System.nanoTime();
        long t = ++tick;
        long slot;
        synchronized (starts) {
            slot = ticksTimed++;
            starts[(int) (slot % starts.length)] = start;
        }
        scheduler.heartbeat(t);
        for (int n = actions.size(); n > 0; n--) {
            Runnable r = actions.poll();
            if (r == null) break;
            try { r.run(); }
            catch (Throwable e) { logger.log(Level.SEVERE, "Exception in a queued action", e); }
        }
        try { Net.tick(); }
        catch (Throwable e) { logger.log(Level.SEVERE, "Exception ticking connections", e); }
        endOfTick();
        synchronized (starts) { durations[(int) (slot % durations.length)] = System.nanoTime() - start; }
    }

    private double tps(int window) {
        synchronized (starts) {
            int n = (int) Math.min(window, ticksTimed);
            if (n < 2) return 20.0;
            long last = starts[(int) ((ticksTimed - 1) % starts.length)];
            long first = starts[(int) ((ticksTimed - n) % starts.length)];
            if (last <= first) return 20.0;
            return Math.min(20.0, (n - 1) * 1e9 / (last - first));
        }
    }

    @Override public double[] getTPS() { return new double[] { tps(1200), tps(6000), tps(18000) }; }

    @Override public double getAverageTickTime() {
        synchronized (starts) {
            int n = (int) Math.min(durations.length, ticksTimed);
            if (n == 0) return 0;
            long sum = 0;
            for (int i = 0; i < n; i++) sum += durations[i];
            return sum / (double) n / 1e6;
        }
    }

    @Override public void shutdown() { stopRequested = true; }

    boolean stopRequested() { return stopRequested; }

    /** Kicks everyone, disables the plug-ins (last first), saves the worlds; on the main thread. */
    private void stop() {
        logger.info("Stopping the server");
        for (SPlayer p : new ArrayList<>(players)) {
            Out.line("[kick " + p.getName() + "] Server closed");
            quit(p);
        }
        Plugin[] ps = pluginManager.getPlugins();
        for (int i = ps.length - 1; i >= 0; i--) pluginManager.disablePlugin(ps[i]);
        for (SWorld w : worlds) w.save();
        endOfTick();
        scheduler.shutdown();
        logger.info("Stopped");
    }

    // ---- what the tick changed ----

    void spawned(SEntity e) { if (!(e instanceof SPlayer)) pendingSpawns.put(e, Boolean.TRUE); }

    void despawned(SEntity e) {
        if (pendingSpawns.remove(e) != null) return; // never shown
        despawns.add("[despawn] " + e.label());
    }

    boolean isPendingSpawn(SEntity e) { return pendingSpawns.containsKey(e); }

    void particle(SPlayer p, Particle particle, int count) {
        particles.computeIfAbsent(p.getName(), k -> Collections.synchronizedMap(new LinkedHashMap<>())).merge(particle, Math.max(1, count), Integer::sum);
    }

    void blockChanged(SWorld w, int x, int y, int z, String state) {
        blockChanges.computeIfAbsent(w, k -> Collections.synchronizedMap(new LinkedHashMap<>())).put(x + " " + y + " " + z, state);
    }

    private void endOfTick() {
        List<SEntity> spawns;
        synchronized (pendingSpawns) { spawns = new ArrayList<>(pendingSpawns.keySet()); pendingSpawns.clear(); }
        for (SEntity e : spawns) if (e.isValid()) Out.line("[spawn] " + e.label() + " at " + where(e.getLocation()) + e.details() + seenBy(e));
        List<String> gone;
        synchronized (despawns) { gone = new ArrayList<>(despawns); despawns.clear(); }
        for (String s : gone) Out.line(s);
        Map<SWorld, Map<String, String>> changes;
        synchronized (blockChanges) { changes = new LinkedHashMap<>(blockChanges); blockChanges.clear(); }
        for (Map.Entry<SWorld, Map<String, String>> e : changes.entrySet()) Out.line(describeChanges(e.getKey(), e.getValue()));
        Map<String, Map<Particle, Integer>> parts;
        synchronized (particles) { parts = new LinkedHashMap<>(particles); particles.clear(); }
        for (Map.Entry<String, Map<Particle, Integer>> e : parts.entrySet()) {
            StringBuilder b = new StringBuilder("[particles to ").append(e.getKey()).append("] ");
            synchronized (e.getValue()) {
                boolean first = true;
                for (Map.Entry<Particle, Integer> q : e.getValue().entrySet()) {
                    if (!first) b.append(", ");
                    first = false;
                    b.append(q.getKey().name()).append(" x").append(q.getValue());
                }
            }
            Out.line(b.toString());
        }
        for (Runnable r; (r = finished.poll()) != null; ) r.run();
    }

    private String seenBy(SEntity e) {
        List<String> see = new ArrayList<>(), not = new ArrayList<>();
        for (SPlayer p : players) if (p.getWorld() == e.getWorld()) (p.canSee(e) ? see : not).add(p.getName());
        if (!e.isVisibleByDefault()) return see.isEmpty() ? " (seen by nobody)" : " (seen only by " + String.join(", ", see) + ")";
        return not.isEmpty() ? "" : " (hidden from " + String.join(", ", not) + ")";
    }

    private static String describeChanges(SWorld w, Map<String, String> c) {
        synchronized (c) {
            if (c.size() <= 4) {
                StringBuilder b = new StringBuilder("[blocks] ").append(w.getName()).append(' ');
                boolean first = true;
                for (Map.Entry<String, String> e : c.entrySet()) {
                    if (!first) b.append("; ");
                    first = false;
                    b.append(e.getKey()).append(" = ").append(e.getValue());
                }
                return b.toString();
            }
            int[] lo = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE }, hi = { Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
            for (String k : c.keySet()) {
                String[] p = k.split(" ");
                for (int i = 0; i < 3; i++) { int v = Integer.parseInt(p[i]); lo[i] = Math.min(lo[i], v); hi[i] = Math.max(hi[i], v); }
            }
            return "[blocks] " + w.getName() + " " + c.size() + " blocks changed in x " + lo[0] + ".." + hi[0]
                + ", y " + lo[1] + ".." + hi[1] + ", z " + lo[2] + ".." + hi[2];
        }
    }

    /** "world 0.50 64 0.50" */
    static String where(Location l) {
        return l.getWorld().getName() + " " + Out.num(l.getX()) + " " + Out.num(l.getY()) + " " + Out.num(l.getZ());
    }

    // ---- identity ----

    @Override public String getName() { return "Stand-in"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return VERSION; }
    @Override public Logger getLogger() { return logger; }
    /**
     * This stub always returns 10, while a real server returns the view-distance configured in
     * server.properties.
     */
    @Override public int getViewDistance() { return 10; }
    /**
     * This stub always returns 20, while a real server returns its configured max-players value.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public File getWorldContainer() { return container; }
    @Override public String getMotd() { return motd; }

    @Override public void setMotd(String motd) {
        String m = motd == null ? "" : motd;
        if (m.equals(this.motd)) return;
        this.motd = m;
        Out.line("[motd] " + Out.flat(m));
    }

    @Override public ItemFactory getItemFactory() { return itemFactory; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public Messenger getMessenger() { return messenger; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return folia; }
    @Override public RegionScheduler getRegionScheduler() { return folia; }
    @Override public boolean isOwnedByCurrentRegion(Location location) { return isPrimaryThread(); }

    SScheduler scheduler() { return scheduler; }
    SPluginManager plugins() { return pluginManager; }
    SServices services() { return services; }
    SMessenger messenger() { return messenger; }

    // ---- worlds ----

    @Override public List<World> getWorlds() { return new ArrayList<>(worlds); }

    @Override public World getWorld(String name) {
        for (SWorld w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    /** The three worlds a server starts with. */
    void createDefaultWorlds() {
        addWorld(new SWorld(this, "world", World.Environment.NORMAL, Terrain.NORMAL, levelSeed, "minecraft:overworld"));
        addWorld(new SWorld(this, "world_nether", World.Environment.NETHER, Terrain.NETHER, levelSeed, "minecraft:the_nether"));
        addWorld(new SWorld(this, "world_the_end", World.Environment.THE_END, Terrain.END, levelSeed, "minecraft:the_end"));
    }

    private void addWorld(SWorld w) {
        worlds.add(w);
        Out.line("[world] loaded " + w.getName() + " (" + w.terrain.name().toLowerCase(Locale.ROOT) + ")");
    }

    @Override public World createWorld(WorldCreator c) {
        World had = getWorld(c.name());
        if (had != null) return had;
        // A custom generator is never called here: any world that has one gets void terrain,
        // whereas a real server builds its chunks with that generator.
        Terrain t = c.generator() != null ? Terrain.VOID
            : c.environment() == World.Environment.NETHER ? Terrain.NETHER
            : c.environment() == World.Environment.THE_END ? Terrain.END
            : c.type() == WorldType.FLAT ? Terrain.FLAT : Terrain.NORMAL;
        String key = "minecraft:" + c.name().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
        SWorld w = new SWorld(this, c.name(), c.environment(), t, c.seed(), key);
        // A real server calls WorldInitEvent and WorldLoadEvent for a newly created world, and
        // this stub calls neither.
        addWorld(w);
        return w;
    }

    @Override public boolean unloadWorld(World world, boolean save) {
        // No WorldUnloadEvent is called, so plug-ins cannot cancel an unload as they can on a real
        // server.
        if (!(world instanceof SWorld) || !worlds.contains(world) || worlds.get(0) == world) return false;
        if (!playersIn((SWorld) world).isEmpty()) return false;
        SWorld w = (SWorld) world;
        if (save) w.save();
        for (SEntity e : w.entityList()) if (!(e instanceof SPlayer)) e.remove();
        worlds.remove(w);
        Out.line("[world] unloaded " + w.getName());
        return true;
    }

    // ---- players ----

    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(players)); }

    List<SPlayer> playersIn(SWorld w) {
        List<SPlayer> out = new ArrayList<>();
        for (SPlayer p : players) if (p.getWorld() == w) out.add(p);
        return out;
    }

    @Override public Player getPlayer(UUID id) {
        for (SPlayer p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override public Player getPlayerExact(String name) {
        for (SPlayer p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player best = null;
        for (SPlayer p : players)
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)) && (best == null || p.getName().length() < best.getName().length())) best = p;
        return best;
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        SOffline o = known.get(id);
        return o != null ? o : new SOffline(this, id, null);
    }

    @Override public OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }

    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (SOffline o : known.values()) if (name.equalsIgnoreCase(o.getName())) return o;
        return null;
    }

    /** The offline-mode id of a name. */
    static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    boolean isOp(UUID id) { return ops.contains(id); }

    void setOp(UUID id, String name, boolean op) {
        if (op ? ops.add(id) : ops.remove(id)) Out.line("[op] " + name + (op ? " is now a server operator" : " is no longer a server operator"));
    }

    /** "true", "false", "op" or "not op" as plugin.yml declares the node; "op" when it does not. */
    String permissionDefault(String node) { return permissionDefaults.getOrDefault(node, "op"); }

    void permissionDefault(String node, String def) { permissionDefaults.put(node.toLowerCase(Locale.ROOT), def); }

    /** A player logs in (on the main thread, after the pre-login event allowed it): PlayerJoinEvent. */
    SPlayer join(String name, InetAddress ip) {
        UUID id = offlineId(name);
        SOffline rec = known.computeIfAbsent(id, k -> new SOffline(this, id, name));
        rec.name = name;
        Location at = rec.lastLocation != null && worlds.contains(rec.lastLocation.getWorld())
            ? rec.lastLocation.clone() : worlds.get(0).getSpawnLocation();
        SPlayer p = new SPlayer(this, rec, new InetSocketAddress(ip, 50000 + (name.hashCode() & 0x3fff)), at);
        if (rec.inventory != null) p.getInventory().setContents(rec.inventory);
        Out.line("[join] " + name + " (" + ip.getHostAddress() + ") at " + where(at));
        players.add(p);
        p.spawn();
        ((SWorld) at.getWorld()).loadAround(at);
        Net.open(p);
        PlayerJoinEvent e = new PlayerJoinEvent(p, "\u00a7e" + name + " joined the game");
        pluginManager.callEvent(e);
        if (e.getJoinMessage() != null && !e.getJoinMessage().isEmpty()) broadcastMessage(e.getJoinMessage());
        rec.played = true;
        return p;
    }

    /** A player leaves (on the main thread): PlayerQuitEvent, the open window closes, the connection closes. */
    void quit(SPlayer p) {
        if (!p.isOnline()) return;
        PlayerQuitEvent e = new PlayerQuitEvent(p, "\u00a7e" + p.getName() + " left the game");
        pluginManager.callEvent(e);
        p.closeInventory();
        players.remove(p);
        if (e.getQuitMessage() != null && !e.getQuitMessage().isEmpty()) broadcastMessage(e.getQuitMessage());
        p.setOnline(false);
        p.world().removeEntity(p);
        p.record.lastLocation = p.getLocation();
        p.record.inventory = p.getInventory().getContents();
        Net.close(p);
    }

    @Override public void savePlayers() {
        // Players are saved only into the in-memory records that join reads back. A real server
        // writes their data to disk.
        for (SPlayer p : players) {
            p.record.lastLocation = p.getLocation();
            p.record.inventory = p.getInventory().getContents();
        }
    }

    @Override public int broadcastMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) Out.line("[broadcast] " + line);
        // Every online player is counted whatever their permissions. Bukkit sends to and counts
        // only the senders subscribed to the bukkit.broadcast.user permission.
        return players.size();
    }

    // ---- blocks and inventories ----

    @Override public BlockData createBlockData(String data) { return new SBlockData(Blocks.canonical(data)); }

    @Override public BlockData createBlockData(Material material) {
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Not a block: " + material);
        return new SBlockData(Blocks.state(material));
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (" + size + ")");
        return new SInventory(owner, size, title == null ? "Chest" : title);
    }

    // ---- commands ----

    /** The server's command map (read by reflection, as on a real server). */
    public SimpleCommandMap getCommandMap() { return commandMap; }

    @Override public PluginCommand getPluginCommand(String name) {
        Command c = commandMap.getCommand(name);
        return c instanceof PluginCommand ? (PluginCommand) c : null;
    }

    /** Registers the commands of a plug-in's plugin.yml under its name as the fallback prefix. */
    @SuppressWarnings("unchecked")
    void registerCommands(Plugin plugin) {
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            String name = e.getKey();
            if (name.contains(":")) { logger.severe("Could not load command " + name + " for plugin " + plugin.getName() + ": Illegal Characters"); continue; }
            PluginCommand c = new PluginCommand(name, plugin);
            Map<String, Object> m = e.getValue();
            if (m.get("description") != null) c.setDescription(m.get("description").toString());
            if (m.get("usage") != null) c.setUsage(m.get("usage").toString());
            if (m.get("permission") != null) c.setPermission(m.get("permission").toString());
            if (m.get("permission-message") != null) c.setPermissionMessage(m.get("permission-message").toString());
            Object aliases = m.get("aliases");
            if (aliases instanceof List) {
                List<String> l = new ArrayList<>();
                for (Object a : (List<Object>) aliases) l.add(String.valueOf(a));
                c.setAliases(l);
            } else if (aliases != null) c.setAliases(List.of(aliases.toString()));
            commandMap.register(plugin.getName(), c);
        }
    }

    /** How many command labels (without prefix) the player may use. */
    int commandsFor(Player p) {
        Set<String> labels = new HashSet<>();
        synchronized (commandMap) {
            for (Command c : commandMap.getCommands()) {
                String perm = c.getPermission();
                boolean may = perm == null || perm.isEmpty();
                if (!may) for (String q : perm.split(";")) may |= p.hasPermission(q);
                if (may) labels.add(c.getLabel());
            }
        }
        return labels.size();
    }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (sender == null || commandLine == null) throw new IllegalArgumentException("Sender and command line cannot be null");
        try {
            return commandMap.dispatch(sender, commandLine);
        } catch (CommandException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Command exception: /" + commandLine, e.getCause() != null ? e.getCause() : e);
            return true;
        }
    }

    /** The server's own commands, for labels the plug-ins left free. */
    void registerServerCommands() {
        for (Command c : Commands.all(this)) commandMap.register(c instanceof Commands.Vanilla ? "minecraft" : "bukkit", c);
    }

    /** A player's items go into their inventory; what does not fit drops at their feet. */
    void give(SPlayer p, ItemStack st) {
        for (ItemStack left : p.getInventory().addItem(st).values()) p.getWorld().dropItemNaturally(p.getLocation(), left);
    }

    /** Known entities by id, for "#7" on the console. */
    SEntity entity(int id) {
        for (SWorld w : worlds) for (SEntity e : w.entityList()) if (e.getEntityId() == id) return e;
        return null;
    }

    /** Plug-ins' plugin.yml permission defaults, sorted (for the help line). */
    Map<String, String> permissionDefaults() { return new TreeMap<>(permissionDefaults); }
}
