// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** An entity with health. */
public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    /** The player who killed it, or null. */
    Player getKiller();
}
