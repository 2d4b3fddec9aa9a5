// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player has placed a block; cancelled, the replaced state comes back. */
public class BlockPlaceEvent extends CancellableBlockEvent {
    private final BlockState replaced;
    private final Block against;
    private final ItemStack itemInHand;
    private final Player player;
    private final EquipmentSlot hand;
    private boolean canBuild;

    public BlockPlaceEvent(Block placed, BlockState replacedState, Block placedAgainst, ItemStack itemInHand,
                           Player player, boolean canBuild, EquipmentSlot hand) {
        super(placed);
        this.replaced = replacedState; this.against = placedAgainst; this.itemInHand = itemInHand;
        this.player = player; this.canBuild = canBuild; this.hand = hand;
    }

    public Block getBlockPlaced() { return getBlock(); }
    public BlockState getBlockReplacedState() { return replaced; }
    public Block getBlockAgainst() { return against; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }
    public EquipmentSlot getHand() { return hand; }
    public boolean canBuild() { return canBuild; }
    public void setBuild(boolean canBuild) { this.canBuild = canBuild; }
}
