// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** Something shot or thrown. */
public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
