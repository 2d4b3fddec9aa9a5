// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.entity;

/** An armor stand (also used as a floating name line). */
public interface ArmorStand extends LivingEntity {
    boolean isMarker();
    void setMarker(boolean marker);
    /** Whether the stand itself shows (its name may show either way). */
    boolean isVisible();
    void setVisible(boolean visible);
}
