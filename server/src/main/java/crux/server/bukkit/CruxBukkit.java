/*
 * Adapts a platform-neutral core (Crux plus CruxServerCore) to Bukkit-family servers, including
 * Paper, Folia and Forge/NeoForge hybrids. During onLoad and onEnable it detects the platform,
 * logs advisory config hints, registers listeners, plugin channels, optional plugin bridges and
 * shortcut commands, then admits players already online. The Host methods answer the core's
 * requests for scheduling, players, blocks, worlds, scoreboards, inventories and item storage.
 * They route work to the main thread, the Folia global region or a player's entity scheduler
 * depending on the folia flag. Event handlers forward joins, chat, breaks, placements,
 * interactions, damage and explosions to crux, which decides whether to cancel them. Per-player
 * state lives in maps keyed by UUID (permission attachments, ghost entities, away-hidden entities,
 * pending break states), and onQuit clears it.
 */
package crux.server.bukkit;

import crux.server.CruxServerCore;
import crux.server.core.CPlayer;
import crux.server.core.Crux;
import crux.server.core.Fingerprint;
import crux.server.core.Host;
import crux.server.core.L;
import crux.server.core.Panel;
import crux.server.core.Sender;
import crux.server.core.Store;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_L_String;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j11.stub.java_base.J_N_F_Files;
import crux.server.jvmdg.xyz.wagyourtail.jvmdg.j16.stub.java_base.J_U_S_Stream;
import crux.server.lib.gson.JsonElement;
import crux.server.lib.gson.JsonObject;
import crux.server.lib.gson.JsonParser;

import io.papermc.paper.advancement.AdvancementDisplay;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.wagyourtail.jvmdg.j11.NestHost;
import xyz.wagyourtail.jvmdg.j11.NestMembers;

/** Paper/Folia/hybrid host adapter. */
@NestMembers({CruxBukkit.Advancements.class, CruxBukkit.BlockExplosions.class,
              CruxBukkit.PanelHolder.class, CruxBukkit.StorageHolder.class})
public final class CruxBukkit extends JavaPlugin implements Listener, Host {
    // Built in onEnable from crux.properties in the plugin data folder. Brand tracking, proxy
    // messages on crux:main and the welcome text all go through it.
    private CruxServerCore core;
    // Package-private so the inner listeners and helper classes can reach it. It is null until
    // onEnable, which is why onDisable checks it before calling disable.
    Crux crux;

    /** Logs a hint when Paper's chunk-system worker-threads is the -1 auto value on 1.21.
     *  Reads config/paper-global.yml. */
    private void chunkWorkerHint() {
        // Every read or parse failure is swallowed, so this hint is purely advisory and cannot
        // stop the plugin from loading.
        try {
            String v = Bukkit.getBukkitVersion();
            java.io.File f = new java.io.File("config", "paper-global.yml");
            // Only 1.21 servers that have config/paper-global.yml are examined. Any other version
            // returns before the file is read.
            if (!v.startsWith("1.21") || !f.isFile()) return;
            String t = new String(Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            // CRLF is normalised to LF first. The regex then finds a top-level "chunk-system:"
            // line, lazily skips lines indented by two spaces, and captures the worker-threads
            // value inside that section.
            java.util.regex.Matcher m = Pattern
                    .compile("(?m)^chunk-system:\n(?:  .*\n)*?  worker-threads: (-?\\d+)").matcher(t.replace("\r\n", "\n"));
            if (!m.find() || !"-1".equals(m.group(1))) return; // already pinned
            int cores = Runtime.getRuntime().availableProcessors();
            // The recommended count is cores minus two, clamped to the range 2..8. For example, 4
            // cores gives max(2, min(8, 2)) = 2, 6 cores gives 4, and 12 cores gives min(8, 10) =
            // 8.
            int n = Math.max(2, Math.min(8, cores - 2));
            getLogger().info("Paper chunk-system.worker-threads is -1 (auto, few threads on " + cores
                    + " cores) — flying/elytra terrain may lag. Recommended: worker-threads: " + n + " in config/paper-global.yml");
        } catch (IOException | RuntimeException ignored) {}
    }

    /** Info-only: logs a hint when tuinity.yml still has the default player-chunks send limits.
     *  The config is never rewritten. */
    private void tuinitySendHint() {
        try {
            java.io.File f = new java.io.File("tuinity.yml");
            if (!f.isFile()) return;
            String t = new String(Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            // Both default lines must be present with their two-space indent. If either value was
            // changed, or the file is indented differently, nothing is logged.
            if (t.contains("  max-concurrent-sends: 5.0") && t.contains("  target-chunk-send-rate: -35.0"))
                getLogger().info("Tuinity player-chunks send limits are default (5 / -35) — chunks reach players late. "
                        + "Recommended: max-concurrent-sends: 1000.0, target-chunk-send-rate: 10000.0 in tuinity.yml");
        } catch (IOException | RuntimeException ignored) {}
    }

    /** Below 1.20.5: stops keeping spawn chunks in memory for every non-overworld world.
     *  Skipped on Folia and when crux.paper.spawnDims is "keep". */
    private void vanillaSpawnDims() {
        // folia is assigned in onEnable just before this call, so this method relies on being
        // called from there rather than from onLoad.
        if (folia) return;
        if ("keep".equals(System.getProperty("crux.paper.spawnDims"))) return; // instant revert lever
        // LinkageError is caught alongside RuntimeException, so a server that lacks the keep-spawn
        // methods ends this method instead of failing enable.
        try {
            java.util.regex.Matcher v = Pattern.compile("").matcher(Bukkit.getBukkitVersion());
            if (!v.find()) return;
            int minor = Integer.parseInt(v.group(1));
            // A version without a patch part counts as patch 0. For example, 1.20 compares as
            // 1.20.0 and proceeds, 1.20.4 proceeds, and 1.20.5 or 1.21 returns.
            int patch = v.group(2) == null ? 0 : Integer.parseInt(v.group(2));
            if (minor > 20 || (minor == 20 && patch >= 5)) return; // 1.20.5 and later: leave as is
            for (World w : getServer().getWorlds())
                if (w.getEnvironment() != World.Environment.NORMAL && w.getKeepSpawnInMemory()) {
                    w.setKeepSpawnInMemory(false);
                    // Boolean.getBoolean reads the JVM system property crux.srvtest. That property
                    // turns on the extra test logging here and in onEnable.
                    if (Boolean.getBoolean("crux.srvtest"))
                        getLogger().info("srvtest spawn keep off " + w.getName());
                }
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Info-only: logs a hint when Paper's chunk-loading limits are still at their defaults on 1.19.x. */
    private void chunkLoadingHint() {
        try {
            final String target = "500.0";
            java.io.File f = new java.io.File("config", "paper-global.yml");
            // This hint applies only to 1.19 servers that have config/paper-global.yml. The
            // version check comes after the file check but before the read.
            if (!f.isFile() || !Bukkit.getBukkitVersion().startsWith("1.19")) return;
            String t = new String(Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            // Both defaults must appear. "max-concurrent-sends: 2" must end its line (LF or CRLF),
            // so values such as 2.0 or 25 do not match.
            if (!t.contains("player-max-concurrent-loads: 20.0")
                    || !(t.contains("max-concurrent-sends: 2\n") || t.contains("max-concurrent-sends: 2\r\n"))) return;
            getLogger().info("Paper chunk-loading limits are default (player-max-concurrent-loads 20 / max-concurrent-sends 2) — new terrain reaches players late. Recommended: "
                    + target + "" + f.getPath());
        } catch (IOException | RuntimeException ignored) {}
    }

    // Runs before onEnable, so folia is still false here. The order is the 1.19 loading hint, then
    // PaperSandbox.start, then the two other hints.
    @Override public void onLoad() { chunkLoadingHint(); PaperSandbox.start(this); chunkWorkerHint(); tuinitySendHint(); }

    @Override public void onEnable() {
        // Folia is detected by the presence of its regionized server class. Almost every later
        // branch in this class reads this flag, so it is set first.
        folia = classExists("io.papermc.paper.threadedregions.RegionizedServer");
        vanillaSpawnDims(); // below 1.20.5: non-overworld spawn chunks are not kept loaded
        // hybrid only changes what kind() reports. It is true when either the Forge or the
        // NeoForge event bus class can be loaded.
        hybrid = classExists("net.minecraftforge.common.MinecraftForge")
                || classExists("net.neoforged.neoforge.common.NeoForge");
        // Looked up reflectively because the method is missing on some servers. When it is null,
        // onJoin skips the delayed brand checks and the brand channel becomes the only source.
        try { brandMethod = Player.class.getMethod("getClientBrandName"); } catch (NoSuchMethodException e) { brandMethod = null; }
        core = new CruxServerCore(this, getDataFolder().toPath().resolve("crux.properties"), true);
        // Crux receives both this host and the core. Later steps (crux.enable, listeners, joins)
        // depend on these two fields being set in this order.
        crux = new Crux(this, core);
        // Registers every @EventHandler method declared directly in this class, including storage,
        // panel, god-mode and protection handlers.
        getServer().getPluginManager().registerEvents(this, this);
        // The advancement and block-explosion handlers live in separate listener classes. Each is
        // registered only when its event class exists on this server.
        if (Old.cls("org.bukkit.event.player.PlayerAdvancementDoneEvent"))
            getServer().getPluginManager().registerEvents(new Advancements(), this);
        if (Old.cls("org.bukkit.event.block.BlockExplodeEvent"))
            getServer().getPluginManager().registerEvents(new BlockExplosions(), this);
        // The seed helper is a listener too. Its own explosion listener is gated on the same
        // BlockExplodeEvent check just below.
        getServer().getPluginManager().registerEvents(seed, this);
        if (Old.cls("org.bukkit.event.block.BlockExplodeEvent"))
            getServer().getPluginManager().registerEvents(seed.new Explosions(), this);
        // Flattened versions carry the brand on "minecraft:brand", older ones on "MC|Brand".
        try {
            // The callback parses the payload with CruxServerCore.readBrand and passes it to seen.
            // A failure is only logged when brandMethod is null, because otherwise the delayed
            // getClientBrandName checks still supply the brand.
            getServer().getMessenger().registerIncomingPluginChannel(this, Old.FLAT ? "minecraft:brand" : "MC|Brand",
                (ch, p, buf) -> seen(p, CruxServerCore.readBrand(buf)));
        } catch (RuntimeException e) { // getClientBrandName covers it when present
            if (brandMethod == null) getLogger().warning(L.t("") + e.getMessage());
        }
        // The player argument is ignored and the raw bytes go to the core. This registration has
        // no try, so a failure here aborts the rest of onEnable.
        getServer().getMessenger().registerIncomingPluginChannel(this, "crux:main",
            (ch, p, buf) -> core.onProxyMessage(buf));
        // Optional crux:api channel; non-fatal if the platform rejects it.
        try {
            // The outgoing channel is registered before the incoming one. apiChannel is set only
            // after both succeed, and chunkCache, canApiPayload and apiPayload all read it.
            getServer().getMessenger().registerOutgoingPluginChannel(this, "crux:api");
            getServer().getMessenger().registerIncomingPluginChannel(this, "crux:api",
                (ch, p, buf) -> crux.apiPayload(wrap(p), buf));
            apiChannel = true;
        } catch (RuntimeException e) {
            getLogger().warning(L.t("") + e.getMessage());
        }
        if (folia) getLogger().warning(L.t(""));
        // Worlds listed in worlds.json are recreated before crux.enable runs. loadWorlds returns
        // at once on Folia.
        loadWorlds();
        crux.enable();
        // During onEnable on the main thread, runSync runs these inline. On Folia they are queued
        // on the global region scheduler instead.
        runSync(core::publish);
        runSync(this::registerShort);
        // With no getTPS on the server, measureTick runs every tick, and tps() and mspt() fall
        // back to its estimate.
        if (!folia && !hasTps()) repeat(1, this::measureTick); // TPS fallback when getTPS is missing
        // The start methods' return values are logged after "Paper ". Neither runs on Folia.
        if (!folia) getLogger().info("Paper " + PaperNearFirst.start(this));
        if (!folia) getLogger().info("Paper " + PaperYield.start(this));
        PaperSandbox.watch(this);
        // With crux.srvtest set, sandbox counters are printed to standard output every 200 ticks,
        // which is about 10 seconds at 20 TPS.
        if (Boolean.getBoolean("crux.srvtest") && PaperSandbox.state.startsWith(""))
            repeat(200, () -> System.out.println("[Crux] srvtest sandbox yield " + PaperSandbox.yielded + " behindTicks " + PaperSandbox.behindTicks));
        if (Boolean.getBoolean("crux.srvtest") && PaperSandbox.state.startsWith(""))
            repeat(200, () -> System.out.println("[Crux] srvtest" + PaperSandbox.stat()));
        if (Boolean.getBoolean("crux.srvtest") && PaperSandbox.sync.startsWith(""))
            repeat(200, () -> System.out.println("[Crux] srvtest" + PaperSandbox.syncStat()));
        // The Vault bridges are installed only when Vault is present and Crux permissions are
        // enabled. Throwable is caught, so missing Vault classes degrade to a warning.
        if (Bukkit.getPluginManager().getPlugin("Vault") != null && crux.perms.enabled()) {
            try {
                VaultPerms.register(this, crux);
                getLogger().info(L.t(""));
                // The economy is registered only when Crux extras are on and no Economy provider
                // is registered yet, so an existing economy plugin keeps its registration.
                if (crux.extras.enabled() && Bukkit.getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class) == null) {
                    VaultEco.register(this, crux);
                    getLogger().info(L.t(""));
                }
            } catch (Throwable t) { getLogger().warning(L.t("") + t.getMessage()); }
        }
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // papi becomes true only after registration succeeds. placeholders() checks it before
            // touching the PlaceholderAPI bridge.
            try { CruxPlaceholders.register(crux); papi = true; getLogger().info(L.t("")); }
            catch (Throwable t) { getLogger().warning(L.t("") + t.getMessage()); }
        }
        // Each integration has its own try, so one failing install does not stop the following
        // ones.
        try { CruxEvents.install(this); } catch (Throwable t) { getLogger().warning(L.t("") + t); }
        try { CruxRpgBridge.install(this, crux, folia); } catch (Throwable t) { getLogger().warning(L.t("") + t); }
        org.bukkit.plugin.Plugin mythic = Bukkit.getPluginManager().getPlugin("MythicMobs");
        // A MythicMobs plugin that is present but disabled gets a warning instead of the bridge
        // install.
        if (mythic != null && !mythic.isEnabled()) {
            getLogger().warning(L.t(""));
        } else if (mythic != null) {
            try { CruxMythic.install(this); getLogger().info(L.t("")); }
            catch (Throwable t) { getLogger().warning(L.t("") + t); }
        }
        org.bukkit.plugin.Plugin bq = Bukkit.getPluginManager().getPlugin("BetonQuest");
        if (bq != null && bq.isEnabled()) {
            // The bridge class is resolved by name only when BetonQuest is present and enabled.
            // Its static install(JavaPlugin) is then invoked reflectively.
            try { Class.forName("crux.server.bukkit.CruxBetonQuest").getMethod("install", JavaPlugin.class).invoke(null, this); getLogger().info(L.t("")); }
            catch (Throwable t) { getLogger().warning(L.t("") + t); }
        }
        if (Bukkit.getPluginManager().getPlugin("Skript") != null) {
            // Skript only needs to be present, not enabled, before its bridge class is loaded and
            // installed the same way.
            try { Class.forName("crux.server.bukkit.CruxSkript").getMethod("install", JavaPlugin.class).invoke(null, this); getLogger().info(L.t("")); }
            catch (Throwable t) { getLogger().warning(L.t("") + t); }
        }
        for (Player p : Bukkit.getOnlinePlayers()) crux.join(wrap(p)); // plugin (re)load: admit players already online
        // later() takes seconds, so the command dump runs 60 ticks after enable. By then the
        // shortcut registration queued above through runSync has been submitted.
        later(3, this::dumpCommands);
    }

    /** Writes the server's known commands to commands.json; colon-labels and blank labels are skipped. */
    @SuppressWarnings("unchecked")
    private void dumpCommands() {
        try {
            // getCommandMap is looked up on the server's runtime class by reflection rather than
            // called through the Server interface.
            Object map = Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            Map<String, Command> known;
            // Paper's getKnownCommands getter is preferred. The fallback reads SimpleCommandMap's
            // private knownCommands field, which requires the map to be a SimpleCommandMap.
            try { known = (Map<String, Command>) map.getClass().getMethod("getKnownCommands").invoke(map); }
            catch (NoSuchMethodException e) { // no getter: read the field directly
                java.lang.reflect.Field f = SimpleCommandMap.class.getDeclaredField("knownCommands");
                f.setAccessible(true);
                known = (Map<String, Command>) f.get(map);
            }
            StringBuilder sb = new StringBuilder("[");
            // Copying into a TreeMap sorts the output by label and iterates a snapshot instead of
            // the live map.
            for (Map.Entry<String, Command> e : new java.util.TreeMap<>(known).entrySet()) {
                String label = e.getKey();
                // Namespaced "plugin:cmd" labels are skipped, so each command appears once under
                // its bare label.
                if (label.indexOf(':') >= 0 || J_L_String.isBlank(label)) continue; // colon-form duplicates / blanks not real commands
                Command c = e.getValue();
                String plugin;
                // A PluginCommand reports its owning plugin. Other commands are classed by runtime
                // class name: names containing "Vanilla" or under net.minecraft count as
                // "minecraft", and everything else as "server".
                if (c instanceof PluginCommand) plugin = ((PluginCommand) c).getPlugin().getName();
                else plugin = c.getClass().getName().contains("Vanilla") || c.getClass().getName().startsWith("net.minecraft")
                        ? "minecraft" : "server";
                // The builder holds only "[" before the first entry, so a comma goes before every
                // entry except the first.
                if (sb.length() > 1) sb.append(',');
                // In the usage text, "<command>" is replaced by the label. For example,
                // "/<command> [page]" for label help becomes "/help [page]". A null usage or
                // description becomes empty.
                sb.append("").append(CruxServerCore.quote(label))
                  .append("").append(CruxServerCore.quote(plugin))
                  .append("").append(CruxServerCore.quote(c.getUsage() == null ? "" : c.getUsage().replace("<command>", label)))
                  .append("").append(CruxServerCore.quote(c.getDescription() == null ? "" : c.getDescription()))
                  .append('}');
            }
            sb.append(']');
            // The data folder is created first because writing commands.json into a missing
            // directory would fail.
            Files.createDirectories(getDataFolder().toPath());
            J_N_F_Files.writeString(getDataFolder().toPath().resolve("commands.json"), sb.toString());
        } catch (Throwable t) { getLogger().fine(L.t("") + t); }
    }

    @Override public void onDisable() {
        // The keys are copied first because clearGhost removes entries from ghosts while the loop
        // runs.
        for (java.util.UUID id : new java.util.ArrayList<>(ghosts.keySet())) clearGhost(id);
        // crux can still be null if onEnable failed before it was assigned.
        if (crux != null) crux.disable();
    }

    private static boolean classExists(String name) {
        // Class.forName also initialises the class when it is found. Only ClassNotFoundException
        // maps to false.
        try { Class.forName(name); return true; } catch (ClassNotFoundException e) { return false; }
    }

    // ---- Host ----
    boolean folia;
    // hybrid is set once in onEnable. The folia flag declared above is package-private so helper
    // classes in this package can read it.
    private boolean hybrid;
    private Method brandMethod;
    // Holds one attachment per player. onPerms replaces it, and onQuit removes it from both the
    // map and the player.
    private final Map<java.util.UUID, PermissionAttachment> attachments = new java.util.concurrent.ConcurrentHashMap<>();
    // Holds the display entities spawned by ghost() for each player. clearGhost, quit and disable
    // remove them.
    private final Map<java.util.UUID, java.util.List<Entity>> ghosts = new java.util.concurrent.ConcurrentHashMap<>();
    // Stays -1 until measureTick has seen two ticks. mspt() treats a non-positive value as
    // unknown.
    private volatile double ownTps = -1;       // self-measured when getTPS is missing
    // measureTick is the only user of these fields and runs on the main-thread timer, so a plain
    // ArrayList serves as the sliding window.
    private long lastTick; private final java.util.List<Long> tickGaps = new java.util.ArrayList<>();
    /** "crux:api" registered cleanly. */
    private boolean apiChannel;

    // Chunk caching needs the crux:api channel and ChunkCacheNet not marked broken.
    @Override public boolean chunkCache() { return apiChannel && !ChunkCacheNet.broken; }
    @Override public int chunkLayout() { return ChunkCacheNet.LAYOUT; }
    @Override public boolean decorationOrder() { return PaperHold.ordering; }
    @Override public boolean fillSupported() { return BukkitFill.supported(this); }
    // The radius argument r is not passed on. Only the centre chunk is requested from BukkitFill.
    @Override public java.util.concurrent.CompletableFuture<Boolean> fillExists(String dim, int cx, int cz, int r) { return BukkitFill.load(dim, cx, cz); }
    @Override public byte[] fillBytes(String dim, int cx, int cz) { return BukkitFill.take(dim, cx, cz); }

    @Override public boolean fillGenSupported() { return BukkitFill.supported(this); }
    // Does nothing unless generate is true.
    @Override public void fillLoad(String world, int cx, int cz, boolean generate) { if (generate) BukkitFill.gen(world, cx, cz); }

    /** The player's view distance, falling back to the world's and then the server's;
     *  -1 when unknown or not a Bukkit player. */
    @Override public int viewDistance(CPlayer p) {
        // Falls back in order: player, then world, then server. NoSuchMethodError and
        // UnsupportedOperationException mark an API that is absent or unsupported at each level.
        // It returns -1 when none of them works.
        if (!(p instanceof BukkitPlayer)) return -1;
        BukkitPlayer bp = (BukkitPlayer) p;
        try { return bp.p.getViewDistance(); }
        catch (NoSuchMethodError | UnsupportedOperationException e1) {
            try { return bp.p.getWorld().getViewDistance(); }
            catch (NoSuchMethodError | UnsupportedOperationException e2) {
                try { return Bukkit.getViewDistance(); } catch (NoSuchMethodError e3) { return -1; }
            }
        }
    }
    // Created with the plugin itself and registered as a listener in onEnable.
    final BukkitSeed seed = new BukkitSeed(this);
    // A volatile cache. Two threads may both compute the list once, but each reaches the same
    // result from the same files.
    private volatile java.util.List<String> extraHidden;
    /** Only 1.7, 1.8 and 1.12 servers get a fingerprint; Forge adds its gen code on 1.8/1.12
     *  and gets none on 1.7. */
    @Override public Fingerprint fingerprint() {
        String v = Bukkit.getBukkitVersion();
        boolean v112 = v.startsWith("1.12"), v18 = v.startsWith("1.8"), v17 = v.startsWith("1.7");
        // Versions other than 1.7, 1.8 and 1.12 get null, the same set that fingerprintCheap
        // reports.
        if (!v112 && !v18 && !v17) return null;
        if (v17) {
            try { Class.forName("net.minecraftforge.common.MinecraftForge"); return null; }
            catch (ClassNotFoundException e) { return new Fingerprint(); }
        }
        Fingerprint f = new Fingerprint();
        // Example: 1.12 with Forge gives code gen:forge-1.12.2, 1.8 with Forge gives
        // gen:forge-1.8.9, and either without Forge gives a Fingerprint with no code.
        try { Class.forName("net.minecraftforge.common.MinecraftForge"); f.code(v112 ? "gen:forge-1.12.2" : "gen:forge-1.8.9"); }
        catch (ClassNotFoundException ignored) {}
        return f;
    }
    /** On 1.7/1.8: the extra blocks spigot.yml's engine-mode 1 anti-xray hides, as block names.
     *  Empty elsewhere; computed once and cached. */
    @Override public java.util.List<String> extraHidden() {
        // The cached list is returned once it is set. The empty default is cached too, so later
        // calls never re-read spigot.yml.
        java.util.List<String> r = extraHidden;
        if (r != null) return r;
        r = java.util.Collections.emptyList();
        String v = Bukkit.getBukkitVersion();
        if (v.startsWith("1.7") || v.startsWith("1.8")) try {
            // missing config or section: Spigot's defaults
            java.io.File f = new java.io.File("spigot.yml");
            org.bukkit.configuration.ConfigurationSection c = f.isFile()
                ? org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(f)
                    .getConfigurationSection("world-settings.default.anti-xray") : null;
            // With no file or no anti-xray section, this assumes enabled, engine mode 1 and the
            // built-in id list.
            boolean on = c == null ? true : c.getBoolean("enabled", true);
            int mode = c == null ? 1 : c.getInt("engine-mode", 1);
            java.util.List<Integer> ids = c != null && c.isList("hide-blocks") ? c.getIntegerList("hide-blocks")
                    : java.util.Arrays.asList(14, 15, 16, 21, 48, 49, 54, 56, 73, 74, 82, 129, 130);
            // Only engine mode 1 with anti-xray enabled yields names. Of the ids, only 48, 49 and
            // 82 are mapped, so the default list gives mossy_cobblestone, obsidian and clay.
            if (on && mode == 1) {
                java.util.List<String> out = new java.util.ArrayList<>();
                if (ids.contains(48)) out.add("minecraft:mossy_cobblestone");
                if (ids.contains(49)) out.add("minecraft:obsidian");
                if (ids.contains(82)) out.add("minecraft:clay");
                r = out;
            }
        } catch (RuntimeException ignored) {}
        // On a parse failure, r is still the empty list assigned before the try, so the failure
        // result is cached as empty.
        extraHidden = r;
        return r;
    }

    @Override public boolean fingerprintCheap() {
        String v = Bukkit.getBukkitVersion();
        // Uses the same version prefixes as fingerprint().
        return v.startsWith("1.12") || v.startsWith("1.8") || v.startsWith("1.7");
    }
    @Override public String[] seedInfo(String dim) { return seed.info(dim); }
    @Override public int blockId(String state) { return BukkitSeed.id(state); }
    @Override public int blockIdAt(String world, int x, int y, int z) {
        // -1 marks an unknown world.
        World w = Bukkit.getWorld(world); return w == null ? -1 : BukkitSeed.idAt(w.getBlockAt(x, y, z));
    }
    @Override public boolean claimed(String world, int x, int z) {
        World w = Bukkit.getWorld(world);
        if (w == null) return false;
        // BukkitClaims.owner is static and reset to this plugin on each call before the claim
        // lookup.
        BukkitClaims.owner = this;
        return BukkitClaims.claimed(w, x, z);
    }
    @Override public int minY(String world) {
        World w = Bukkit.getWorld(world);
        // An unknown world reports 0 as its minimum height.
        return w == null ? 0 : BukkitSeed.minY(w);
    }

    @Override public void chunkReady(CPlayer cp) { ChunkCacheNet.release(cp.id()); }
    /** Resends a loaded chunk to an online player: on the region thread under Folia, inline elsewhere. */
    @Override public void resendChunk(CPlayer cp, int cx, int cz) {
        if (!(cp instanceof BukkitPlayer)) return;
        Player pl = ((BukkitPlayer) cp).p;
        if (!pl.isOnline()) return;
        World w = pl.getWorld();
        if (!w.isChunkLoaded(cx, cz)) return;
        // The player's entry for this chunk in crux.chunks is cleared before the refresh, and only
        // for chunks that are already loaded.
        crux.chunks.forget(pl.getUniqueId(), cx, cz);
        Runnable r = () -> { try { w.refreshChunk(cx, cz); } catch (RuntimeException ignored) {} };
        // On Folia the task goes to the region owning the chunk centre. For example, cx = -2 gives
        // x = -24, inside that chunk's blocks -32..-17.
        if (folia) Folia.region(this, new Location(w, cx * 16 + 8, 64, cz * 16 + 8), r);
        else r.run();
    }

    /** True when "crux:api" was registered at enable. */
    @Override public boolean canApiPayload() { return apiChannel; }
    /** Best-effort send on "crux:api". Declares the channel on the player first if missing,
     *  never throws. False when the player is offline, the channel is off or the send failed. */
    @Override public boolean apiPayload(CPlayer p, byte[] data) {
        // This returns false without side effects when the channel failed to register at enable or
        // the player is not a Bukkit player.
        if (!apiChannel || !(p instanceof BukkitPlayer)) return false;
        Player pl = ((BukkitPlayer) p).p;
        if (!pl.isOnline()) return false;
        try {
            // A player not yet listening on crux:api gets the channel added through a reflective
            // addChannel call, so the send that follows is not skipped for them.
            if (!pl.getListeningPluginChannels().contains("crux:api"))
                try { pl.getClass().getMethod("addChannel", String.class).invoke(pl, "crux:api"); }
                catch (ReflectiveOperationException ignored) {}
            pl.sendPluginMessage(this, "crux:api", data);
            return true;
        } catch (RuntimeException e) { return false; }
    }

    // Each call makes a new wrapper, so two CPlayer objects for the same player are not the same
    // instance.
    CPlayer wrap(Player p) { return new BukkitPlayer(this, p); }

    /** Run on the thread that owns the player: its entity scheduler on Folia, the main thread elsewhere. */
    void onEntity(Player p, Runnable r) {
        // Off Folia, a call on the main thread runs synchronously. Any other thread schedules the
        // task for the next main-thread tick.
        if (folia) Folia.entity(this, p, r);
        else if (Bukkit.isPrimaryThread()) r.run();
        else Bukkit.getScheduler().runTask(this, r);
    }

    /** Stores {@code json} as a scoreboard team's display name. Not on Folia. */
    @Override public void setTeam(String team, String json) {
        if (folia) return;
        org.bukkit.scoreboard.Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        // Legacy team display names are limited, so the value is split across several teams.
        if (!Old.FLAT) { // legacy: the team itself holds the part count, each "base.i" team a 32-char slice
            String base = team.length() > 12 ? team.substring(0, 12) : team;
            // Number of 32-character parts, rounded up. For example, a 70-character value gives
            // (70 + 31) / 32 = 3 parts: base.0 holds chars 0-31, base.1 holds 32-63, base.2 holds
            // 64-69, and the team itself shows "#3".
            int n = (json.length() + 31) / 32;
            displayName(sb, team, "#" + n);
            // Part indices are written in base 36, so part 10 is named base.a. base is the team
            // name cut to 12 characters.
            for (int i = 0; i < n; i++) displayName(sb, base + "." + Integer.toString(i, 36),
                    json.substring(i * 32, Math.min(json.length(), i * 32 + 32)));
            // Parts left from an earlier, longer value are removed. Starting at n, teams are
            // unregistered until the first missing index.
            for (int i = n; ; i++) { // unregister whatever's left of a longer value; stops at first gap
                org.bukkit.scoreboard.Team old = sb.getTeam(base + "." + Integer.toString(i, 36));
                if (old == null) break; else old.unregister();
            }
            return;
        }
        displayName(sb, team, json);
    }
    /** Ensure the team exists and its display name is {@code text} (no-op when already so). */
    private static void displayName(org.bukkit.scoreboard.Scoreboard sb, String team, String text) {
        org.bukkit.scoreboard.Team t = sb.getTeam(team);
        if (t == null) t = sb.registerNewTeam(team);
        // The team is created when missing. Its display name is only set when it differs, which
        // avoids needless updates.
        if (!text.equals(t.getDisplayName())) t.setDisplayName(text);
    }

    @Override public void later(int seconds, Runnable task) {
        // Seconds are converted to ticks at 20 per second in long arithmetic. For example,
        // later(60, …) waits 1200 ticks.
        if (folia) Folia.later(this, task, seconds * 20L);
        else Bukkit.getScheduler().runTaskLater(this, task, seconds * 20L);
    }
    @Override public void runSync(Runnable task) {
        // Folia: the global region scheduler; elsewhere inline on the main thread, else scheduled onto it.
        if (folia) Folia.global(this, task);
        else if (Bukkit.isPrimaryThread()) task.run();
        else Bukkit.getScheduler().runTask(this, task);
    }
    @Override public void log(String m) { getLogger().info(m); }
    // folia takes precedence over hybrid, so a Folia server reports "folia" whatever else is
    // present.
    @Override public String kind() { return folia ? "folia" : hybrid ? "hybrid" : "paper"; }
    @Override public boolean supports(String feature) {
        // On Folia the features worlds, build and network are unsupported. Elsewhere only network
        // is.
        if (folia) return !feature.equals("worlds") && !feature.equals("build") && !feature.equals("network");
        return !feature.equals("network");
    }
    @Override public Path dataDir() { return getDataFolder().toPath(); }
    @Override public Path root() { return Bukkit.getWorldContainer().toPath(); }

    @Override public java.util.List<CPlayer> players() {
        java.util.List<CPlayer> l = new java.util.ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) l.add(wrap(p));
        return l;
    }
    @Override public CPlayer player(java.util.UUID id) {
        Player p = Bukkit.getPlayer(id);
        return p == null ? null : wrap(p);
    }
    @Override public CPlayer player(String name) { Player p = Bukkit.getPlayerExact(name); return p == null ? null : wrap(p); }
    @Override public java.util.UUID offlineId(String name) {
        try { // cached lookup where the server has it
            // Paper's cached lookup wins when present. A null there returns null without scanning.
            OfflinePlayer o = Bukkit.getOfflinePlayerIfCached(name);
            return o == null ? null : o.getUniqueId();
        } catch (NoSuchMethodError e) {} // otherwise scan the known offline players
        // The fallback scan over known offline players is case-insensitive and returns the first
        // match.
        for (OfflinePlayer o : Bukkit.getOfflinePlayers())
            if (name.equalsIgnoreCase(o.getName())) return o.getUniqueId();
        return null;
    }
    @Override public boolean isOp(java.util.UUID id) {
        return Bukkit.getOfflinePlayer(id).isOp();
    }
    @Override public void broadcast(String message) { Bukkit.broadcastMessage(message); }

    @Override public Runnable repeat(int ticks, Runnable task) {
        if (folia) return Folia.repeat(this, task, ticks, ticks);
        // The delay equals ticks, and the period is at least 1. For example, repeat(0, …) starts
        // at once and runs every tick. The returned Runnable cancels the task.
        org.bukkit.scheduler.BukkitTask t = Bukkit.getScheduler().runTaskTimer(this, task, ticks, Math.max(1, ticks));
        return t::cancel;
    }

    private boolean hasTps() { try { Bukkit.getTPS(); return true; } catch (NoSuchMethodError e) { return false; } }
    /** Without getTPS: estimate the tick rate from the gaps between the last 100 ticks. */
    private void measureTick() {
        long now = System.nanoTime();
        // The first call only records a timestamp. Each later call adds one gap and keeps at most
        // the latest 100.
        if (lastTick != 0) {
            tickGaps.add(now - lastTick);
            if (tickGaps.size() > 100) tickGaps.remove(0);
            double avg = tickGaps.stream().mapToLong(Long::longValue).average().orElse(50_000_000);
            // TPS is one second divided by the average gap, capped at 20. For example, a 62.5 ms
            // average gives 16 TPS, and a 40 ms average gives 25, capped to 20.
            ownTps = Math.min(20.0, 1_000_000_000.0 / avg);
        }
        lastTick = now;
    }
    @Override public double tps() {
        // Index 0 of getTPS is the one-minute average.
        try { return Bukkit.getTPS()[0]; }
        catch (NoSuchMethodError e) { return ownTps; }
    }
    @Override public double mspt() {
        try { return Bukkit.getAverageTickTime(); }
        catch (NoSuchMethodError e) { return ownTps > 0 ? 1000.0 / ownTps : -1; }
    }
    @Override public int maxPlayers() { return Bukkit.getMaxPlayers(); }

    @Override public void saveAll() {
        runSync(() -> {
            Bukkit.savePlayers();
            // Players are saved on every platform, but worlds are saved only off Folia.
            if (!folia) for (World w : Bukkit.getWorlds()) w.save();
        });
    }
    // reason is not used. The shutdown is simply run through runSync.
    @Override public void shutdown(String reason) { runSync(Bukkit::shutdown); }

    // setMotd is missing on some servers, so any error is ignored and the MOTD stays unchanged.
    @Override public void motd(String motd) { try { Bukkit.getServer().setMotd(motd); } catch (Throwable ignored) {} }
    @Override public void prefix(CPlayer p, String team, String prefix, String suffix) {
        // Off Folia, the player is first removed from every other Crux team, or from all Crux
        // teams including this one when both affixes are empty. Membership therefore never spans
        // two Crux teams.
        if (folia) return; // scoreboards are skipped on Folia
        org.bukkit.scoreboard.Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        // remove stale membership in any other Crux affix team so roles never stack
        for (org.bukkit.scoreboard.Team t : sb.getTeams())
            if (!t.getName().equals(team) || (prefix.isEmpty() && suffix.isEmpty()))
                if (isCruxTeam(t.getName()) && t.hasEntry(p.name())) t.removeEntry(p.name());
        // Empty affixes mean the player only leaves the teams and no team is created.
        if (prefix.isEmpty() && suffix.isEmpty()) return;
        org.bukkit.scoreboard.Team t = sb.getTeam(team);
        if (t == null) t = sb.registerNewTeam(team);
        // The affixes are converted for this server version before being compared, so a value
        // unchanged after conversion causes no update.
        prefix = Old.teamText(prefix); suffix = Old.teamText(suffix);
        if (!prefix.equals(t.getPrefix())) t.setPrefix(prefix);
        if (!suffix.equals(t.getSuffix())) t.setSuffix(suffix);
        if (!t.hasEntry(p.name())) t.addEntry(p.name());
    }
    private static boolean isCruxTeam(String n) { return n.matches("") || n.startsWith("") || n.startsWith("") || n.equals(""); }

    @Override public void tabHeaderFooter(CPlayer p, String header, String footer) {
        if (!Old.HEADER_FOOTER) return; // not available on this version
        Player pl = ((BukkitPlayer) p).p;
        if (folia) Folia.entity(this, pl, () -> pl.setPlayerListHeaderFooter(header, footer));
        else pl.setPlayerListHeaderFooter(header, footer);
    }

    @Override public void onPerms(CPlayer cp, java.util.List<String> nodes) {
        Player p = ((BukkitPlayer) cp).p;
        // The previous attachment is dropped first, so permission sets do not pile up across
        // updates. IllegalArgumentException is ignored when the attachment is no longer on the
        // player.
        PermissionAttachment old = attachments.remove(p.getUniqueId());
        if (old != null) try { p.removeAttachment(old); } catch (IllegalArgumentException ignored) {}
        // fresh attachment; a leading "-" denies the node
        PermissionAttachment a = p.addAttachment(this);
        for (String n : nodes) {
            // A leading "-" denies the node. For example, "-fly.use" sets fly.use to false, and
            // "fly.use" sets it to true.
            boolean neg = n.startsWith("-");
            a.setPermission(neg ? n.substring(1) : n, !neg);
        }
        attachments.put(p.getUniqueId(), a);
    }

    @Override public String block(String world, int x, int y, int z) {
        World w = Bukkit.getWorld(world);
        if (w == null) return null;
        // On Folia, a position whose region this thread does not own reads as null rather than
        // being touched.
        if (folia && !Folia.owns(new Location(w, x, y, z))) return null; // not our region right now
        return Old.state(w.getBlockAt(x, y, z));
    }
    // /rtp sampling: Folia region checks or async chunk loads where available, the core's default otherwise.
    private static final boolean ASYNC_CHUNK = hasAsyncChunk();
    // Checked once at class load: the boolean-argument overload of getChunkAtAsync marks servers
    // that can load chunks off the main thread.
    private static boolean hasAsyncChunk() {
        try { World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class); return true; }
        catch (NoSuchMethodException e) { return false; }
    }
    @Override public void rtpSearch(String world, java.util.List<int[]> candidates,
                                    java.util.function.Predicate<String> ground, Consumer<int[]> done) {
        // The world is looked up only when Folia or async loads are available. Otherwise, or when
        // the world is unknown off Folia, the Host default search is used.
        World w = folia || ASYNC_CHUNK ? Bukkit.getWorld(world) : null;
        if (folia) {
            // On Folia an unknown world ends the search at once with a null result.
            if (w == null) { done.accept(null); return; }
            Folia.rtp(this, w, candidates, 0, ground, done);
        } else if (w != null) { // async chunk loads complete off-thread -> back to main
            // Off Folia, async chunk loads complete on another thread, so every step that follows
            // is handed back to the main thread.
            Folia.rtp(this, w, candidates, 0, ground, done, (at, r) -> Bukkit.getScheduler().runTask(this, r));
        } else Host.super.rtpSearch(world, candidates, ground, done);
    }
    @Override public Integer highestY(String world, int x, int z) {
        World w = Bukkit.getWorld(world);
        if (w == null) return null;
        int y = w.getHighestBlockYAt(x, z);
        // If the reported highest block is air at a positive y, the result steps down one block.
        if (y > 0 && w.getBlockAt(x, y, z).getType() == Material.AIR) y--;
        return y;
    }
    // A player is away exactly while a key exists here. The set holds the entities hidden from
    // them so they can be shown again.
    private final Map<java.util.UUID, java.util.Set<Entity>> awayHidden = new java.util.concurrent.ConcurrentHashMap<>();

    @Override public boolean away(CPlayer cp, boolean on) {
        // no per-entity hiding on this version
        if (!Old.HIDE_ENTITY) return false;
        Player p = ((BukkitPlayer) cp).p;
        if (on) {
            // putIfAbsent lets only the first "on" start the sweep loop, so repeated "on" calls
            // start no further loop.
            if (awayHidden.putIfAbsent(p.getUniqueId(), java.util.concurrent.ConcurrentHashMap.newKeySet()) == null) awaySweep(p.getUniqueId());
        } else {
            java.util.Set<Entity> hid = awayHidden.remove(p.getUniqueId());
            // Entities are shown again on the player's own thread, and only those still valid.
            // Removing the key is what stops future sweeps.
            if (hid != null) onEntity(p, () -> { for (Entity e : hid) if (e.isValid()) p.showEntity(this, e); });
        }
        return true;
    }
    /** Hides non-player entities near the away player (except anything sharing their vehicle chain),
     *  drops invalid ones from the set, and re-arms every 2 seconds while away. */
    private void awaySweep(java.util.UUID id) {
        java.util.Set<Entity> hid = awayHidden.get(id);
        Player p = Bukkit.getPlayer(id);
        // A null set means the player is no longer away. The method returns without re-arming,
        // which ends the loop.
        if (hid == null) return;
        if (p == null) { awayHidden.remove(id); return; } // gone — nothing to sweep, stop re-arming
        onEntity(p, () -> {
            // The pass is skipped when the set was removed or replaced after this pass was
            // scheduled.
            if (awayHidden.get(id) != hid) return; // back already, or toggled off
            // The radius is the server view distance in blocks, clamped to 32..192. For example,
            // view distance 10 gives 160, and 16 gives 256, capped to 192.
            double r = Math.max(32, Math.min(192, Bukkit.getViewDistance() * 16));
            // Walks up to the top vehicle, so a player riding a boat on a minecart compares
            // against the minecart.
            Entity playerRoot = p; while (playerRoot.getVehicle() != null) playerRoot = playerRoot.getVehicle();
            for (Entity e : p.getNearbyEntities(r, r, r))
                if (!(e instanceof Player) && !hid.contains(e)) {
                    // never hide the player's own vehicle or anything riding it
                    Entity otherRoot = e; while (otherRoot.getVehicle() != null) otherRoot = otherRoot.getVehicle();
                    if (otherRoot == playerRoot) continue;
                    p.hideEntity(this, e); hid.add(e);
                }
            // Entities that despawned or died are dropped, so the set does not grow without bound.
            hid.removeIf(h -> !h.isValid());
        });
        // Re-arms every 2 seconds. The loop ends at the first pass that finds no set or no online
        // player.
        later(2, () -> awaySweep(id));
    }

    @Override public boolean vanish(CPlayer cp, boolean on) {
        Player t = ((BukkitPlayer) cp).p;
        for (Player o : Bukkit.getOnlinePlayers()) {
            if (o.equals(t)) continue;
            // A viewer with crux.vanish.see or op keeps seeing the target. With on false, every
            // viewer is shown the target again.
            boolean see = o.hasPermission("crux.vanish.see") || o.isOp();
            onEntity(o, () -> Old.hide(this, o, t, on && !see));
        }
        return true;
    }
    @Override public boolean setBlock(String world, int x, int y, int z, String state) {
        World w = Bukkit.getWorld(world);
        if (w == null) return false;
        // Legacy servers place the state through Old.place, which skips the Folia check and the
        // block-data parsing below.
        if (!Old.FLAT) return Old.place(w.getBlockAt(x, y, z), state);
        if (folia && !Folia.owns(new Location(w, x, y, z))) {
            // An off-region Folia call reschedules this same method on the owning region and
            // returns true before the block is set. A parse failure there is therefore never
            // reported to the caller.
            Folia.region(this, new Location(w, x, y, z), () -> setBlock(world, x, y, z, state));
            return true; // accepted; applied on the owning region thread
        }
        try {
            BlockData d = Bukkit.createBlockData(state);
            // setBlockData with physics off leaves neighbours unchanged, for example no water flow
            // or support checks.
            w.getBlockAt(x, y, z).setBlockData(d, false); // no physics
            return true;
        } catch (IllegalArgumentException e) { return false; }
    }
    @Override public void outline(CPlayer cp, String world, int x1, int y1, int z1, int x2, int y2, int z2) {
        Player p = ((BukkitPlayer) cp).p;
        World w = Bukkit.getWorld(world);
        if (w == null) return;
        java.util.List<double[]> pts = edges(x1, y1, z1, x2, y2, z2);
        // Single-element arrays let the repeating lambda count its runs and cancel itself. stop[0]
        // can still be null if the first run comes before repeat returns, hence the check below.
        int[] n = {0}; Runnable[] stop = {null};
        // redrawn every 10 ticks, 12 times, while the player stays online
        stop[0] = repeat(10, () -> {
            // Draws 12 times at 10-tick intervals, about 6 seconds at 20 TPS. The 13th run or an
            // offline player cancels the task.
            if (++n[0] > 12 || !p.isOnline()) { if (stop[0] != null) stop[0].run(); return; }
            // Spawns one END_ROD particle per point with zero spread and speed, and only where the
            // particle API exists.
            if (Old.PARTICLES) for (double[] q : pts) p.spawnParticle(org.bukkit.Particle.END_ROD, new Location(w, q[0], q[1], q[2]), 1, 0, 0, 0, 0);
        });
    }

    /** Points along the 12 edges of the block box, at least 0.5 apart and about 60 per longest edge. */
    static java.util.List<double[]> edges(int x1, int y1, int z1, int x2, int y2, int z2) {
        java.util.List<double[]> pts = new java.util.ArrayList<>();
        double ax = x1, ay = y1, az = z1;
        // The box ends at the far face of the last block. For example, blocks 0..3 span 0..4 on
        // that axis.
        double bx = x2 + 1, by = y2 + 1, bz = z2 + 1;
        // Step is the longest extent over 60, but at least 0.5. For example, a 4-block box uses
        // 0.5 (9 points per edge), and a 120-block box uses 2.0.
        double step = Math.max(0.5, Math.max(bx - ax, Math.max(by - ay, bz - az)) / 60.0);
        // Each loop walks one axis and emits the four edges parallel to it. Corner points are
        // emitted by all three loops.
        for (double t = ax; t <= bx; t += step) {
            pts.add(new double[] { t, ay, az }); pts.add(new double[] { t, by, az });
            pts.add(new double[] { t, ay, bz }); pts.add(new double[] { t, by, bz });
        }
        for (double t = ay; t <= by; t += step) {
            pts.add(new double[] { ax, t, az }); pts.add(new double[] { bx, t, az });
            pts.add(new double[] { ax, t, bz }); pts.add(new double[] { bx, t, bz });
        }
        for (double t = az; t <= bz; t += step) {
            pts.add(new double[] { ax, ay, t }); pts.add(new double[] { bx, ay, t });
            pts.add(new double[] { ax, by, t }); pts.add(new double[] { bx, by, t });
        }
        return pts;
    }
    @Override public void ghost(CPlayer cp, String world, java.util.List<int[]> pos, java.util.List<String> states) {
        Player p = ((BukkitPlayer) cp).p;
        // Previous ghosts are always cleared first, so a null position list or a Folia server only
        // removes the old display.
        clearGhost(p.getUniqueId());
        if (pos == null || folia) return; // not on Folia
        World w = Bukkit.getWorld(world);
        // Ghost blocks need the BlockDisplay entity class. Older servers return after the clear.
        if (w == null || !classExists("org.bukkit.entity.BlockDisplay")) return; // needs block display entities
        java.util.List<Entity> g = Ghosts.spawn(this, p, w, pos, states);
        ghosts.put(p.getUniqueId(), g);
        // The identity check lets the 60-second expiry remove only this ghost list, not a newer
        // one that replaced it.
        later(60, () -> { if (ghosts.get(p.getUniqueId()) == g) clearGhost(p.getUniqueId()); }); // auto-expire, unless replaced
    }
    private void clearGhost(java.util.UUID id) {
        java.util.List<Entity> l = ghosts.remove(id);
        if (l != null) for (Entity e : l) e.remove();
    }
    // Counts async chunk loads still in flight, used to cap concurrency in generate.
    private final java.util.concurrent.atomic.AtomicInteger pregenBusy = new java.util.concurrent.atomic.AtomicInteger();
    // Returning false asks the caller to retry this chunk later, and true means it is handled.
    @Override public boolean generate(String world, int cx, int cz) {
        World w = Bukkit.getWorld(world);
        if (w == null) return true; // no such world -> done, no retry
        // A snapshot taken before loading, so that only chunks loaded by this call are unloaded
        // again.
        boolean loaded = w.isChunkLoaded(cx, cz); // only unload what wasn't already loaded
        if (Old.ASYNC_CHUNK) {
            // At most 8 async loads run at once. A ninth request returns false without
            // incrementing.
            if (pregenBusy.get() >= 8) return false; // backpressure: try this chunk again later
            pregenBusy.incrementAndGet();
            w.getChunkAtAsync(cx, cz).whenComplete((c, e) -> {
                // The counter drops before the unload is scheduled, whether the load succeeded or
                // failed.
                pregenBusy.decrementAndGet();
                if (loaded) return; // a chunk that was loaded before stays loaded
                if (folia) { // unloads run on the owning region thread
                    // The Folia unload goes to the region owning the chunk corner block. For
                    // example, cx = 3 gives x = 48.
                    Folia.region(this, new Location(w, cx << 4, 0, cz << 4), () -> w.unloadChunkRequest(cx, cz));
                } else runSync(() -> w.unloadChunkRequest(cx, cz));
            });
            return true;
        }
        // Without async loading, the chunk is loaded or generated synchronously on the calling
        // thread.
        w.getChunkAt(cx, cz);
        if (!Old.FLAT) {
            // Legacy: also load the +x, +z and +x+z neighbours, unloading again those that weren't loaded before.
            for (int[] d : new int[][] { {1,0},{0,1},{1,1} }) {
                // Each neighbour's prior load state is checked separately, so a neighbour already
                // loaded by someone else stays loaded.
                boolean nearLoaded = w.isChunkLoaded(cx + d[0], cz + d[1]);
                w.getChunkAt(cx + d[0], cz + d[1]);
                if (!nearLoaded) w.unloadChunkRequest(cx + d[0], cz + d[1]);
            }
        }
        if (!loaded) w.unloadChunkRequest(cx, cz);
        return true;
    }

    @Override public java.util.Set<String> worlds() {
        // Keeps Bukkit's world order, where the first world is the main one.
        java.util.Set<String> s = new java.util.LinkedHashSet<>();
        for (World w : Bukkit.getWorlds()) s.add(w.getName());
        return s;
    }
    private Path worldsFile() { return dataDir().resolve("worlds.json"); }
    /** Boot: recreate every world listed in worlds.json that isn't loaded. Skipped on Folia. */
    private void loadWorlds() {
        if (folia) return;
        JsonObject j = Store.read(worldsFile());
        for (Map.Entry<String, JsonElement> e : Store.obj(j, "worlds").entrySet()) {
            // Worlds already loaded, such as the server's own, are skipped. A missing type
            // defaults to normal.
            if (Bukkit.getWorld(e.getKey()) != null) continue;
            // A failure is logged per world and the loop continues with the next entry.
            try { create(e.getKey(), Store.str(e.getValue().getAsJsonObject(), "type", "normal")); }
            catch (RuntimeException ex) { getLogger().warning(L.t("") + e.getKey() + L.t("") + ex.getMessage()); }
        }
    }
    private World create(String name, String type) {
        org.bukkit.WorldCreator c = new org.bukkit.WorldCreator(name);
        // Matched case-sensitively. Unknown types fall to default and create a normal world.
        // worldOp lowercases user input before it gets here.
        switch (type) {
            case "void": c.generator(new org.bukkit.generator.ChunkGenerator() {}); break; // WorldCreator defaults to normal gen, so void needs an emptying generator
            case "flat": c.type(org.bukkit.WorldType.FLAT); break;
            case "nether": c.environment(World.Environment.NETHER); break;
            case "end": c.environment(World.Environment.THE_END); break;
            default: break; // normal
        }
        return c.createWorld();
    }
    @Override public String worldOp(CPlayer who, String op, String name, String arg) {
        // worlds.json is re-read on every call, and edits to ws write back through j.
        JsonObject j = Store.read(worldsFile());
        JsonObject ws = Store.obj(j, "worlds");
        switch (op) {
            case "list": {
                StringBuilder sb = new StringBuilder(L.t(""));
                for (World w : Bukkit.getWorlds())
                    sb.append("").append(w.getName()).append("").append(w.getPlayers().size()).append(L.t(""));
                return sb.toString();
            }
            case "create": {
                if (!name.matches("")) return L.t("");
                if (Bukkit.getWorld(name) != null) return L.t("");
                // The type is lowercased, so "FLAT" creates a flat world. An empty argument means
                // normal.
                String type = arg.isEmpty() ? "normal" : arg.toLowerCase();
                create(name, type);
                JsonObject o = new JsonObject();
                o.addProperty("type", type);
                // The entry is recorded after createWorld, so a failing create leaves worlds.json
                // unchanged.
                ws.add(name, o);
                Store.write(worldsFile(), j);
                return L.t("") + name + "' (" + type + L.t("") + name;
            }
            case "tp": {
                World w = Bukkit.getWorld(name);
                if (w == null || who == null) return L.t("");
                Location l = w.getSpawnLocation();
                // Half a block is added on x and z to land at the centre of the spawn block.
                who.teleport(name, l.getX() + 0.5, l.getY(), l.getZ() + 0.5);
                return name + L.t("");
            }
            case "remove":
            case "reset": {
                World w = Bukkit.getWorld(name);
                if (w == null) return L.t("");
                // The first entry of getWorlds is treated as the main world and can be neither
                // removed nor reset.
                World main = Bukkit.getWorlds().get(0);
                if (w.equals(main)) return L.t("");
                // Players are moved to the main world's spawn first, so no one is left in the
                // world being unloaded.
                for (Player p : w.getPlayers()) p.teleport(main.getSpawnLocation());
                // The type is read before unloading, so a reset recreates the same kind of world.
                String type = Store.str(Store.obj(ws, name), "type", "normal");
                Path folder = w.getWorldFolder().toPath();
                // unloadWorld runs with save false. If it refuses, the command stops and the
                // folder is kept.
                if (!Bukkit.unloadWorld(w, false)) return L.t("");
                deleteTree(folder);
                if (op.equals("reset")) { // refill from templates/<name> when present, then regenerate
                    Path tpl = dataDir().resolve("templates").resolve(name);
                    // A template, if present, is copied into the emptied folder before create, so
                    // the world loads from it instead of being generated fresh.
                    if (Files.isDirectory(tpl)) copyTree(tpl, folder);
                    create(name, type);
                    return L.t("") + name + L.t("") + (Files.isDirectory(tpl) ? L.t("") : "");
                }
                // Only remove drops the worlds.json entry. Reset keeps it, so the world is
                // restored at the next boot.
                ws.remove(name);
                Store.write(worldsFile(), j);
                return L.t("") + name + L.t("");
            }
            default: return null;
        }
    }
    private static void deleteTree(Path p) {
        if (!Files.exists(p)) return;
        try (java.util.stream.Stream<Path> s = Files.walk(p)) {
            // Reverse path order deletes files before their parent directories. A file that fails
            // to delete is skipped and the rest continue.
            s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> { try { Files.delete(f); } catch (IOException ignored) {} });
        } catch (IOException ignored) {}
    }
    private static void copyTree(Path from, Path to) {
        try (java.util.stream.Stream<Path> s = Files.walk(from)) {
            // Files.walk lists each directory before its contents, so directories are created
            // before files are copied into them.
            for (Path f : J_U_S_Stream.toList(s)) {
                Path t = to.resolve(from.relativize(f).toString());
                // Any IOException, including a target that already exists, ends the copy at that
                // point.
                if (Files.isDirectory(f)) Files.createDirectories(t);
                else if (!f.getFileName().toString().equals("")) Files.copy(f, t);
            }
        } catch (IOException ignored) {}
    }

    /** Holder marking storage inventories opened by openStorage; closed guards against a second save. */
    @NestHost(CruxBukkit.class) static final class StorageHolder implements InventoryHolder {
        /**
         * Called once with the serialized contents when the inventory closes. onStorageClose runs
         * it through runSync.
         */
        final Consumer<String> onClose;
        Inventory inv;
        boolean closed;
        StorageHolder(Consumer<String> onClose) { this.onClose = onClose; }
        public Inventory getInventory() { return inv; }
    }

    /** Serializes the non-air slots as JSON, keyed by slot index. */
    static String saveItems(ItemStack[] items) {
        // The payload is an object holding a format property and an "items" object keyed by slot
        // index. Slots 0 and 5 filled gives keys "0" and "5".
        JsonObject o = new JsonObject();
        o.addProperty("", "bukkit1");
        JsonObject m = new JsonObject();
        for (int i = 0; i < items.length; i++) {
            ItemStack st = items[i];
            // Empty or air slots are left out, so loadItems leaves them null.
            if (!Old.air(st)) m.addProperty(String.valueOf(i), encode(st));
        }
        o.add("items", m);
        return o.toString();
    }
    @SuppressWarnings("deprecation")
    private static String encode(ItemStack st) {
        java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
        try {
            // Paper's byte serializer is tried first. A server without it throws NoSuchMethodError
            // and falls through to the object stream.
            return "" + b64.encodeToString(st.serializeAsBytes());
        } catch (NoSuchMethodError old) {}
        // without serializeAsBytes: Bukkit's object stream serializer
        try (java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
             org.bukkit.util.io.BukkitObjectOutputStream out = new org.bukkit.util.io.BukkitObjectOutputStream(bos)) {
            // Bukkit's object stream serializes the ItemStack. An IOException here is rethrown as
            // unchecked, which makes the whole save fail.
            out.writeObject(st); out.flush();
            return "" + b64.encodeToString(bos.toByteArray());
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
    private static ItemStack decode(String s) {
        try {
            // The first two characters mark which encoding was used. The rest is Base64.
            byte[] b = java.util.Base64.getDecoder().decode(s.substring(2));
            if (s.startsWith("")) return ItemStack.deserializeBytes(b);
            try (org.bukkit.util.io.BukkitObjectInputStream in = new org.bukkit.util.io.BukkitObjectInputStream(new java.io.ByteArrayInputStream(b))) {
                return (ItemStack) in.readObject();
            }
        } catch (Exception | NoSuchMethodError ignored) { return null; }
    }
    static ItemStack[] loadItems(String data, int size) {
        ItemStack[] out = new ItemStack[size];
        // Null or blank data gives an array of nulls of the requested size.
        if (data == null || J_L_String.isBlank(data)) return out;
        try {
            JsonObject o = JsonParser.parseString(data).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("items").entrySet()) {
                int i = Integer.parseInt(e.getKey());
                // Keys outside 0..size-1 are ignored. For example, with size 27 a stored slot 30
                // is skipped.
                if (i >= 0 && i < size) out[i] = decode(e.getValue().getAsString());
            }
        } catch (Exception ignored) {} // a torn payload keeps whatever parsed above
        return out;
    }

    @Override public boolean openStorage(CPlayer viewer, String title, int rows, String data, Consumer<String> onClose) {
        Player p = ((BukkitPlayer) viewer).p;
        StorageHolder h = new StorageHolder(onClose);
        // Rows are clamped to 1..6, so the size is 9..54. For example, rows 0 gives 9, and rows 8
        // gives 54.
        Inventory inv = Bukkit.createInventory(h, Math.max(1, Math.min(6, rows)) * 9, title);
        h.inv = inv;
        // Stored slots beyond this chest's size go to the player's inventory, or drop when it is full.
        ItemStack[] items = loadItems(data, inv.getSize());
        // Read again at 54 slots to find entries beyond the chest. With 3 rows, a stored slot 40
        // goes to the player and, since only the chest is saved on close, leaves the stored data.
        ItemStack[] all = loadItems(data, 54);
        inv.setContents(items);
        onEntity(p, () -> {
            // Overflow is handed over on the player's thread before the inventory opens. Whatever
            // addItem cannot fit is dropped at the player's feet.
            for (int i = inv.getSize(); i < 54; i++)
                if (all[i] != null)
                    p.getInventory().addItem(all[i]).values().forEach(x -> p.getWorld().dropItemNaturally(p.getLocation(), x));
            p.openInventory(inv);
        });
        return true;
    }
    @EventHandler public void onStorageClose(org.bukkit.event.inventory.InventoryCloseEvent e) {
        // Only inventories created by openStorage carry a StorageHolder.
        if (!(e.getInventory().getHolder() instanceof StorageHolder)) return;
        StorageHolder h = (StorageHolder) e.getInventory().getHolder();
        // closed guarantees a single save per holder even if the close event fires more than once.
        if (h.closed) return; // save once only
        h.closed = true;
        // Contents are serialized immediately on the event thread. Only the callback is deferred
        // through runSync.
        String data = saveItems(e.getInventory().getContents());
        runSync(() -> h.onClose.accept(data));
    }

    @Override public String takeHand(CPlayer cp) {
        Player p = ((BukkitPlayer) cp).p;
        ItemStack st = Old.mainHand(p);
        // An empty hand returns null and changes nothing.
        if (Old.air(st)) return null;
        Old.setMainHand(p, null);
        // The item is removed from the hand first, then returned as a one-slot payload at slot 0.
        return saveItems(new ItemStack[] { st });
    }
    @Override public boolean giveItems(CPlayer cp, String data) {
        Player p = ((BukkitPlayer) cp).p;
        // All stored slots; what doesn't fit in the inventory drops at the player's feet.
        ItemStack[] items = loadItems(data, 54);
        onEntity(p, () -> {
            for (ItemStack st : items) if (st != null)
                p.getInventory().addItem(st).values().forEach(x -> p.getWorld().dropItemNaturally(p.getLocation(), x));
        });
        return true;
    }
    @Override public String describeItems(String data) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (ItemStack st : loadItems(data, 54)) if (st != null)
            out.add(Old.key(st.getType()).substring(10) + "" + st.getAmount());
        // More than three stacks are summarised. For example, five stacks list the first three
        // followed by " +2".
        return out.size() > 3
            ? String.join(", ", out.subList(0, 3)) + " +" + (out.size() - 3)
            : String.join(", ", out);
    }

    @NestHost(CruxBukkit.class) static final class PanelHolder implements InventoryHolder {
        /**
         * Kept so onPanelClick can map a clicked slot back to the item's callback.
         */
        final Panel panel;
        Inventory inv;
        PanelHolder(Panel panel) { this.panel = panel; }
        public Inventory getInventory() { return inv; }
    }
    @Override public void openPanel(CPlayer viewer, Panel panel) {
        Player p = ((BukkitPlayer) viewer).p;
        PanelHolder h = new PanelHolder(panel);
        // Legacy servers get the title cut to 32 characters.
        Inventory inv = Bukkit.createInventory(h, panel.rows * 9, Old.FLAT ? panel.title : Old.cut(panel.title, 32));
        h.inv = inv;
        for (Panel.Item it : panel.items) {
            // Each panel item is built from its item id, then given name and lore when it has
            // meta.
            ItemStack st = Old.item(it.item());
            ItemMeta meta = st.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(it.name());
                meta.setLore(it.lore());
                // a head whose plain name matches an online player shows that player's skin
                if (meta instanceof org.bukkit.inventory.meta.SkullMeta) {
                    org.bukkit.inventory.meta.SkullMeta sm = (org.bukkit.inventory.meta.SkullMeta) meta;
                    // A skull whose name, stripped of formatting, matches an online player is
                    // given that player as owner. setOwner by name is the fallback for servers
                    // without setOwningPlayer.
                    Player owner = Bukkit.getPlayerExact(Store.strip(it.name()));
                    if (owner != null) try { sm.setOwningPlayer(owner); } catch (NoSuchMethodError e) { sm.setOwner(owner.getName()); }
                }
                st.setItemMeta(meta);
            }
            // Items with a slot outside the inventory are skipped rather than failing the panel.
            if (it.slot() >= 0 && it.slot() < inv.getSize()) inv.setItem(it.slot(), st);
        }
        onEntity(p, () -> p.openInventory(inv));
    }
    @EventHandler(ignoreCancelled = true) public void onPanelClick(org.bukkit.event.inventory.InventoryClickEvent e) {
        if (!(e.getView().getTopInventory().getHolder() instanceof PanelHolder)) return;
        PanelHolder h = (PanelHolder) e.getView().getTopInventory().getHolder();
        // Every click is cancelled while a panel is open, including clicks in the player's own
        // inventory, so no items move.
        e.setCancelled(true);
        // Only clicks in the panel itself trigger a callback.
        if (e.getClickedInventory() != e.getView().getTopInventory()) return;
        for (Panel.Item it : h.panel.items)
            if (it.slot() == e.getSlot()) {
                // Right-click is read now because the event is gone by the time the deferred
                // callback runs. Only the first item at that slot is triggered.
                boolean right = e.isRightClick();
                runSync(() -> it.click().accept(right));
                return;
            }
    }
    @EventHandler(ignoreCancelled = true) public void onPanelDrag(org.bukkit.event.inventory.InventoryDragEvent e) {
        // Drags are cancelled too, since a drag could otherwise move items into the panel.
        if (e.getView().getTopInventory().getHolder() instanceof PanelHolder) e.setCancelled(true);
    }

    private String lastSidebar; // repaint only on change
    @Override public void sidebar(String title, java.util.List<String> lines) {
        if (folia) return; // scoreboards are skipped on Folia
        org.bukkit.scoreboard.Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        // A null title removes the objective and resets the change key, so the next sidebar is
        // always painted.
        org.bukkit.scoreboard.Objective o = sb.getObjective("crux_side");
        if (title == null) {
            if (o != null) o.unregister();
            lastSidebar = null;
            return;
        }
        String key = title + "\n" + String.join("\n", lines);
        // A repaint is skipped only when the text is unchanged and the objective still exists. Any
        // change unregisters and rebuilds it.
        if (o != null && key.equals(lastSidebar)) return;
        lastSidebar = key;
        if (o != null) o.unregister();
        o = Old.dummy(sb, "crux_side", title);
        // Scores count down from lines.size(). For example, 3 lines score 3, 2, 1, and with 20
        // lines the 15 shown score 20 down to 6.
        o.setDisplaySlot(org.bukkit.scoreboard.DisplaySlot.SIDEBAR);
        // Descending scores keep the line order; at most the first 15 lines are shown.
        for (int i = 0; i < Math.min(15, lines.size()); i++)
            o.getScore(Old.scoreLine(lines.get(i), i)).setScore(lines.size() - i);
    }

    @Override public java.util.List<String> forcedChunks() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Returns an empty list on versions without force-loaded chunks. Each entry reads like
        // "world 3,-2".
        if (!Old.FORCE_LOADED) return out;
        for (World w : Bukkit.getWorlds())
            for (org.bukkit.Chunk c : w.getForceLoadedChunks())
                out.add(w.getName() + " " + c.getX() + "," + c.getZ());
        return out;
    }

    private final Holos holos = new Holos();
    private boolean papi;
    @Override public boolean holoShow(String key, String world, double x, double y, double z, java.util.List<String> lines) {
        // Off on Folia. A LinkageError from a missing API yields false rather than an exception.
        try { return !folia && holos.show(key, world, x, y, z, lines); } // off on Folia
        catch (LinkageError e) { return false; } // missing API -> degrade, never throw
    }
    @Override public void holoClear() { try { if (!folia) holos.clear(); } catch (LinkageError ignored) {} }

    @Override public int cullMobs(int perChunk) {
        // -1 stands for an unknown count, both on Folia and when the API is missing.
        try { return folia ? -1 : Holos.cull(perChunk); }
        catch (LinkageError e) { return -1; } // missing API -> count unknown
    }

    @Override public int clearItems() { // -1 (unknown) on Folia
        if (folia) return -1;
        int n = 0;
        // Removes every dropped-item entity in every world and returns how many were removed.
        for (World w : Bukkit.getWorlds()) for (org.bukkit.entity.Item it : w.getEntitiesByClass(org.bukkit.entity.Item.class)) { it.remove(); n++; }
        return n;
    }

    @Override public String placeholders(CPlayer p, String text) {
        // The player is looked up only when PlaceholderAPI registered. An offline player or any
        // bridge error returns the text unchanged.
        Player pl = papi ? Bukkit.getPlayer(p.id()) : null;
        if (pl == null) return text;
        try { return CruxPlaceholders.apply(pl, text); } catch (Throwable t) { return text; }
    }

    @Override public void gamerule(String rule, String value) {
        runSync(() -> {
            for (World w : Bukkit.getWorlds()) gameruleOf(w, rule, value);
        });
    }

    /** Set one rule on one world: the string setter, or GameRule via reflection when it is missing. */
    @SuppressWarnings("rawtypes")
    private static void gameruleOf(World w, String rule, String value) {
        // The string setter is tried first. Only a NoSuchMethodError moves on to the typed
        // GameRule API.
        try { w.setGameRuleValue(rule, value); return; }
        catch (NoSuchMethodError e) {}
        try {
            Class<?> gr = Class.forName("org.bukkit.GameRule");
            Object r = gr.getMethod("getByName", String.class).invoke(null, rule);
            if (r == null) return; // not a rule on this version
            Class<?> type = (Class<?>) gr.getMethod("getType").invoke(r);
            // The value is converted to the rule's type. For example, "true" becomes Boolean.TRUE
            // and "3" becomes 3, while a non-number for an integer rule throws and is ignored.
            Object v = type == Boolean.class ? Boolean.valueOf(value)
                     : type == Integer.class ? Integer.valueOf(value) : value;
            World.class.getMethod("setGameRule", gr, Object.class).invoke(w, r, v);
        } catch (ReflectiveOperationException | RuntimeException e) {}
    }

    // Runs as the console on the main thread or the Folia global region.
    @Override public void console(String command) { runSync(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)); }

    @Override public boolean hasPlugin(String name) { return Bukkit.getPluginManager().getPlugin(name) != null; }

    @Override public boolean inventory(CPlayer viewer, CPlayer target) {
        Player v = ((BukkitPlayer) viewer).p, t = ((BukkitPlayer) target).p;
        // Opens the target's own inventory object, so changes the viewer makes apply to the target
        // directly.
        onEntity(v, () -> v.openInventory(t.getInventory()));
        return true;
    }

    /** Installed plugins as formatted lines, sorted case-insensitively. */
    @Override public java.util.List<String> pluginList() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (org.bukkit.plugin.Plugin p : getServer().getPluginManager().getPlugins())
            out.add(p.getName() + " " + p.getDescription().getVersion() + (p.isEnabled() ? "" : " (off)"));
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** Loaded chunks with the most entities plus tile entities, busiest first. */
    @Override public java.util.List<String> lag(int top) {
        java.util.List<Object[]> rows = new java.util.ArrayList<>(); // {world,x,z,entities,tiles}
        // Folia is skipped, so the result is an empty list there.
        if (!folia) for (World w : Bukkit.getWorlds())
            for (org.bukkit.Chunk c : w.getLoadedChunks()) {
                int ents = c.getEntities().length, tiles = c.getTileEntities().length;
                // Chunks with no entities and no tile entities are left out.
                if (ents + tiles > 0) rows.add(new Object[] { w.getName(), c.getX(), c.getZ(), ents, tiles });
            }
        // Sorted by entities plus tile entities, descending. For example, 30 + 5 = 35 comes before
        // 20 + 10 = 30.
        rows.sort((a, b) -> (int)b[3] + (int)b[4] - ((int)a[3] + (int)a[4]));
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < Math.min(top, rows.size()); i++) {
            Object[] r = rows.get(i);
            // Chunk coordinates are shown with their block coordinates, 16 times larger. For
            // example, chunk 3,-2 is at blocks 48, -32.
            out.add(String.valueOf(r[0]) + L.t("") + String.valueOf(r[1]) + ", " + String.valueOf(r[2]) + L.t("")
                + (int)r[1] * 16 + ", " + (int)r[2] * 16 + L.t("") + String.valueOf(r[3]) + L.t("") + String.valueOf(r[4]));
        }
        return out;
    }

    // ---- events ----
    @EventHandler public void onLogin(AsyncPlayerPreLoginEvent e) {
        // Runs on the async pre-login thread. A non-null message refuses the login with the
        // KICK_BANNED result.
        String deny = crux.login(e.getUniqueId(), e.getName()); // non-null: refuse the login with this message
        if (deny != null) e.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, deny);
    }
    /** Players whose damage is cancelled; cleared on quit. */
    final java.util.Set<java.util.UUID> gods = java.util.concurrent.ConcurrentHashMap.newKeySet();
    @EventHandler(ignoreCancelled = true) public void onGodDamage(org.bukkit.event.entity.EntityDamageEvent e) {
        // The isEmpty check skips the set lookup on every damage event while no one has god mode.
        if (!gods.isEmpty() && e.getEntity() instanceof Player && gods.contains(e.getEntity().getUniqueId())) e.setCancelled(true);
    }

    // Volatile because joins may be handled on different threads under Folia.
    private volatile boolean netGone; // set once chunk cache injection failed; ends further attempts
    @EventHandler public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // The first LinkageError turns injection off for all later joins instead of failing each
        // one.
        if (!netGone) try { ChunkCacheNet.inject(this, p); } catch (LinkageError t) {
            netGone = true;
            getLogger().info("chunk cache: off (" + String.valueOf(t) + ")");
        }
        crux.join(wrap(p));
        if (brandMethod == null) return; // no getClientBrandName: rely on the brand channel
        // check the brand after 40 and 100 ticks (entity-safe under Folia)
        Runnable check = () -> { try { if (p.isOnline()) seen(p, (String) brandMethod.invoke(p)); } catch (ReflectiveOperationException ignored) {} };
        // Brand checks run at 40 and 100 ticks, about 2 and 5 seconds. Each checks that the player
        // is still online first.
        for (long t : new long[] { 40, 100 }) {
            if (folia) Folia.entityLater(this, p, check, t);
            else Bukkit.getScheduler().runTaskLater(this, check, t);
        }
    }
    private void seen(Player p, String brand) {
        // The welcome message is sent only when core.brand returns true and a welcome text is
        // configured.
        if (core.brand(p.getName(), brand) && !core.welcome().isEmpty())
            p.sendMessage("" + core.welcome());
    }
    @EventHandler public void onQuit(PlayerQuitEvent e) {
        // Clears all per-player state this class keeps: god mode, core and crux records,
        // permissions, ghosts, away hiding and chunk cache.
        gods.remove(e.getPlayer().getUniqueId());
        core.quit(e.getPlayer().getName());
        crux.quit(wrap(e.getPlayer()));
        // The attachment is detached from the player as well as removed from the map.
        // IllegalArgumentException is ignored when it is already gone.
        PermissionAttachment a = attachments.remove(e.getPlayer().getUniqueId());
        if (a != null) try { e.getPlayer().removeAttachment(a); } catch (IllegalArgumentException ignored) {}
        clearGhost(e.getPlayer().getUniqueId());
        awayHidden.remove(e.getPlayer().getUniqueId());
        ChunkCacheNet.quit(e.getPlayer().getUniqueId());
    }
    // LOW priority runs before most chat handlers. The event may arrive off the main thread.
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true) public void onChat(AsyncPlayerChatEvent e) {
        CPlayer p = wrap(e.getPlayer());
        if (!crux.chat(p, e.getMessage())) { e.setCancelled(true); return; }
        String f = crux.chatFormat(p, "");
        // Literal percent signs are doubled, so the String.format Bukkit applies to the chat
        // format prints them as text.
        if (f != null) e.setFormat(f.replace("%", "%%").replace("", ""));
    }

    // ---- protection gating: Crux decides at HIGH ----
    /** Block state of each allowed break, captured at HIGH and handed over at MONITOR. */
    private final Map<java.util.UUID, String> breaking = new java.util.concurrent.ConcurrentHashMap<>();

    // Crux decides at HIGH. An allowed break records the block's state before it changes.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true) public void onBreak(BlockBreakEvent e) {
        org.bukkit.block.Block b = e.getBlock();
        CPlayer p = wrap(e.getPlayer());
        if (!crux.canBreak(p, b.getWorld().getName(), b.getX(), b.getY(), b.getZ())) { e.setCancelled(true); return; }
        // Keyed by player, so an entry left by a break cancelled after HIGH is overwritten by that
        // player's next break.
        breaking.put(e.getPlayer().getUniqueId(), Old.state(b));
    }
    /** Reports a break that went through, with the state captured at HIGH. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onBroke(BlockBreakEvent e) {
        // remove ensures each captured state is reported only once, and only for breaks still
        // uncancelled at MONITOR.
        String before = breaking.remove(e.getPlayer().getUniqueId());
        org.bukkit.block.Block b = e.getBlock();
        if (before != null) crux.broke(wrap(e.getPlayer()), b.getWorld().getName(), b.getX(), b.getY(), b.getZ(), before);
    }
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true) public void onPlace(BlockPlaceEvent e) {
        org.bukkit.block.Block b = e.getBlockPlaced();
        if (!crux.canPlace(wrap(e.getPlayer()), b.getWorld().getName(), b.getX(), b.getY(), b.getZ())) e.setCancelled(true);
    }
    /** Reports a place that went through, with the replaced and the new state. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void onPlaced(BlockPlaceEvent e) {
        org.bukkit.block.Block b = e.getBlockPlaced();
        // Reports the replaced state snapshot and the newly placed block together.
        crux.placed(wrap(e.getPlayer()), b.getWorld().getName(), b.getX(), b.getY(), b.getZ(),
            Old.state(e.getBlockReplacedState()), Old.state(b));
    }
    // Has no ignoreCancelled, so interactions that are already cancelled still reach Crux.
    @EventHandler(priority = EventPriority.HIGH) public void onInteract(PlayerInteractEvent e) {
        // Only main-hand clicks on a block are checked, so an off-hand duplicate event does not
        // ask twice.
        if (e.getClickedBlock() == null || !Old.mainHand(e)) return; // main hand only
        if (e.getAction() != Action.LEFT_CLICK_BLOCK && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        org.bukkit.block.Block b = e.getClickedBlock();
        ItemStack hand = Old.mainHand(e.getPlayer());
        // An empty hand is reported as the air key. The last argument marks a left click.
        String key = Old.key(hand == null ? Material.AIR : hand.getType());
        if (!crux.interact(wrap(e.getPlayer()), b.getWorld().getName(), b.getX(), b.getY(), b.getZ(), key, e.getAction() == Action.LEFT_CLICK_BLOCK))
            e.setCancelled(true);
    }
    // PvP protection at HIGH: direct hits and projectiles, player against player only.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true) public void onDamage(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player victim = (Player) e.getEntity();
        Player attacker = null;
        // A projectile's shooter counts as the attacker. Non-player shooters such as skeletons are
        // ignored.
        if (e.getDamager() instanceof Player) attacker = (Player) e.getDamager();
        else if (e.getDamager() instanceof org.bukkit.entity.Projectile) {
            org.bukkit.projectiles.ProjectileSource s = ((org.bukkit.entity.Projectile) e.getDamager()).getShooter();
            if (s instanceof Player) attacker = (Player) s;
        }
        // Self-damage, such as a player's own arrow, is not checked.
        if (attacker == null || attacker == victim) return;
        if (!crux.pvp(wrap(attacker), wrap(victim))) e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.MONITOR) public void onDeath(PlayerDeathEvent e) {
        // MONITOR, so crux sees the final death message after other plugins have changed it.
        crux.death(wrap(e.getEntity()), e.getDeathMessage());
    }
    @NestHost(CruxBukkit.class) final class Advancements implements Listener {
        @EventHandler(priority = EventPriority.MONITOR)
        public void onAdvancement(PlayerAdvancementDoneEvent e) {
            // Throwable is caught so a server without Paper's display API falls back to the key.
            try { // Paper display API: only advancements announced to chat
                AdvancementDisplay d = e.getAdvancement().getDisplay();
                if (d == null || !d.doesAnnounceToChat()) return;
                crux.advancement(wrap(e.getPlayer()), PlainTextComponentSerializer.plainText().serialize(d.title()));
            } catch (Throwable old) { // without it: the key's last segment, skipping recipes and roots
                String k = e.getAdvancement().getKey().getKey();
                // Fallback: recipe unlocks and tab roots are skipped. For example,
                // "story/mine_diamond" is reported as "mine diamond".
                if (k.startsWith("recipes/") || k.endsWith("/root")) return;
                crux.advancement(wrap(e.getPlayer()), k.substring(k.lastIndexOf('/') + 1).replace('_', ' '));
            }
        }
    }

    @EventHandler(ignoreCancelled = true) public void onExplode(EntityExplodeEvent e) {
        // The explosion still happens, but blocks crux refuses are removed from its list and
        // survive.
        e.blockList().removeIf(b -> !crux.explode(b.getWorld().getName(), b.getX(), b.getY(), b.getZ()));
    }
    /** Block-caused explosions. */
    @NestHost(CruxBukkit.class) final class BlockExplosions implements Listener {
        @EventHandler(ignoreCancelled = true) public void onBlockExplode(BlockExplodeEvent e) {
            e.blockList().removeIf(b -> !crux.explode(b.getWorld().getName(), b.getX(), b.getY(), b.getZ()));
        }
    }

    // ---- commands ----
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A console sender is wrapped so Crux replies go back to that sender.
        Sender s = sender instanceof Player ? Sender.of(wrap((Player) sender)) : Sender.console(m -> sender.sendMessage(m));
        // On Folia a player's command runs on their entity thread. Everything else goes through
        // runSync.
        if (sender instanceof Player && folia) onEntity((Player) sender, () -> crux.command(s, args)); // Folia: on the player's thread
        else runSync(() -> crux.command(s, args));
        // Always true, so Bukkit never prints the usage message after a Crux command.
        return true;
    }

    /** Registers each Crux shortcut name as its own command under the "crux" prefix, routed
     *  through onCommand/onTabComplete; names already taken are left alone. */
    private void registerShort() {
        try {
            org.bukkit.command.CommandMap map = (org.bukkit.command.CommandMap) getServer()
                .getClass().getMethod("getCommandMap").invoke(getServer());
            int n = 0;
            // Each shortcut becomes its own command with the fallback prefix "crux", so
            // "crux:<name>" also reaches it.
            for (String name : Crux.SHORT) {
                // A name that already has a command is left to its owner and not counted.
                if (map.getCommand(name) != null) continue; // never clobber another plugin
                map.register("crux", new org.bukkit.command.defaults.BukkitCommand(name) {
                    @Override public boolean execute(CommandSender s, String a, String[] av) {
                        // The shortcut name is prepended to the arguments. For example, "/home set
                        // x" reaches onCommand as ["home", "set", "x"].
                        String[] all = new String[av.length + 1];
                        all[0] = name;
                        System.arraycopy(av, 0, all, 1, av.length);
                        return onCommand(s, this, a, all);
                    }
                    @Override public java.util.List<String> tabComplete(CommandSender s, String a, String[] av) {
                        String[] all = new String[av.length + 1]; all[0] = name;
                        System.arraycopy(av, 0, all, 1, av.length);
                        return onTabComplete(s, this, a, all);
                    }
                });
                n++;
            }
            if (Old.FLAT)
                for (Player p : Bukkit.getOnlinePlayers()) p.updateCommands(); // resend the command tree to players already online
            getLogger().info(L.t("") + n + L.t(""));
        } catch (Throwable t) { getLogger().warning(L.t("") + t); }
    }

    @Override public java.util.List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A console sender here gets a no-op message sink, since completion only returns
        // suggestions.
        Sender s = sender instanceof Player ? Sender.of(wrap((Player) sender)) : Sender.console(m -> {});
        return crux.complete(s, args);
    }

}
