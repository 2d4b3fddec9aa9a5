// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player is leaving; the quit message goes to everyone (null: none). */
public class PlayerQuitEvent extends PlayerEvent {
    private String quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) { super(who); this.quitMessage = quitMessage; }

    public String getQuitMessage() { return quitMessage; }
}
