// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.generator;

/**
 * A plug-in's terrain generator. A generator that overrides nothing generates nothing: the world it
 * is given to is empty (void).
 */
public abstract class ChunkGenerator {
    protected ChunkGenerator() {}
}
