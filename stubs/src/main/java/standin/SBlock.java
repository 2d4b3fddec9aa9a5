// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** A block position; reads and writes go to its world. */
final class SBlock implements Block {
    private final SWorld world;
    private final int x, y, z;

    SBlock(SWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public Material getType() { return Blocks.material(world.stateAt(x, y, z)); }
    @Override public void setType(Material type) { setBlockData(new SBlockData(Blocks.state(type)), true); }
    @Override public BlockData getBlockData() { return new SBlockData(world.stateAt(x, y, z)); }
    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) {
        if (data == null) throw new IllegalArgumentException("BlockData cannot be null");
        // applyPhysics is ignored and true always goes to the world, unlike Bukkit, where false
        // sets the block without physics updates to its neighbours.
        world.setState(x, y, z, data.getAsString(), true);
    }
    @Override public BlockState getState() { return new SBlockState(this, new SBlockData(world.stateAt(x, y, z))); }
    @Override public boolean isEmpty() { return Blocks.isAir(world.stateAt(x, y, z)); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof SBlock)) return false;
        SBlock b = (SBlock) o;
        return b.world == world && b.x == x && b.y == y && b.z == z;
    }
    @Override public int hashCode() { return ((world.getName().hashCode() * 31 + x) * 31 + y) * 31 + z; }
    @Override public String toString() { return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + world.stateAt(x, y, z) + "}"; }
}
