// Stand-in for MythicMobs' API: not the real API, only the members the plug-in uses; see README "The stand-in host".
package io.lumine.mythic.api.mobs;

/** A configured mob type. */
public interface MythicMob {
    /** The type's name in the mob configuration, e.g. "SkeletonKing". */
    String getInternalName();
}
