// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A block state of the stand-in: its full state string. */
public final class SBlockData implements BlockData {
    private final String state;
    private final Material material;

    SBlockData(String canonicalState) {
        this.state = canonicalState;
        this.material = Blocks.material(canonicalState);
    }

    @Override public Material getMaterial() { return material; }
    @Override public String getAsString() { return state; }
    @Override public BlockData clone() { return new SBlockData(state); }

    /** The server's own block state object for this state (read by reflection, as on a real server). */
    public Object getState() { return net.minecraft.world.level.block.state.BlockState.of(state); }

    @Override public boolean equals(Object o) { return o instanceof SBlockData && ((SBlockData) o).state.equals(state); }
    @Override public int hashCode() { return state.hashCode(); }
    @Override public String toString() { return "BlockData{" + state + "}"; }
}
