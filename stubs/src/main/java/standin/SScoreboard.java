// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** Teams and objectives; on the main scoreboard every change players would see is printed. */
final class SScoreboard implements Scoreboard {
    final boolean main;
    final Map<String, STeam> teams = new LinkedHashMap<>();
    final Map<String, SObjective> objectives = new LinkedHashMap<>();
    final Map<DisplaySlot, SObjective> slots = new EnumMap<>(DisplaySlot.class);

    SScoreboard(boolean main) { this.main = main; }

    void show(String line) { if (main) Out.line(line); }

    /**
     * A null name gives null here, where Bukkit's Scoreboard throws IllegalArgumentException;
     * getObjective and resetScores below likewise skip that null check.
     */
    @Override public synchronized Team getTeam(String name) { return teams.get(name); }

    @Override public synchronized Team registerNewTeam(String name) {
        if (name == null) throw new IllegalArgumentException("Team name cannot be null");
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        STeam t = new STeam(this, name);
        teams.put(name, t);
        show("[team " + name + "] registered");
        return t;
    }

    @Override public synchronized Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

    @Override public synchronized Team getEntryTeam(String entry) {
        for (STeam t : teams.values()) if (t.entries.contains(entry)) return t;
        return null;
    }

    @Override public synchronized Objective getObjective(String name) { return objectives.get(name); }
    @Override public synchronized Objective getObjective(DisplaySlot slot) { return slots.get(slot); }

    @Override public synchronized Objective registerNewObjective(String name, String criteria, String displayName) {
        if (name == null || criteria == null || displayName == null) throw new IllegalArgumentException("Objective name, criteria and display name cannot be null");
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        SObjective o = new SObjective(this, name, criteria, displayName);
        objectives.put(name, o);
        return o;
    }

    @Override public synchronized Set<Objective> getObjectives() { return new LinkedHashSet<>(objectives.values()); }

    /**
     * A null slot is ignored here, where Bukkit throws IllegalArgumentException.
     */
    @Override public synchronized void clearSlot(DisplaySlot slot) {
        SObjective o = slots.remove(slot);
        if (o != null && slot == DisplaySlot.SIDEBAR) show("[sidebar] cleared");
    }

    @Override public synchronized Set<String> getEntries() {
        Set<String> out = new LinkedHashSet<>();
        for (SObjective o : objectives.values()) out.addAll(o.scores.keySet());
        return out;
    }

    @Override public synchronized void resetScores(String entry) {
        for (SObjective o : objectives.values()) o.scores.remove(entry);
    }
}
