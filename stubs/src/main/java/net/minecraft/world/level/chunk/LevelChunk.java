// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.world.level.chunk;

import standin.net.StateAt;

/**
 * A chunk column of the stand-in: its world, position and vertical range, with the blocks read
 * from a {@link StateAt} in world coordinates.
 */
public class LevelChunk {

    private final String worldName;
    private final int x, z, minY, height;
    private final StateAt at;

    public LevelChunk(final String worldName, final int cx, final int cz, final int minY, final int height, final StateAt at) {
        if (height <= 0 || (height & 15) != 0) throw new IllegalArgumentException("height must be a positive multiple of 16: " + height);
        if ((minY & 15) != 0) throw new IllegalArgumentException("minY must be a multiple of 16: " + minY);
        this.worldName = worldName;
        this.x = cx;
        this.z = cz;
        this.minY = minY;
        this.height = height;
        this.at = at;
    }

    public String getWorldName() { return worldName; }

    /** chunk x (block x >> 4). */
    public int getX() { return x; }

    /** chunk z (block z >> 4). */
    public int getZ() { return z; }

    public int getMinY() { return minY; }

    public int getHeight() { return height; }

    /** one past the highest block y. */
    public int getMaxY() { return minY + height; }

    /** one section per 16 blocks of height. */
    public int getSectionsCount() { return height >> 4; }

    public StateAt getStateAt() { return at; }

    /** the state string at world coordinates, "minecraft:air" where the source gives none. */
    public String getState(final int bx, final int by, final int bz) {
        final String s = at == null ? null : at.at(bx, by, bz);
        return s == null ? "minecraft:air" : s;
    }
}
