// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about a player. */
public abstract class PlayerEvent extends Event {
    protected Player player;

    protected PlayerEvent(Player who) { this.player = who; }
    protected PlayerEvent(Player who, boolean async) { super(async); this.player = who; }

    public final Player getPlayer() { return player; }
}
