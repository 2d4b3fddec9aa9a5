// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.EntityType;

/** A block display: shows a block state. */
public final class SBlockDisplay extends SEntity implements BlockDisplay {
    private volatile BlockData block = new SBlockData("minecraft:air");

    SBlockDisplay(SServer server, Location at) { super(server, at, EntityType.BLOCK_DISPLAY, UUID.randomUUID()); }

    @Override public BlockData getBlock() { return block; }

    @Override public void setBlock(BlockData block) {
        if (block == null) throw new IllegalArgumentException("Block cannot be null");
        this.block = block;
    }

    @Override String details() { return super.details() + " " + block.getAsString(); }
}
