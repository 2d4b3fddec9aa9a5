// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

/** A 16x16 column of a stand-in world. */
public final class SChunk implements Chunk {
    private final SWorld world;
    private final int x, z;

    SChunk(SWorld world, int x, int z) { this.world = world; this.x = x; this.z = z; }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public Block getBlock(int bx, int by, int bz) { return world.getBlockAt((x << 4) + (bx & 15), by, (z << 4) + (bz & 15)); }

    @Override public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>();
        for (SEntity e : world.entityList())
            if (e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z) out.add(e);
        return out.toArray(new Entity[0]);
    }

    @Override public BlockState[] getTileEntities() {
        List<BlockState> out = new ArrayList<>();
        world.forEachSet(x, z, (bx, by, bz, state) -> {
            // Every match becomes a plain SBlockState, unlike Bukkit, which gives the matching
            // subtype for each tile entity, so a cast such as to Chest or Sign fails here.
            if (Blocks.TILES.contains(Blocks.material(state)))
                out.add(new SBlockState(new SBlock(world, bx, by, bz), new SBlockData(state)));
        });
        return out.toArray(new BlockState[0]);
    }

    @Override public boolean isLoaded() { return world.isChunkLoaded(x, z); }
    @Override public boolean isForceLoaded() { return world.isForced(x, z); }
    @Override public void setForceLoaded(boolean forced) { world.setForced(x, z, forced); }

    @Override public boolean equals(Object o) {
        return o instanceof SChunk && ((SChunk) o).world == world && ((SChunk) o).x == x && ((SChunk) o).z == z;
    }
    @Override public int hashCode() { return (world.getName().hashCode() * 31 + x) * 31 + z; }
    @Override public String toString() { return "Chunk{" + world.getName() + " " + x + "," + z + "}"; }
}
