// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** An entity of the stand-in: an id, a kind, a position in a world, a name and a few flags. */
public abstract class SEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger(1);

    final SServer server;
    private final int id = IDS.getAndIncrement();
    private final UUID uuid;
    private final EntityType type;
    volatile Location location;
    volatile boolean spawned, removed;
    private volatile String customName;
    private volatile boolean nameVisible, gravity = true, invisible, persistent = true, visibleByDefault = true;
    private final SEntityScheduler scheduler = new SEntityScheduler(this);

    SEntity(SServer server, Location at, EntityType type, UUID uuid) {
        this.server = server;
        this.location = at.clone();
        this.type = type;
        this.uuid = uuid;
    }

    /** Adds it to its world; shown at the end of the tick. */
    void spawn() {
        world().addEntity(this);
        spawned = true;
        removed = false;
        server.spawned(this);
    }

    SWorld world() { return (SWorld) location.getWorld(); }

    /** "zombie #7" */
    String label() { return type.name().toLowerCase(Locale.ROOT) + " #" + id; }

    /** What the spawn line shows after the position. */
    String details() { return customName == null ? "" : " \"" + Out.flat(customName) + "\""; }

    @Override public int getEntityId() { return id; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }

    @Override public String getName() {
        if (customName != null) return customName;
        String n = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    /**
     * Returns true even for a removed entity, unlike Bukkit, which returns false for an entity
     * that is removed.
     */
    @Override public boolean teleport(Location to) {
        if (to == null || to.getWorld() == null) throw new IllegalArgumentException("Location and its world cannot be null");
        moveTo(to);
        return true;
    }

    /** Teleports on the main thread (at once when called there); the future completes with the result. */
    @Override public CompletableFuture<Boolean> teleportAsync(Location to) {
        CompletableFuture<Boolean> f = new CompletableFuture<>();
        server.onMain(() -> f.complete(teleport(to)));
        return f;
    }

    /** Moves it (across worlds too) without any event. */
    void moveTo(Location to) {
        SWorld from = world();
        location = to.clone();
        if (spawned && !removed && from != to.getWorld()) {
            from.removeEntity(this);
            world().addEntity(this);
        }
    }

    /**
     * Always null, since nothing rides here, unlike Bukkit, which gives the entity being ridden.
     */
    @Override public Entity getVehicle() { return null; }

    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        Location l = location;
        for (SEntity e : world().entityList()) {
            if (e == this || !e.isValid()) continue;
            Location o = e.location;
            // Compares only the two entities' positions, unlike Bukkit, which tests other entities
            // against this entity's bounding box enlarged by x, y and z.
            if (Math.abs(o.getX() - l.getX()) <= x && Math.abs(o.getY() - l.getY()) <= y && Math.abs(o.getZ() - l.getZ()) <= z) out.add(e);
        }
        return out;
    }

    @Override public boolean isValid() { return spawned && !removed; }
    @Override public boolean isDead() { return removed; }

    @Override public void remove() {
        if (removed) return;
        removed = true;
        if (spawned) world().removeEntity(this);
        server.despawned(this);
    }

    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public boolean isCustomNameVisible() { return nameVisible; }
    @Override public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    @Override public boolean hasGravity() { return gravity; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public boolean isInvisible() { return invisible; }
    @Override public void setInvisible(boolean invisible) { this.invisible = invisible; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public boolean isVisibleByDefault() { return visibleByDefault; }
    @Override public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    @Override public EntityScheduler getScheduler() { return scheduler; }

    @Override public String toString() { return getClass().getSimpleName() + "{" + label() + "}"; }
}
