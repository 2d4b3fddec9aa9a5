// Stand-in host: a plain in-memory server that plays the Minecraft server for the plug-in; not the real server. See README, "The stand-in host".
package standin;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/** The main scoreboard (whose changes are shown) and new private ones. */
final class SScoreboards implements ScoreboardManager {
    private final SScoreboard main = new SScoreboard(true);

    @Override public Scoreboard getMainScoreboard() { return main; }
    @Override public Scoreboard getNewScoreboard() { return new SScoreboard(false); }
}
