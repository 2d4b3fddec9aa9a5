// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit;

import org.bukkit.generator.ChunkGenerator;

/** The settings of a world to create or load. */
public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;
    private ChunkGenerator generator;
    private long seed = new java.util.Random().nextLong();

    public WorldCreator(String name) {
        if (name == null) throw new IllegalArgumentException("World name cannot be null");
        this.name = name;
    }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public WorldCreator environment(World.Environment env) { this.environment = env; return this; }
    public WorldType type() { return type; }
    public WorldCreator type(WorldType type) { this.type = type; return this; }
    public ChunkGenerator generator() { return generator; }
    public WorldCreator generator(ChunkGenerator generator) { this.generator = generator; return this; }
    public long seed() { return seed; }
    public WorldCreator seed(long seed) { this.seed = seed; return this; }
    public World createWorld() { return Bukkit.createWorld(this); }
}
