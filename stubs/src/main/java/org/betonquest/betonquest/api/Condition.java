// Stand-in for BetonQuest's API: not the real API, only the members the plug-in uses; see README "The stand-in host".
package org.betonquest.betonquest.api;

import java.util.List;

import org.bukkit.entity.Player;

/** A condition type that quests can check: "name arg1 arg2 ..." in a quest's conditions. */
@FunctionalInterface
public interface Condition {
    /** Whether the condition holds for the player, given the words after its name. */
    boolean check(Player player, List<String> args);
}
