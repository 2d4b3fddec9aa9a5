// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

/** An objective; while it is the main scoreboard's sidebar, its title and scores are printed. */
final class SObjective implements Objective {
    private final SScoreboard board;
    private final String name, criteria;
    private String displayName;
    private DisplaySlot slot;
    final Map<String, Integer> scores = new LinkedHashMap<>();
    private boolean registered = true;

    SObjective(SScoreboard board, String name, String criteria, String displayName) {
        this.board = board; this.name = name; this.criteria = criteria; this.displayName = displayName;
    }

    void check() { if (!registered) throw new IllegalStateException("Unregistered scoreboard component"); }
    boolean onSidebar() { return slot == DisplaySlot.SIDEBAR; }

    @Override public String getName() { check(); return name; }
    @Override public String getDisplayName() { check(); return displayName; }

    @Override public void setDisplayName(String displayName) {
        check();
        synchronized (board) {
            // A null display name fails here with a NullPointerException, whereas the server's
            // objective rejects null up front with an IllegalArgumentException.
            if (displayName.equals(this.displayName)) return;
            this.displayName = displayName;
            if (onSidebar()) board.show("[sidebar] \"" + Out.flat(displayName) + "\"");
        }
    }

    @Override public String getCriteria() { check(); return criteria; }
    @Override public DisplaySlot getDisplaySlot() { check(); return slot; }

    @Override public void setDisplaySlot(DisplaySlot slot) {
        check();
        synchronized (board) {
            if (this.slot == slot) return;
            if (this.slot != null) board.clearSlot(this.slot);
            this.slot = slot;
            if (slot == null) return;
            SObjective had = board.slots.put(slot, this);
            if (had != null && had != this) had.slot = null;
            if (slot == DisplaySlot.SIDEBAR) board.show("[sidebar] \"" + Out.flat(displayName) + "\"");
        }
    }

    @Override public Score getScore(String entry) {
        check();
        if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
        return new SScore(this, entry);
    }

    void set(String entry, int score) {
        check();
        synchronized (board) {
            Integer had = scores.put(entry, score);
            if (onSidebar() && (had == null || had != score)) board.show("[sidebar] \"" + Out.flat(entry) + "\" = " + score);
        }
    }

    @Override public Scoreboard getScoreboard() { return registered ? board : null; }

    @Override public void unregister() {
        check();
        synchronized (board) {
            if (slot != null) board.clearSlot(slot);
            board.objectives.remove(name);
            registered = false;
        }
    }

    /** One entry's score. */
    static final class SScore implements Score {
        private final SObjective objective;
        private final String entry;

        SScore(SObjective objective, String entry) { this.objective = objective; this.entry = entry; }

        @Override public String getEntry() { return entry; }
        @Override public Objective getObjective() { return objective; }
        @Override public int getScore() { objective.check(); synchronized (objective.board) { return objective.scores.getOrDefault(entry, 0); } }
        @Override public void setScore(int score) { objective.set(entry, score); }
        @Override public boolean isScoreSet() { objective.check(); synchronized (objective.board) { return objective.scores.containsKey(entry); } }
    }
}
