// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;

/** Something in a world that is not a block. */
public interface Entity {
    int getEntityId();
    EntityType getType();
    UUID getUniqueId();
    String getName();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    /** Loads the destination's chunk, then teleports; the future completes with the result. */
    CompletableFuture<Boolean> teleportAsync(Location location);
    Entity getVehicle();
    List<Entity> getNearbyEntities(double x, double y, double z);
    boolean isValid();
    boolean isDead();
    void remove();
    String getCustomName();
    void setCustomName(String name);
    boolean isCustomNameVisible();
    void setCustomNameVisible(boolean visible);
    boolean hasGravity();
    void setGravity(boolean gravity);
    boolean isInvisible();
    void setInvisible(boolean invisible);
    /** Whether players see it unless hidden from them; false: only those it was shown to. */
    /** Whether it is saved with its chunk. */
    boolean isPersistent();
    void setPersistent(boolean persistent);
    boolean isVisibleByDefault();
    void setVisibleByDefault(boolean visible);
    /** Runs tasks on the thread that owns this entity. */
    EntityScheduler getScheduler();
}
