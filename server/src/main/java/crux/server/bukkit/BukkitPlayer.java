package crux.server.bukkit;

import crux.server.core.CPlayer;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A Bukkit player as the core sees it; the position getters read the live location. */
final class BukkitPlayer implements CPlayer {
    private final CruxBukkit host;
    final Player p;

    BukkitPlayer(CruxBukkit host, Player p) { this.host = host; this.p = p; }

    @Override public UUID id() { return p.getUniqueId(); }
    @Override public String name() { return p.getName(); }
    @Override public int x() { return p.getLocation().getBlockX(); }
    @Override public int y() { return p.getLocation().getBlockY(); }
    @Override public int z() { return p.getLocation().getBlockZ(); }
    @Override public String world() { return p.getWorld().getName(); }

    /** Teleports within or across worlds, keeping the facing; false when the world is unknown.
     *  Folia only teleports asynchronously. */
    @Override public boolean teleport(String world, double x, double y, double z) {
        World w = Bukkit.getWorld(world);
        if (w == null) return false;
        Location at = p.getLocation();
        Location to = new Location(w, x, y, z, at.getYaw(), at.getPitch());
        if (!host.folia) return p.teleport(to);
        try { Entity.class.getMethod("teleportAsync", Location.class).invoke(p, to); return true; }
        catch (ReflectiveOperationException | RuntimeException e) { return false; }
    }

    @Override public void send(String message) { p.sendMessage(message); }
    @Override public boolean has(String permission) { return p.hasPermission(permission); }

    /** The address the player connects from; empty when unknown. */
    @Override public String ip() {
        InetSocketAddress a = p.getAddress();
        return a == null ? "" : a.getHostString();
    }

    @Override public void displayName(String name) { p.setDisplayName(name == null ? p.getName() : name); }

    @Override public void fly(boolean on) {
        p.setAllowFlight(on);
        p.setFlying(on);
    }

    @Override public void heal() { p.setHealth(maxHealth()); }

    @Override public void feed() {
        p.setFoodLevel(20);
        p.setSaturation(20f);
    }

    @Override public void god(boolean on) {
        if (on) host.gods.add(p.getUniqueId());
        else host.gods.remove(p.getUniqueId());
    }

    /** The max-health attribute (named MAX_HEALTH from 1.21.2, GENERIC_MAX_HEALTH before), else
     *  getMaxHealth() of old versions, else 20. */
    private double maxHealth() {
        ClassLoader cl = Player.class.getClassLoader();
        try {
            Class<?> attr = Class.forName("org.bukkit.attribute.Attribute", true, cl);
            Object key;
            try { key = attr.getField("MAX_HEALTH").get(null); }
            catch (NoSuchFieldException e) { key = attr.getField("GENERIC_MAX_HEALTH").get(null); }
            Object inst = Class.forName("org.bukkit.attribute.Attributable", true, cl).getMethod("getAttribute", attr).invoke(p, key);
            if (inst != null) return (Double) Class.forName("org.bukkit.attribute.AttributeInstance", true, cl).getMethod("getValue").invoke(inst);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {}
        try { return ((Number) Class.forName("org.bukkit.entity.Damageable", true, cl).getMethod("getMaxHealth").invoke(p)).doubleValue(); }
        catch (ReflectiveOperationException | RuntimeException e) { return 20; }
    }
}
