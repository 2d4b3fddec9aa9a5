// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import java.util.Collections;
import java.util.List;

import org.bukkit.block.Block;

/** A piston pushes out, moving the listed blocks. */
public class BlockPistonExtendEvent extends BlockPistonEvent {
    private final List<Block> blocks;

    public BlockPistonExtendEvent(Block piston, List<Block> blocks) { super(piston); this.blocks = blocks; }

    public List<Block> getBlocks() { return Collections.unmodifiableList(blocks); }
}
