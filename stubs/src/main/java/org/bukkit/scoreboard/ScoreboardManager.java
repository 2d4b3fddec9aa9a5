// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.scoreboard;

/** The server's scoreboards. */
public interface ScoreboardManager {
    /** The scoreboard every player sees unless given another. */
    Scoreboard getMainScoreboard();
    Scoreboard getNewScoreboard();
}
