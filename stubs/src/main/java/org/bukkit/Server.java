// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** The running server. */
public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    Logger getLogger();
    int getViewDistance();
    int getMaxPlayers();
    List<World> getWorlds();
    World getWorld(String name);
    File getWorldContainer();
    World createWorld(WorldCreator creator);
    boolean unloadWorld(World world, boolean save);
    boolean isPrimaryThread();
    BukkitScheduler getScheduler();
    ScoreboardManager getScoreboardManager();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer[] getOfflinePlayers();
    OfflinePlayer getOfflinePlayerIfCached(String name);
    int broadcastMessage(String message);
    double[] getTPS();
    double getAverageTickTime();
    void savePlayers();
    void shutdown();
    void setMotd(String motd);
    String getMotd();
    BlockData createBlockData(String data);
    BlockData createBlockData(Material material);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    ItemFactory getItemFactory();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    Messenger getMessenger();
    PluginCommand getPluginCommand(String name);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    GlobalRegionScheduler getGlobalRegionScheduler();
    RegionScheduler getRegionScheduler();
    boolean isOwnedByCurrentRegion(Location location);
}
