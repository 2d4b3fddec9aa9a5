/*
 * Checks /crux end to end on the StandIn host. The listing must name every entry of Crux.SHORT.
 * Admin-only sub-commands refuse players without crux.admin, and teleporting refuses the console.
 * A reload rereads a perms.json rewritten between steps, giving Steve admin.
 */
package crux.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import crux.server.core.Crux;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /crux and its own sub-commands, with crux.admin given through perms.json. */
class CommandsTest {
    @TempDir Path dir;

    @Test
    void cruxCommandListsAndGuardsItsSubCommands() throws Exception {
        // %s is filled with the players object; the admin group grants both crux.admin and
        // crux.build.
        String perms = "{\"groups\": {\"default\": [], \"admin\": [\"crux.admin\", \"crux.build\"]}, \"players\": {%s}}";
        StandIn s = new StandIn(dir).write("perms.json", perms.formatted("\"" + StandIn.id("Alex") + "\": [\"admin\"]"));
        // The Step rewrites perms.json mid-run to give Steve admin as well. This takes effect only
        // after Alex's reload, so Steve's earlier reload is still refused.
        StandIn.Out out = s.run("join Steve", "join Alex", "Steve /crux", "Steve /crux world tp world_nether",
                "console crux world tp world_nether", "Alex /crux world list", "Alex /crux world tp world_nether",
                "Steve /crux reload", (StandIn.Step) () -> s.write("perms.json", perms.formatted("\"" + StandIn.id("Alex")
                        + "\": [\"admin\"], \"" + StandIn.id("Steve") + "\": [\"admin\"]")),
                "Alex /crux reload", "Steve /crux inv Alex");
        out.next("join Steve");
        out.expect("join Alex", "[perm Alex] crux.admin true");
        String list = out.expect("Steve /crux", "[to Steve] Crux commands: ").get(0);
        // Each short name must follow a space or comma and be followed by a comma or the end. A
        // name that merely prefixes another therefore does not count.
        for (String c : Crux.SHORT) assertTrue(list.matches(".*[ ,]" + c + "(,.*|$)"), c + " in " + list);
        out.expect("Steve /crux world tp world_nether", "[to Steve] You need crux.admin.");
        out.expect("console crux world tp world_nether", "[console] Only a player can teleport.");
        List<String> a = out.expect("Alex /crux world list", "[to Alex] ");
        assertTrue(a.get(0).length() > "[to Alex] ".length(), a.toString());
        out.expect("Alex /crux world tp world_nether", "[teleport] Alex to world_nether ");
        out.expect("Steve /crux reload", "[to Steve] You need crux.admin.");
        // The reload must both report success and grant Steve crux.admin, which the later /crux
        // inv relies on.
        out.expect("Alex /crux reload", "[perm Steve] crux.admin true", "[to Alex] Crux reloaded.");
        out.expect("Steve /crux inv Alex", "[open Steve] ");
    }
}
