// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.scoreboard;

import java.util.Set;

/** Teams and objectives. */
public interface Scoreboard {
    Team getTeam(String name);
    /** IllegalArgumentException when a team of that name exists. */
    Team registerNewTeam(String name) throws IllegalArgumentException;
    Set<Team> getTeams();
    Team getEntryTeam(String entry);
    Objective getObjective(String name);
    Objective getObjective(DisplaySlot slot);
    /** IllegalArgumentException when an objective of that name exists. */
    @Deprecated Objective registerNewObjective(String name, String criteria, String displayName) throws IllegalArgumentException;
    Set<Objective> getObjectives();
    void clearSlot(DisplaySlot slot);
    Set<String> getEntries();
    void resetScores(String entry);
}
