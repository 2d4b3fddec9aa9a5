// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.scoreboard;

/** A named score per entry, shown in a display slot. Its methods throw IllegalStateException once unregistered. */
public interface Objective {
    String getName();
    String getDisplayName();
    void setDisplayName(String displayName);
    String getCriteria();
    DisplaySlot getDisplaySlot();
    void setDisplaySlot(DisplaySlot slot);
    Score getScore(String entry);
    Scoreboard getScoreboard();
    void unregister();
}
