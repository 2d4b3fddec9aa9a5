// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.chunk.LevelChunk;

import standin.net.StateAt;

/** The level behind a stand-in World's getHandle(): its chunk columns, read from the world's blocks, and its registries. */
public class ServerLevel {

    private final String worldName;
    private final int minY, height;
    private final StateAt at;
    private final RegistryAccess registryAccess = new RegistryAccess() {};

    public ServerLevel(final String worldName, final int minY, final int height, final StateAt at) {
        this.worldName = worldName;
        this.minY = minY;
        this.height = height;
        this.at = at;
    }

    /** the chunk at chunk x, z. */
    public LevelChunk getChunk(final int x, final int z) {
        return new LevelChunk(worldName, x, z, minY, height, at);
    }

    public RegistryAccess registryAccess() { return registryAccess; }
}
