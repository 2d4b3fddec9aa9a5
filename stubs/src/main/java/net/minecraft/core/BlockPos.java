// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.core;

/** A block position (the plug-in only makes one, for the bridge's leaf rule). */
public class BlockPos {

    private final int x, y, z;

    public BlockPos(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
