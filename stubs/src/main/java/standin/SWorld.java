// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import net.minecraft.server.level.ServerLevel;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;

/**
 * A world of the stand-in: the blocks set in it (by chunk) over its plain terrain, its loaded and
 * force-loaded chunks and its entities. save() writes the set blocks to blocks.txt in the world
 * folder, and a world created where that file exists reads it back.
 */
public final class SWorld implements World {
    /**
     * Only the rules listed here exist, and their names match in any case. A real game rule
     * missing from this list, such as maxCommandChainLength, gives null from getGameRuleValue and
     * false from setGameRuleValue. A real server knows every game rule by its exact name.
     */
    private static final Map<String, String> RULES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    static {
        for (String r : ("announceAdvancements doDaylightCycle doEntityDrops doFireTick doImmediateRespawn doInsomnia doMobLoot "
                + "doMobSpawning doPatrolSpawning doTileDrops doTraderSpawning doWeatherCycle drowningDamage fallDamage "
                + "fireDamage keepInventory mobGriefing naturalRegeneration showDeathMessages").split(" ")) RULES.put(r, "true");
        RULES.put("keepInventory", "false");
        RULES.put("doImmediateRespawn", "false");
        for (String r : "commandBlockOutput logAdminCommands sendCommandFeedback spectatorsGenerateChunks".split(" ")) RULES.put(r, "true");
        RULES.put("disableRaids", "false");
        RULES.put("reducedDebugInfo", "false");
        RULES.put("randomTickSpeed", "3");
        RULES.put("spawnRadius", "10");
        RULES.put("maxEntityCramming", "24");
        RULES.put("playersSleepingPercentage", "100");
        RULES.put("spawnChunkRadius", "2");
    }

    final SServer server;
    private final String name;
    private final Environment env;
    final Terrain terrain;
    private final long seed;
    private final File folder;
    private final NamespacedKey key;
    /** Set blocks: chunk key to (index in the chunk to state). */
    private final Map<Long, Map<Integer, String>> edits = new ConcurrentHashMap<>();
    private final Map<Long, SChunk> loaded = new ConcurrentHashMap<>();
    private final Set<Long> forced = ConcurrentHashMap.newKeySet();
    /** Entities by entity id, players included. */
    private final Map<Integer, SEntity> entities = new ConcurrentSkipListMap<>();
    private final Map<String, String> rules = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private volatile boolean keepSpawn = true;
    private volatile Location spawn;

    SWorld(SServer server, String name, Environment env, Terrain terrain, long seed, String key) {
        this.server = server;
        this.name = name;
        this.env = env;
        this.terrain = terrain;
        this.seed = seed;
        this.folder = new File(server.getWorldContainer(), name);
        this.key = NamespacedKey.fromString(key);
        this.rules.putAll(RULES);
        this.spawn = new Location(this, terrain.spawnX(), terrain.spawnY, 0.5);
        folder.mkdirs();
        load();
    }

    // ---- blocks ----

    static long chunkKey(int cx, int cz) { return ((long) cx << 32) | (cz & 0xffffffffL); }

    private int index(int x, int y, int z) { return ((y - terrain.minY) << 8) | ((z & 15) << 4) | (x & 15); }

    /** The block state at world coordinates. */
    public String stateAt(int x, int y, int z) {
        if (y < terrain.minY || y >= terrain.minY + terrain.height) return "minecraft:void_air";
        Map<Integer, String> c = edits.get(chunkKey(x >> 4, z >> 4));
        String s = c == null ? null : c.get(index(x, y, z));
        return s != null ? s : terrain.at(x, y, z);
    }

    /** Sets a block (a full state string); report: shown as a block change at the end of the tick. False outside the world's height. */
    boolean setState(int x, int y, int z, String state, boolean report) {
        if (y < terrain.minY || y >= terrain.minY + terrain.height) return false;
        if (state.equals(stateAt(x, y, z))) return true; // no change
        long k = chunkKey(x >> 4, z >> 4);
        if (state.equals(terrain.at(x, y, z))) {
            Map<Integer, String> c = edits.get(k);
            if (c != null) c.remove(index(x, y, z));
        } else edits.computeIfAbsent(k, q -> new ConcurrentHashMap<>()).put(index(x, y, z), state);
        if (report) server.blockChanged(this, x, y, z, state);
        return true;
    }

    interface SetBlock { void at(int x, int y, int z, String state); }

    /** Each block set in a chunk. */
    void forEachSet(int cx, int cz, SetBlock f) {
        Map<Integer, String> c = edits.get(chunkKey(cx, cz));
        if (c == null) return;
        for (Map.Entry<Integer, String> e : new TreeMap<>(c).entrySet()) {
            int i = e.getKey();
            f.at((cx << 4) + (i & 15), (i >> 8) + terrain.minY, (cz << 4) + ((i >> 4) & 15), e.getValue());
        }
    }

    private File blocksFile() { return new File(folder, "blocks.txt"); }

    private void load() {
        File f = blocksFile();
        if (!f.isFile()) return;
        try {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String[] p = line.trim().split(" ");
                if (p.length != 4) continue;
                try { setState(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Blocks.canonical(p[3]), false); }
                catch (IllegalArgumentException ignored) {}
            }
        } catch (IOException e) {
            server.getLogger().warning("Cannot read " + f + ": " + e);
        }
    }

    @Override public void save() {
        StringBuilder b = new StringBuilder();
        for (long k : new java.util.TreeSet<>(edits.keySet()))
            forEachSet((int) (k >> 32), (int) k, (x, y, z, s) -> b.append(x).append(' ').append(y).append(' ').append(z).append(' ').append(s).append('\n'));
        try {
            folder.mkdirs();
            if (b.length() == 0) Files.deleteIfExists(blocksFile().toPath());
            else Files.write(blocksFile().toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            server.getLogger().warning("Cannot save world " + name + ": " + e);
        }
    }

    // ---- identity ----

    @Override public String getName() { return name; }
    @Override public Environment getEnvironment() { return env; }
    @Override public long getSeed() { return seed; }
    @Override public int getMinHeight() { return terrain.minY; }
    @Override public int getMaxHeight() { return terrain.minY + terrain.height; }
    /** The dimension key ("minecraft:overworld" for the main world), as a real server answers it. */
    public NamespacedKey getKey() { return key; }
    @Override public File getWorldFolder() { return folder; }
    @Override public boolean getKeepSpawnInMemory() { return keepSpawn; }
    @Override public void setKeepSpawnInMemory(boolean keep) { keepSpawn = keep; }
    @Override public int getViewDistance() { return server.getViewDistance(); }

    @Override public Block getBlockAt(int x, int y, int z) { return new SBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    @Override public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y >= terrain.minY; y--) if (!Blocks.isAir(stateAt(x, y, z))) return y;
        return terrain.minY - 1;
    }

    // ---- chunks ----

    /** The server's own level (read by reflection, as on a real server). */
    public ServerLevel getHandle() { return new ServerLevel(name, getMinHeight(), getMaxHeight() - getMinHeight(), this::stateAt); }

    @Override public boolean isChunkLoaded(int x, int z) { return loaded.containsKey(chunkKey(x, z)); }

    @Override public Chunk getChunkAt(int x, int z) { return loaded.computeIfAbsent(chunkKey(x, z), k -> new SChunk(this, x, z)); }
    @Override public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) { return getChunkAtAsync(x, z, true); }

    /** Completes on the main thread (at once when called there). */
    @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        // The generate flag is ignored here, so a chunk is always made and returned. On Paper,
        // passing false for a chunk that was never generated completes with null.
        CompletableFuture<Chunk> f = new CompletableFuture<>();
        server.onMain(() -> f.complete(getChunkAt(x, z)));
        return f;
    }

    /** Sends the chunk again to the players in this world who are within view distance of it. */
    @Override public boolean refreshChunk(int x, int z) {
        for (SPlayer p : server.playersIn(this)) {
            Location l = p.getLocation();
            int d = server.getViewDistance();
            if (Math.abs((l.getBlockX() >> 4) - x) <= d && Math.abs((l.getBlockZ() >> 4) - z) <= d) p.sendChunk(x, z);
        }
        return true;
    }

    @Override public boolean unloadChunkRequest(int x, int z) {
        if (!forced.contains(chunkKey(x, z))) loaded.remove(chunkKey(x, z));
        return true;
    }

    boolean isForced(int x, int z) { return forced.contains(chunkKey(x, z)); }

    void setForced(int x, int z, boolean on) {
        if (on) { forced.add(chunkKey(x, z)); getChunkAt(x, z); } else forced.remove(chunkKey(x, z));
    }

    /** Loads the chunks within view distance of a block position. */
    void loadAround(Location l) {
        int d = server.getViewDistance(), cx = l.getBlockX() >> 4, cz = l.getBlockZ() >> 4;
        for (int dx = -d; dx <= d; dx++) for (int dz = -d; dz <= d; dz++) getChunkAt(cx + dx, cz + dz);
    }

    @Override public Chunk[] getLoadedChunks() {
        List<SChunk> l = new ArrayList<>(loaded.values());
        l.sort((a, b) -> a.getX() != b.getX() ? Integer.compare(a.getX(), b.getX()) : Integer.compare(a.getZ(), b.getZ()));
        return l.toArray(new Chunk[0]);
    }

    @Override public Collection<Chunk> getForceLoadedChunks() {
        List<Chunk> out = new ArrayList<>();
        for (long k : forced) out.add(getChunkAt((int) (k >> 32), (int) k));
        return out;
    }

    // ---- entities ----

    void addEntity(SEntity e) { entities.put(e.getEntityId(), e); }
    void removeEntity(SEntity e) { entities.remove(e.getEntityId()); }
    Collection<SEntity> entityList() { return new ArrayList<>(entities.values()); }

    @Override public List<Player> getPlayers() { return new ArrayList<>(server.playersIn(this)); }

    @Override public List<Entity> getEntities() { return new ArrayList<>(entityList()); }

    @Override public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (SEntity e : entityList()) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    @Override public <T extends Entity> T spawn(Location location, Class<T> type) {
        if (location == null || type == null) throw new IllegalArgumentException("Location and type cannot be null");
        Location at = location.clone();
        at.setWorld(this);
        SEntity e;
        // Only armor stands, block displays, zombies and lit TNT can be spawned here, and any
        // other class throws IllegalArgumentException. A real world spawns any spawnable entity
        // class.
        if (type == ArmorStand.class) e = new SArmorStand(server, at);
        else if (type == BlockDisplay.class) e = new SBlockDisplay(server, at);
        else if (type == Zombie.class) e = new SZombie(server, at);
        else if (type == TNTPrimed.class) e = new STnt(server, at);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        e.spawn();
        return type.cast(e);
    }

    /** Spawns a mob of a kind the stand-in has (zombie, skeleton, creeper, cow, pig, sheep). */
    SMob spawnMob(Location at, EntityType type) {
        SMob m = type == EntityType.ZOMBIE ? new SZombie(server, at) : new SMob(server, at, type);
        m.spawn();
        return m;
    }

    /**
     * The item is dropped exactly at the given location here. CraftBukkit's dropItemNaturally adds
     * a small random offset to the position first.
     */
    @Override public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

    @Override public Item dropItem(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("Cannot drop air");
        Location at = location.clone();
        at.setWorld(this);
        SItem it = new SItem(server, at, item.clone());
        it.spawn();
        return it;
    }

    @Override public Location getSpawnLocation() { return spawn.clone(); }

    @Override public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x + 0.5, y, z + 0.5);
        return true;
    }

    // ---- game rules ----

    @Override public boolean setGameRuleValue(String rule, String value) {
        if (rule == null || value == null) return false;
        String had = rules.get(rule);
        if (had == null) return false;
        boolean bool = had.equals("true") || had.equals("false");
        // A boolean rule here takes only "true" or "false" and a numeric rule only an integer, and
        // anything else is refused with false. A real server parses any string, so there a bad
        // boolean becomes false and a bad number becomes 0.
        if (bool && !value.equals("true") && !value.equals("false")) return false;
        if (!bool) try { Integer.parseInt(value); } catch (NumberFormatException e) { return false; }
        rules.put(rule, value);
        return true;
    }

    @Override public String getGameRuleValue(String rule) { return rule == null ? null : rules.get(rule); }

    boolean rule(String rule) { return "true".equals(rules.get(rule)); }

    @Override public String toString() { return "World{name=" + name + "}"; }
}
