// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/** A living entity: health (0 to its maximum) and who last killed it. */
public abstract class SLiving extends SEntity implements LivingEntity {
    private volatile double health;
    final double maxHealth;
    volatile Player killer;

    SLiving(SServer server, Location at, EntityType type, UUID uuid, double maxHealth) {
        super(server, at, type, uuid);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    @Override public double getHealth() { return health; }

    @Override public void setHealth(double health) {
        if (health < 0 || health > maxHealth) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + " (" + health + ")");
        this.health = health;
    }

    @Override public Player getKiller() { return killer; }
}
