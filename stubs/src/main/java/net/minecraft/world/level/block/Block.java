// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

import standin.net.Registry;

/** Only the global state numbering of the stand-in, as the plug-in reads it by reflection. */
public class Block {

    protected Block() {}

    /** the stand-in's id of a state, -1 for null. */
    public static int getId(final BlockState state) {
        return state == null ? -1 : Registry.id(state.toString());
    }

    /** the state with that id, or null if no state has it. */
    public static BlockState stateById(final int id) {
        final String s = Registry.state(id);
        return s == null ? null : BlockState.of(s);
    }
}
