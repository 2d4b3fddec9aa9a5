// Stand-in for the host (the Minecraft server): not the real server, see README "stubs/".
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.net.Registry;

/**
 * A block state of the stand-in: one shared instance per canonical state string, numbered by
 * {@link Registry}. toString is the canonical state, e.g. "minecraft:oak_log[axis=y]".
 */
public final class BlockState {

    private static final Map<String, BlockState> ALL = new ConcurrentHashMap<>();

    private final String state;
    private final int id;

    private BlockState(final String state, final int id) {
        this.state = state;
        this.id = id;
    }

    /** the state for a state string ("stone", "minecraft:oak_log[axis=x]"); IllegalArgumentException if malformed. */
    public static BlockState of(final String state) {
        final String canon = Registry.canonical(state);
        if (canon == null) throw new IllegalArgumentException("malformed block state: " + state);
        final BlockState had = ALL.get(canon);
        if (had != null) return had;
        return ALL.computeIfAbsent(canon, c -> new BlockState(c, Registry.id(c)));
    }

    /** the stand-in's id of this state (same as Block.getId). */
    public int id() { return id; }

    public boolean isAir() { return Registry.isAir(id); }

    @Override
    public String toString() { return state; }

    @Override
    public boolean equals(final Object o) {
        return o instanceof BlockState && ((BlockState) o).state.equals(state);
    }

    @Override
    public int hashCode() { return state.hashCode(); }
}
