// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** A snapshot of a block. */
final class SBlockState implements BlockState {
    private final SBlock block;
    private final SBlockData data;

    SBlockState(SBlock block, SBlockData data) { this.block = block; this.data = data; }

    @Override public Block getBlock() { return block; }
    @Override public World getWorld() { return block.getWorld(); }
    @Override public int getX() { return block.getX(); }
    @Override public int getY() { return block.getY(); }
    @Override public int getZ() { return block.getZ(); }
    @Override public Location getLocation() { return block.getLocation(); }
    @Override public Material getType() { return data.getMaterial(); }
    @Override public BlockData getBlockData() { return data; }
    @Override public String toString() { return "BlockState{" + data.getAsString() + "}"; }
}
