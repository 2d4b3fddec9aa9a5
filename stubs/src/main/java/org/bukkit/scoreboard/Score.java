// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.scoreboard;

/** One entry's score on an objective. */
public interface Score {
    String getEntry();
    Objective getObjective();
    int getScore();
    void setScore(int score);
    boolean isScoreSet();
}
