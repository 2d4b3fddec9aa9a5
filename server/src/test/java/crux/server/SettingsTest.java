/*
 * Checks crux.properties settings through what players meet. protect and pvp are tested against
 * block, explosion and damage events, and maintenance against logins before and after a reload.
 * Each test writes the file before StandIn starts the server.
 */
package crux.server;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The crux.properties settings as players meet them. */
class SettingsTest {
    @TempDir Path dir;

    /**
     * protect=world covers only "world". There, Steve's break, place and right-click are cancelled
     * and the explosion destroys 0 of 18 blocks, while in world_nether all of them go through.
     * Alex, an admin in perms.json, can still break blocks in "world". pvp=false cancels Alex's
     * hit on Steve.
     */
    @Test
    void protectLocksTheWorldAndPvpOffCancelsHits() throws Exception {
        StandIn s = new StandIn(dir).write("crux.properties", "protect=world\npvp=false\n")
                .write("perms.json", "{\"players\": {\"" + StandIn.id("Alex") + "\": [\"admin\"]}}");
        StandIn.Out out = s.run("join Steve", "join Alex", "break Steve 0 63 0", "place Steve 0 64 0 minecraft:stone",
                "interact Steve 0 63 0", "break Alex 1 63 1", "explode world 5 63 5", "move Steve world_nether 0 64 0",
                "break Steve 0 63 0", "place Steve 0 64 0 minecraft:stone", "explode world_nether 5 63 5", "damage Alex Steve");
        out.expect("break Steve 0 63 0", "[break] Steve could not break minecraft:grass_block[snowy=false] at world 0 63 0 (cancelled)");
        out.expect("place Steve 0 64 0 minecraft:stone", "[place] Steve could not place minecraft:stone at world 0 64 0 (cancelled)");
        out.expect("interact Steve 0 63 0", "[interact] Steve right-clicked minecraft:grass_block[snowy=false] at world 0 63 0: cancelled");
        out.expect("break Alex 1 63 1", "[break] Alex broke ");
        out.expect("explode world 5 63 5", "[explode] world 5 63 5: 0 of 18 blocks destroyed");
        out.next("move Steve world_nether 0 64 0");
        out.expect("break Steve 0 63 0", "[break] Steve broke minecraft:netherrack at world_nether 0 63 0");
        out.expect("place Steve 0 64 0 minecraft:stone", "[place] Steve placed minecraft:stone at world_nether 0 64 0");
        out.expect("explode world_nether 5 63 5", "[explode] world_nether 5 63 5: 18 of 18 blocks destroyed");
        out.expect("damage Alex Steve", "[damage] Alex hit Steve: cancelled");
    }

    @Test
    void maintenanceRefusesLoginsUntilReloadedOff() throws Exception {
        StandIn s = new StandIn(dir).write("crux.properties", "maintenance=Closed for maintenance\n");
        // The Step rewrites the file only after the earlier lines have run, so Bob is kicked
        // first, and the change counts only after "crux reload". Alex, made operator from the
        // console, gets in despite maintenance.
        StandIn.Out out = s.run("join Bob", "console op Alex", "join Alex",
                (StandIn.Step) () -> s.write("crux.properties", "maintenance=\n"), "console crux reload", "join Bob");
        out.expect("join Bob", "[kick Bob] Closed for maintenance");
        out.next("console op Alex");
        out.expect("join Alex", "[join] Alex ");
        out.expect("console crux reload", "[console] Crux reloaded.");
        out.expect("join Bob", "[join] Bob ");
    }
}
