// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.entity;

import org.bukkit.NamespacedKey;

/** Kinds of entity (the stand-in's few). */
public enum EntityType {
    PLAYER, ITEM, ARMOR_STAND, BLOCK_DISPLAY, TNT, ZOMBIE, SKELETON, CREEPER, COW, PIG, SHEEP;

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }
}
