// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** A block spreads from another (grass, mycelium, fire, vines). */
public class BlockSpreadEvent extends BlockFormEvent {
    private final Block source;

    public BlockSpreadEvent(Block block, Block source, BlockState newState) { super(block, newState); this.source = source; }

    public Block getSource() { return source; }
}
