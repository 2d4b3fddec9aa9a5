// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

/** How an advancement shows: its title and description, and whether it is announced in chat. */
public interface AdvancementDisplay {
    Component title();
    Component description();
    boolean doesShowToast();
    boolean doesAnnounceToChat();
    boolean isHidden();
}
