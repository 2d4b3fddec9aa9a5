package crux.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import crux.server.core.ChunkCache;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.net.Net;

/** What clients and proxies send the plug-in, and what it sends them. */
class ClientTest {
    /**
     * JUnit gives each test a fresh directory, so files written by one test never reach another.
     */
    @TempDir Path dir;

    @Test
    void brandWelcomesOnceAndProxyMessagesRun() throws Exception {
        // The welcome text comes from crux.properties.
        StandIn s = new StandIn(dir).write("crux.properties", "welcome=Welcome, crux client user!\n");
        StandIn.Out out = s.run("join Steve", "join Alex", "brand Alex vanilla", "brand Steve crux", "brand Steve crux",
                "proxy say hello", "proxy cmd say from the proxy");
        out.next("join Steve", "join Alex");
        // A vanilla brand earns no private message.
        out.without("brand Alex vanilla", "[to ");
        List<String> a = out.expect("brand Steve crux", "[to Steve] ");
        assertTrue(a.get(0).endsWith("Welcome, crux client user!"), a.toString());
        // A second crux brand from the same player sends nothing, so the welcome goes out once per
        // player.
        out.without("brand Steve crux", "[to ");
        out.expect("proxy say hello", "[broadcast] hello");
        // A proxy command runs as the server, so say prefixes the message with [Server].
        out.expect("proxy cmd say from the proxy", "[broadcast] [Server] from the proxy");
    }

    @Test
    void afkEndsOnMoveOrChatAndHelloGoesToRemotePlayersOnly() throws Exception {
        StandIn s = new StandIn(dir);
        // Alex is the attacker. Steve's AFK state is toggled by /afk, then by moving, then by
        // chat.
        StandIn.Out out = s.run("join Steve", "join Alex 127.0.0.1", "Steve /afk", "damage Alex Steve", "move Steve world 3 64 3",
                "damage Alex Steve", "Steve /afk", "tick 20", "chat Steve back again", "tick 2");
        // The hello message must carry the id stored in chunk-cache-id.txt.
        String id = s.read("chunk-cache-id.txt").trim();
        out.expect("join Steve", "[api to Steve] {\"t\":\"hello\",\"id\":\"" + id + "\"}");
        out.without("join Alex 127.0.0.1", "[api to Alex]");
        out.expect("Steve /afk", "[broadcast] Steve is now away.");
        // Damage to an AFK player is cancelled. After the move ends AFK, the same hit goes
        // through.
        out.expect("damage Alex Steve", "[damage] Alex hit Steve: cancelled");
        out.expect("move Steve world 3 64 3", "[broadcast] Steve is no longer away.");
        out.expect("damage Alex Steve", "[damage] Alex hit Steve for ");
        out.expect("Steve /afk", "[broadcast] Steve is now away.");
        // Twenty ticks alone do not end AFK. The chat line followed by two ticks does, so those
        // two steps are checked together.
        out.without("tick 20", "[broadcast] Steve is no longer away.");
        StandIn.Out.has(out.next("chat Steve back again", "tick 2"), "[broadcast] Steve is no longer away.");
    }

    @Test
    void apiFamilyReadsAndPlacesBlocksAndOutlines() throws Exception {
        // Only Alex is in the admin group, so Steve's placement is refused while Alex's is applied
        // and logged.
        StandIn s = new StandIn(dir).write("perms.json", "{\"players\": {\"" + StandIn.id("Alex") + "\": [\"admin\"]}}");
        StandIn.Out out = s.run("join Steve", "join Alex", "api Steve api 1 outline 5 70 5 0 64 0", "tick 10", "api Steve api 1 block 0 63 0",
                "api Steve api 1 place 1 64 1 minecraft:stone", "api Alex api 1 place 1 64 1 minecraft:stone");
        out.next("join Steve", "join Alex", "api Steve api 1 outline 5 70 5 0 64 0");
        // The outline request appears as END_ROD particles to Steve after ten ticks.
        out.expect("tick 10", "[particles to Steve] END_ROD x");
        out.expect("api Steve api 1 block 0 63 0", "[api to Steve] {\"t\":\"block\",\"s\":\"minecraft:grass_block[snowy=false]\"}");
        List<String> a = out.expect("api Steve api 1 place 1 64 1 minecraft:stone", "[to Steve] You may not place blocks (crux.build).");
        // The refused placement must not reach the world.
        assertTrue(a.stream().noneMatch(l -> l.startsWith("[blocks]")), a.toString());
        out.expect("api Alex api 1 place 1 64 1 minecraft:stone", "[blocks] world 1 64 1 = minecraft:stone");
        // builds.log must end with the player, world, position and block of the accepted
        // placement.
        assertTrue(s.read("builds.log").trim().endsWith(" Alex world 1 64 1 minecraft:stone"), s.read("builds.log"));
    }

    /** A client that reports the hash of a chunk it holds gets a crux:api message instead of that chunk. */
    @Test
    void chunkTheClientHoldsIsReplacedByItsHash() throws Exception {
        // Builds a chunk body with bedrock at -64, stone up to 59, dirt to 62, grass at 63 and air
        // above, spanning 384 blocks from -64. The body is hashed with ChunkCache.chunkHash.
        byte[] body = Net.chunkBody("world", 0, 0, -64, 384, (x, y, z) -> y == -64 ? "minecraft:bedrock"
                : y <= 59 ? "minecraft:stone" : y <= 62 ? "minecraft:dirt" : y == 63 ? "minecraft:grass_block[snowy=false]" : "minecraft:air");
        String hash = Long.toHexString(ChunkCache.chunkHash(body, 0, body.length, 1));
        // Steve declares holding chunk 0,0 with that hash; chunk 1,0 is not declared.
        StandIn.Out out = new StandIn(dir).run("join Steve", "api Steve cc 1 have minecraft:overworld 0,0," + hash,
                "chunk Steve 1 0", "chunk Steve 0 0");
        out.next("join Steve", "api Steve cc 1 have minecraft:overworld 0,0," + hash);
        out.expect("chunk Steve 1 0", "[chunk to Steve] 1,0 (" + body.length + " bytes");
        // For 0,0 no chunk is sent, and a cc message carrying the same hex hash goes instead.
        StandIn.Out.has(out.without("chunk Steve 0 0", "[chunk to Steve]"), "[api to Steve] {\"t\":\"cc\",\"x\":0,\"z\":0,\"h\":\"" + hash + "\"}");
    }
}
