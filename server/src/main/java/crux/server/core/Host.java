/*
 * Declares every call the core makes into the server it runs in, from chunk data and world edits
 * to player display, scheduling and console commands. Two members carry their own logic and need
 * nothing else from an implementation. isAir matches a fixed set of air block names. rtpSearch is
 * a default search for a standing spot that relies only on highestY and block.
 */
package crux.server.core;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** What the core needs from the server it runs in; the Bukkit adapter implements it. */
public interface Host {
    /** True for the air states, and for null. */
    static boolean isAir(String state) {
        // Matching is exact string equality against three namespaced names and the bare "air", so
        // any other spelling counts as not air.
        return state == null || state.equals("minecraft:air") || state.equals("minecraft:cave_air")
                || state.equals("minecraft:void_air") || state.equals("air");
    }

    boolean chunkCache();
    int chunkLayout();
    boolean decorationOrder();
    boolean fillSupported();
    /**
     * The answer comes through a future, so a caller must wait on or chain the result instead of
     * reading it at once.
     */
    CompletableFuture<Boolean> fillExists(String dim, int cx, int cz, int r);
    byte[] fillBytes(String dim, int cx, int cz);
    boolean fillGenSupported();
    void fillLoad(String world, int cx, int cz, boolean generate);
    int viewDistance(CPlayer p);
    Fingerprint fingerprint();
    List<String> extraHidden();
    boolean fingerprintCheap();
    String[] seedInfo(String dim);
    int blockId(String state);
    int blockIdAt(String world, int x, int y, int z);
    boolean claimed(String world, int x, int z);
    int minY(String world);
    void chunkReady(CPlayer p);
    void resendChunk(CPlayer p, int cx, int cz);
    boolean canApiPayload();
    boolean apiPayload(CPlayer p, byte[] data);
    void setTeam(String team, String json);
    void later(int seconds, Runnable task);
    void runSync(Runnable task);
    void log(String m);
    String kind();
    boolean supports(String feature);
    Path dataDir();
    Path root();
    List<CPlayer> players();
    CPlayer player(UUID id);
    CPlayer player(String name);
    UUID offlineId(String name);
    boolean isOp(UUID id);
    void broadcast(String message);
    /** Runs the task every ticks ticks; running the returned handle cancels it. */
    Runnable repeat(int ticks, Runnable task);
    double tps();
    double mspt();
    int maxPlayers();
    void saveAll();
    void shutdown(String reason);
    void motd(String motd);
    void prefix(CPlayer p, String team, String prefix, String suffix);
    void tabHeaderFooter(CPlayer p, String header, String footer);
    void onPerms(CPlayer p, List<String> nodes);
    String block(String world, int x, int y, int z);

    /**
     * Walks the candidate columns in order and hands done the feet position above the first one
     * whose floor passes ground with air at feet and head, or null when none does.
     */
    default void rtpSearch(String world, List<int[]> candidates, Predicate<String> ground, Consumer<int[]> done) {
        // Candidates are tried in list order, so the first column that fits wins even when a later
        // one would also fit.
        for (int[] c : candidates) {
            Integer y = highestY(world, c[0], c[1]);
            // A column for which the host reports no highest block is skipped rather than ending
            // the search.
            if (y == null) continue;
            // Example: highestY gives 64, the block at 64 passes ground, and 65 and 66 are air, so
            // done receives {x, 65, z}.
            if (ground.test(block(world, c[0], y, c[1])) && isAir(block(world, c[0], y + 1, c[1]))
                    && isAir(block(world, c[0], y + 2, c[1]))) {
                done.accept(new int[] {c[0], y + 1, c[1]});
                return;
            }
        }
        // This is reached when the candidate list is empty or no column fits; on every path done
        // is called exactly once.
        done.accept(null);
    }

    /**
     * This may return null, which rtpSearch treats as a column to skip.
     */
    Integer highestY(String world, int x, int z);
    boolean away(CPlayer p, boolean on);
    boolean vanish(CPlayer p, boolean on);
    boolean setBlock(String world, int x, int y, int z, String state);
    void outline(CPlayer p, String world, int x1, int y1, int z1, int x2, int y2, int z2);
    void ghost(CPlayer p, String world, List<int[]> pos, List<String> states);
    /** Generates or loads one chunk; false means busy, try the same chunk again later. */
    boolean generate(String world, int cx, int cz);
    Set<String> worlds();
    String worldOp(CPlayer who, String op, String name, String arg);
    boolean openStorage(CPlayer viewer, String title, int rows, String data, Consumer<String> onClose);
    String takeHand(CPlayer p);
    boolean giveItems(CPlayer p, String data);
    String describeItems(String data);
    void openPanel(CPlayer viewer, Panel panel);
    void sidebar(String title, List<String> lines);
    List<String> forcedChunks();
    boolean holoShow(String key, String world, double x, double y, double z, List<String> lines);
    void holoClear();
    int cullMobs(int perChunk);
    int clearItems();
    String placeholders(CPlayer p, String text);
    void gamerule(String rule, String value);
    void console(String command);
    boolean hasPlugin(String name);
    boolean inventory(CPlayer viewer, CPlayer target);
    List<String> pluginList();
    List<String> lag(int top);
}
