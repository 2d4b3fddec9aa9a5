// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

/** A player who is connected. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender, PluginMessageRecipient {
    String getDisplayName();
    void setDisplayName(String name);
    InetSocketAddress getAddress();
    int getViewDistance();
    void setPlayerListHeaderFooter(String header, String footer);
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
    boolean canSee(Entity entity);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    /** Resends the command list to the client. */
    void updateCommands();
    void kickPlayer(String message);
    boolean performCommand(String command);
    int getFoodLevel();
    void setFoodLevel(int food);
    float getSaturation();
    void setSaturation(float saturation);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean flying);
}
