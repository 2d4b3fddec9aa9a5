// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** A team; an entry is in at most one team of its scoreboard. */
final class STeam implements Team {
    private final SScoreboard board;
    private final String name;
    private String displayName, prefix = "", suffix = "";
    final Set<String> entries = new LinkedHashSet<>();
    private boolean registered = true;

    STeam(SScoreboard board, String name) { this.board = board; this.name = name; this.displayName = name; }

    private void check() { if (!registered) throw new IllegalStateException("Unregistered scoreboard component"); }
    private void show(String what) { board.show("[team " + name + "] " + what); }

    @Override public String getName() { check(); return name; }
    @Override public String getDisplayName() { check(); return displayName; }

    @Override public void setDisplayName(String displayName) {
        check();
        if (displayName == null) throw new IllegalArgumentException("Display name cannot be null");
        synchronized (board) {
            if (displayName.equals(this.displayName)) return;
            this.displayName = displayName;
            show("display name \"" + Out.flat(displayName) + "\"");
        }
    }

    @Override public String getPrefix() { check(); return prefix; }

    @Override public void setPrefix(String prefix) {
        check();
        if (prefix == null) throw new IllegalArgumentException("Prefix cannot be null");
        synchronized (board) {
            if (prefix.equals(this.prefix)) return;
            this.prefix = prefix;
            show("prefix \"" + Out.flat(prefix) + "\"");
        }
    }

    @Override public String getSuffix() { check(); return suffix; }

    @Override public void setSuffix(String suffix) {
        check();
        if (suffix == null) throw new IllegalArgumentException("Suffix cannot be null");
        synchronized (board) {
            if (suffix.equals(this.suffix)) return;
            this.suffix = suffix;
            show("suffix \"" + Out.flat(suffix) + "\"");
        }
    }

    @Override public Set<String> getEntries() { check(); synchronized (board) { return new LinkedHashSet<>(entries); } }
    @Override public int getSize() { check(); synchronized (board) { return entries.size(); } }
    @Override public boolean hasEntry(String entry) { check(); synchronized (board) { return entries.contains(entry); } }

    @Override public void addEntry(String entry) {
        check();
        Objects.requireNonNull(entry, "Entry cannot be null");
        synchronized (board) {
            if (entries.contains(entry)) return;
            for (STeam t : board.teams.values()) if (t != this && t.entries.remove(entry)) t.show("- " + entry);
            entries.add(entry);
            show("+ " + entry);
        }
    }

    @Override public boolean removeEntry(String entry) {
        check();
        synchronized (board) {
            // A null entry is not checked here and just gives false. CraftBukkit's team rejects a
            // null entry with an IllegalArgumentException.
            if (!entries.remove(entry)) return false;
            show("- " + entry);
            return true;
        }
    }

    @Override public Scoreboard getScoreboard() { return registered ? board : null; }

    @Override public void unregister() {
        check();
        synchronized (board) {
            board.teams.remove(name);
            registered = false;
            show("unregistered");
        }
    }
}
