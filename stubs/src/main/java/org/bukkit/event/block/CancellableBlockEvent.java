// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block event that can be cancelled (shared base of the stand-in's block events). */
abstract class CancellableBlockEvent extends BlockEvent implements Cancellable {
    private boolean cancel;

    CancellableBlockEvent(Block block) { super(block); }

    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
