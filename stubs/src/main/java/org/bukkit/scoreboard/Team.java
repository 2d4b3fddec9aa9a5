// Stand-in for the server's API (Bukkit/Paper): not the real API, only the members the plug-in calls; see README "The stand-in host".
package org.bukkit.scoreboard;

import java.util.Set;

/** A team: entries (player names) sharing a prefix and suffix. Its methods throw IllegalStateException once unregistered. */
public interface Team {
    String getName();
    String getDisplayName();
    void setDisplayName(String displayName);
    String getPrefix();
    void setPrefix(String prefix);
    String getSuffix();
    void setSuffix(String suffix);
    Set<String> getEntries();
    int getSize();
    boolean hasEntry(String entry);
    void addEntry(String entry);
    boolean removeEntry(String entry);
    Scoreboard getScoreboard();
    void unregister();
}
