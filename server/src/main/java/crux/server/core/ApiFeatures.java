/*
 * Handles the versioned "api" messages a client sends. receive checks that the module is on and
 * the version is 1, then switches on the kind, parsing coordinates with num and block lists with
 * blocks. Outlines, ghost blocks and single-block reads go straight to the host for the player's
 * current world. Placement also needs host support and the crux.build permission, and the blocks
 * the host reports as set are logged by append through c.io.
 */
package crux.server.core;

import crux.server.CruxServerCore;
import crux.server.lib.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * The "api" family of client messages: outline a box, show or clear ghost blocks, place blocks
 * (logged to builds.log) and read one block.
 */
final class ApiFeatures implements Module {
    private final Path log;
    private boolean on;

    ApiFeatures(Path dataDir) { this.log = dataDir.resolve("builds.log"); }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        return d;
    }

    @Override public String id() { return "api"; }
    @Override public void load(JsonObject s, boolean enabled) { on = enabled; }
    @Override public boolean on() { return on; }
    @Override public void tick(Crux c) {}
    @Override public void stop(Crux c) {}

    /** parts: "api", the version "1", the kind, then its fields; a message with bad numbers is ignored. */
    void receive(Crux c, CPlayer p, String[] parts) {
        // A message that is too short, has another version or arrives while the module is off is
        // dropped without a reply.
        if (!on || parts.length < 3 || !parts[1].equals("1")) return;
        // Every kind works in the sender's own world, because the message carries no world.
        String w = p.world();
        try {
            switch (parts[2]) {
                case "outline": {
                    if (parts.length < 9) return;
                    int x1 = num(parts[3]), y1 = num(parts[4]), z1 = num(parts[5]), x2 = num(parts[6]), y2 = num(parts[7]), z2 = num(parts[8]);
                    // Corners are normalised, so 5 0 9 1 3 2 outlines from 1 0 2 to 5 3 9.
                    c.host.outline(p, w, Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                            Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
                    break;
                }
                case "ghost": {
                    List<int[]> pos = new ArrayList<>();
                    List<String> states = new ArrayList<>();
                    if (!blocks(parts, pos, states)) return;
                    // A message with no groups, exactly "api 1 ghost", passes nulls to the host
                    // rather than empty lists.
                    if (pos.isEmpty()) c.host.ghost(p, w, null, null);
                    else c.host.ghost(p, w, pos, states);
                    break;
                }
                case "place": {
                    List<int[]> pos = new ArrayList<>();
                    List<String> states = new ArrayList<>();
                    if (!blocks(parts, pos, states)) return;
                    // These checks come after parsing, so a malformed placement is dropped without
                    // any message to the player.
                    if (!c.host.supports("build")) { p.send("Placing blocks is not supported on this server."); return; }
                    if (!p.has("crux.build")) { p.send("You may not place blocks (crux.build)."); return; }
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < pos.size(); i++) {
                        int[] q = pos.get(i);
                        // Only blocks the host reports as set are logged. Each log line holds the
                        // time, player, world, x y z and state, separated by spaces.
                        if (c.host.setBlock(w, q[0], q[1], q[2], states.get(i)))
                            b.append(Instant.now()).append(' ').append(p.name()).append(' ').append(w).append(' ')
                             .append(q[0]).append(' ').append(q[1]).append(' ').append(q[2]).append(' ')
                             .append(states.get(i)).append('\n');
                    }
                    // One append per message keeps a batch's lines together in the log.
                    if (b.length() > 0) append(c, b.toString());
                    break;
                }
                case "block": {
                    if (parts.length < 6) return;
                    // The reply is a small JSON object with the state string quoted, or JSON null
                    // when the host has no state for the block.
                    String s = c.host.block(w, num(parts[3]), num(parts[4]), num(parts[5]));
                    c.host.apiPayload(p, ("{\"t\":\"block\",\"s\":" + (s == null ? "null" : CruxServerCore.quote(s)) + "}")
                            .getBytes(StandardCharsets.UTF_8));
                    break;
                }
                default:
            }
        } catch (NumberFormatException bad) {
            // a malformed message is dropped
        }
    }

    private static int num(String s) { return Integer.parseInt(s); }

    /** Reads X Y Z STATE groups from parts[3]; false when the groups are incomplete. */
    private static boolean blocks(String[] parts, List<int[]> pos, List<String> states) {
        // Each group is four parts after the three header parts: 11 parts give two groups, while 9
        // parts fail.
        if ((parts.length - 3) % 4 != 0) return false;
        for (int i = 3; i + 3 < parts.length; i += 4) {
            // A bad number throws NumberFormatException out to receive, which drops the whole
            // message even if earlier groups parsed.
            pos.add(new int[] {num(parts[i]), num(parts[i + 1]), num(parts[i + 2])});
            states.add(parts[i + 3]);
        }
        return true;
    }

    private void append(Crux c, String lines) {
        c.io(() -> {
            try {
                // The data directory is created on demand before the log is written.
                if (log.getParent() != null) Files.createDirectories(log.getParent());
                // CREATE with APPEND starts the file when it is missing and otherwise adds to its
                // end.
                Files.write(log, lines.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // A failed write is only logged; the blocks already placed stay placed.
                c.host.log("[Crux] builds.log: " + e);
            }
        });
    }
}
