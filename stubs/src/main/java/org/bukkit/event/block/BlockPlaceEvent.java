// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

/** A player has placed a block; cancelled, the replaced state comes back. */
public class BlockPlaceEvent extends CancellableBlockEvent {
    private final BlockState replaced;
    private final Player player;

    public BlockPlaceEvent(Block placed, BlockState replacedState, Player player) {
        super(placed);
        this.replaced = replacedState; this.player = player;
    }

    public Block getBlockPlaced() { return getBlock(); }
    public BlockState getBlockReplacedState() { return replaced; }
    public Player getPlayer() { return player; }
}
