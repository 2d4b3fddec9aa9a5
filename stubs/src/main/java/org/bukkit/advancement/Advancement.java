// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;

import org.bukkit.NamespacedKey;

/** An advancement a player can make. */
public interface Advancement {
    NamespacedKey getKey();
    /** How it shows, or null for a hidden one (recipes, roots). */
    AdvancementDisplay getDisplay();
}
