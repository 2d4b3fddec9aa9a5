/*
 * Starts the plug-in once without the environment switches, so the sandbox and entity sync decide
 * for themselves. Then it checks their log lines and the default crux.properties, config.json and
 * perms.json that the first start writes.
 */
package crux.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crux.server.lib.gson.JsonObject;
import crux.server.lib.gson.JsonParser;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in's start on the stand-in host, with the agent attached. */
class StartTest {
    @TempDir Path dir;

    @Test
    void startWritesSettingsAndWiresTheAgent() throws Exception {
        StandIn s = new StandIn(dir);
        // Makes StandIn remove CRUX_SANDBOX and CRUX_PUSH_SYNC from the child's environment
        // instead of setting them to off.
        s.agent = true;
        StandIn.Out out = s.run("tick 1");
        assertTrue(out.printed("[Crux] Paper sandbox: off (no build for 1.21.4)"), out.toString());
        assertTrue(out.printed("[Crux] Paper entity sync: on 1.21.4 "), out.toString());
        Properties p = new Properties();
        p.load(new StringReader(s.read("crux.properties")));
        for (String k : List.of("chunkCache", "seedTerrain", "perms", "extras", "pvp"))
            assertEquals("true", p.getProperty(k), k);
        // The empty defaults leave protect, maintenance and welcome off.
        for (String k : List.of("protect", "maintenance", "welcome")) assertEquals("", p.getProperty(k), k);
        JsonObject cfg = JsonParser.parseString(s.read("config.json")).getAsJsonObject();
        for (String m : List.of("afk", "back", "rtp", "admin", "vanish", "nick", "motd", "backpack", "mail", "daily",
                "title", "menu", "rank", "rpg", "analytics", "ui", "holo", "lag", "api", "pregen"))
            assertTrue(cfg.getAsJsonObject(m).get("enabled").getAsBoolean(), m);
        JsonObject groups = JsonParser.parseString(s.read("perms.json")).getAsJsonObject().getAsJsonObject("groups");
        assertEquals("[]", groups.get("default").toString());
        // The admin group grants crux.admin and crux.build, while the default group grants
        // nothing.
        assertEquals("[\"crux.admin\",\"crux.build\"]", groups.get("admin").toString());
    }
}
