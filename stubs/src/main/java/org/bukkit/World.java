// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A loaded world. */
public interface World {
    String getName();
    Environment getEnvironment();
    long getSeed();
    int getMinHeight();
    int getMaxHeight();
    boolean getKeepSpawnInMemory();
    void setKeepSpawnInMemory(boolean keep);
    int getViewDistance();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    int getHighestBlockYAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    Chunk getChunkAt(int x, int z);
    Chunk getChunkAt(Location location);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);
    boolean refreshChunk(int x, int z);
    boolean unloadChunkRequest(int x, int z);
    Chunk[] getLoadedChunks();
    Collection<Chunk> getForceLoadedChunks();
    void save();
    List<Player> getPlayers();
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);
    <T extends Entity> T spawn(Location location, Class<T> type);
    Item dropItemNaturally(Location location, ItemStack item);
    Item dropItem(Location location, ItemStack item);
    Location getSpawnLocation();
    boolean setSpawnLocation(int x, int y, int z);
    File getWorldFolder();
    @Deprecated boolean setGameRuleValue(String rule, String value);
    @Deprecated String getGameRuleValue(String rule);

    /** The kind of dimension a world is. */
    enum Environment {
        /**
         * There is no CUSTOM constant here, unlike Bukkit's Environment, which has CUSTOM with id
         * -999. So getEnvironment(-999) gives null in this stub instead of CUSTOM.
         */
        NORMAL(0), NETHER(-1), THE_END(1);

        private final int id;

        Environment(int id) { this.id = id; }

        @Deprecated public int getId() { return id; }

        @Deprecated public static Environment getEnvironment(int id) {
            for (Environment e : values()) if (e.id == id) return e;
            return null;
        }
    }
}
