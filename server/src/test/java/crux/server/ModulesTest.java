/*
 * Drives each Crux module end to end through StandIn. Every test starts a child server in its own
 * temporary folder and feeds it console lines that join players, type commands or fire events. It
 * then reads the printed answers in order with Out.next, expect and without. Each expect must come
 * after the one before it, because Out keeps a cursor past the last echo it matched. Where an
 * effect shows only in saved state, json parses the module's file from the data folder. That works
 * only after run has returned and the server has stopped.
 */
package crux.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import crux.server.lib.gson.JsonObject;
import crux.server.lib.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each module reached through its command or hook on the stand-in host. */
class ModulesTest {
    @TempDir Path dir;

    /**
     * Lists Alex's offline player id with the admin group, so Alex passes the admin checks while
     * Steve, who is not listed, is refused.
     */
    static final String ADMIN_ALEX = "{\"players\": {\"" + StandIn.id("Alex") + "\": [\"admin\"]}}";

    private JsonObject json(StandIn s, String file) throws Exception {
        // Goes through StandIn.read, so it throws if the module never wrote the file.
        return JsonParser.parseString(s.read(file)).getAsJsonObject();
    }

    /**
     * The death at 10 64 10 stores the spot that /back returns to, printed at the block's .50
     * centre. /rtp runs twice with two ticks between, so the second call meets the cooldown.
     */
    @Test
    void backAndRtpTeleport() throws Exception {
        StandIn.Out out = new StandIn(dir).run("join Steve", "move Steve world 10 64 10", "death Steve fell", "Steve /back",
                "Steve /rtp", "tick 2", "Steve /rtp");
        out.next("join Steve", "move Steve world 10 64 10");
        out.expect("death Steve fell", "[respawn] Steve at world 0.50 64 0.50");
        out.expect("Steve /back", "[teleport] Steve to world 10.50 64 10.50", "[to Steve] Teleported back.");
        // The answer is gathered over the command and the two ticks together, since the landing
        // may be printed on a later tick than the command.
        List<String> rtp = StandIn.Out.has(out.next("Steve /rtp", "tick 2"), "[to Steve] Teleported to ");
        String tp = rtp.stream().filter(l -> l.startsWith("[teleport] Steve to world ")).findFirst().orElseThrow(() -> new AssertionError(rtp));
        // Only the .50 fraction and y 64 are fixed, because x and z are random and may be
        // negative.
        assertTrue(tp.matches("\\[teleport] Steve to world -?\\d+\\.50 64 -?\\d+\\.50"), tp); // on the grass at y 63
        out.expect("Steve /rtp", "[to Steve] You can use /rtp again in ");
    }

    /** With the Folia marker jar on the class path, /rtp searches through the region scheduler and lands by teleportAsync. */
    @Test
    void rtpLandsOnFolia() throws Exception {
        StandIn s = new StandIn(dir);
        // Goes ahead of the test class path in cp(), so the child server finds the marker classes
        // and names Folia in its start line.
        s.classPath.add(Path.of("../stubs/folia/target/crux-stubs-folia-1.0.jar").toAbsolutePath());
        StandIn.Out out = s.run("join Steve", "Steve /rtp", "tick 2");
        assertTrue(out.printed("[Server] Done: stand-in for Minecraft 1.21.4-R0.1-SNAPSHOT (Folia)"), out.toString());
        StandIn.Out.has(out.next("Steve /rtp", "tick 2"), "[teleport] Steve to world ", "[to Steve] Teleported to ");
    }

    /**
     * Steve is not in perms.json, so /fly is refused. The 5 damage takes Steve from 20.0 to 15.0,
     * and Alex's /heal brings him back to 20.0. /god toggles: the first hit on Alex is cancelled,
     * and after the second /god the same hit leaves Alex at 15.0.
     */
    @Test
    void adminCommandsNeedCruxAdmin() throws Exception {
        StandIn.Out out = new StandIn(dir).write("perms.json", ADMIN_ALEX).run("join Steve", "join Alex", "Steve /fly",
                "Alex /fly", "damage Alex Steve 5", "Alex /heal Steve", "Alex /feed", "Alex /god", "damage Steve Alex 5", "Alex /god",
                "damage Steve Alex 5");
        out.next("join Steve", "join Alex");
        out.expect("Steve /fly", "[to Steve] You don't have permission to do that.");
        out.expect("Alex /fly", "[flight Alex] allowed", "[flight Alex] flying", "[to Alex] Flight on.");
        out.expect("damage Alex Steve 5", "[health Steve] 15.0");
        out.expect("Alex /heal Steve", "[health Steve] 20.0", "[to Steve] Healed.", "[to Alex] Healed for Steve.");
        out.expect("Alex /feed", "[to Alex] Fed.");
        out.expect("Alex /god", "[to Alex] God mode on.");
        out.expect("damage Steve Alex 5", "[damage] Steve hit Alex: cancelled");
        out.expect("Alex /god", "[to Alex] God mode off.");
        out.expect("damage Steve Alex 5", "[health Alex] 15.0");
    }

    /**
     * Alex's vanish must reach Bob, who joins later, and Steve again after a rejoin. Steve's
     * nickname must be restored on rejoin and is stored in nicks.json under his offline id.
     */
    @Test
    void vanishAndNickLastForLaterJoins() throws Exception {
        StandIn s = new StandIn(dir);
        StandIn.Out out = s.run("join Steve", "join Alex", "Alex /vanish", "join Bob", "Steve /nick Stevie", "chat Steve hello",
                "quit Steve", "join Steve", "Alex /vanish");
        out.next("join Steve", "join Alex");
        out.expect("Alex /vanish", "[hide] Alex hidden from Steve", "[to Alex] You are now hidden.");
        out.expect("join Bob", "[hide] Alex hidden from Bob");
        out.expect("Steve /nick Stevie", "[name Steve] display name \"Stevie\"");
        out.expect("chat Steve hello", "[chat] Stevie");
        // Quitting and joining again shows that the state outlives the session rather than living
        // only on the online player.
        out.next("quit Steve");
        out.expect("join Steve", "[name Steve] display name \"Stevie\"", "[hide] Alex hidden from Steve");
        out.expect("Alex /vanish", "[show] Alex shown to Steve", "[show] Alex shown to Bob", "[to Alex] You are visible again.");
        assertEquals("Stevie", json(s, "nicks.json").get(StandIn.id("Steve")).getAsString());
    }

    @Test
    void motdUiAndLagFollowTheConfig() throws Exception {
        // With Steve alone, {online} fills in as 1, and "Hi 1/20" shows that {max} is 20 here. The
        // sidebar and lag lines are matched only up to fixed prefixes, since what follows can
        // vary.
        StandIn.Out out = new StandIn(dir).write("config.json", "{\"motd\": {\"text\": \"Hi {online}/{max}\"}, \"ui\": {\"header\": \"H {online}\","
                + " \"footer\": \"F\", \"sidebar\": {\"title\": \"Side\", \"lines\": [\"P {online}\"]}}, \"lag\": {\"tps\": 21}}").run("join Steve", "tick 20");
        StandIn.Out.has(out.next("join Steve", "tick 20"), "[motd] Hi 1/20", "[sidebar] \"Side\"", "[sidebar] \"P 1",
                "[tab Steve] header \"H 1\" footer \"F\"", "[Crux] lag: TPS 20.0, removed ");
    }

    /** Only what is saved is checked: items cannot be read back while CruxBukkit's item prefix is hidden ("" + base64, then substring(2)). */
    @Test
    void backpackSavesItsItemsOnClose() throws Exception {
        StandIn s = new StandIn(dir);
        StandIn.Out out = s.run("join Steve", "give Steve minecraft:diamond 3", "Steve /backpack", "click Steve 54", "click Steve 0",
                "close Steve");
        out.next("join Steve", "give Steve minecraft:diamond 3");
        // A new backpack opens with 27 slots and nothing stored.
        out.expect("Steve /backpack", "[open Steve] \"Backpack\" (27 slots): (empty)");
        // Slot 54 lies past the 27 backpack slots, in Steve's own inventory, and lifts the three
        // diamonds onto the cursor. Slot 0 then drops them into the backpack's first slot.
        out.expect("click Steve 54", "[click] Steve slot 54 of \"Backpack\" (left): cursor minecraft:diamond x3");
        out.expect("click Steve 0", "[click] Steve slot 0 of \"Backpack\" (left): cursor air");
        out.expect("close Steve", "[close] Steve closed \"Backpack\"");
        String data = json(s, "backpacks/" + StandIn.id("Steve") + ".json").get("data").getAsString();
        // The saved items are keyed by slot, so after the close the only key must be "0".
        assertEquals(List.of("0"), List.copyOf(JsonParser.parseString(data).getAsJsonObject().getAsJsonObject("items").keySet()));
    }

    /** Claimed items are checked in mail.json, not in the inventory, for the same reason as the backpack's. */
    @Test
    void mailReachesOfflineAndOnlinePlayers() throws Exception {
        StandIn s = new StandIn(dir);
        StandIn.Out out = s.run("join Alex", "quit Alex", "join Steve", "join Bob", "give Steve minecraft:apple 2",
                "Steve /mail send Alex for you", "inv Steve", "give Steve minecraft:bread 1", "Steve /mail send Bob hi", "join Alex",
                "Alex /mail read", "Alex /mail claim", "Alex /mail claim");
        // Alex joins and quits first, so Alex is a known offline player when the mail is sent.
        out.next("join Alex", "quit Alex", "join Steve", "join Bob", "give Steve minecraft:apple 2");
        out.expect("Steve /mail send Alex for you", "[to Steve] Mail sent to Alex");
        // The held slot is empty after sending, so the two apples left with the mail.
        out.expect("inv Steve", "[inv Steve] held slot 0: (empty)");
        out.next("give Steve minecraft:bread 1");
        out.expect("Steve /mail send Bob hi", "[to Steve] Mail sent to Bob", "[to Bob] You have new mail from Steve.");
        // Offline Alex hears of the mail only at the next join, while online Bob was told at once.
        out.expect("join Alex", "[to Alex] You have 1 unread mail.");
        out.expect("Alex /mail read", "[to Alex] 1. Steve: for you");
        out.expect("Alex /mail claim", "[to Alex] Claimed the items of 1 mail.");
        // A second claim finds the items already taken.
        out.expect("Alex /mail claim", "[to Alex] You have no items to claim.");
        JsonObject mail = json(s, "mail.json");
        JsonObject alex = mail.getAsJsonArray(StandIn.id("Alex")).get(0).getAsJsonObject();
        // Alex's claimed mail is marked read and its items removed, while Bob's unclaimed mail,
        // sent with the bread, keeps its items.
        assertTrue(alex.get("read").getAsBoolean() && !alex.has("items"), alex.toString());
        assertTrue(mail.getAsJsonArray(StandIn.id("Bob")).get(0).getAsJsonObject().has("items"), mail.toString());
    }

    /**
     * Daily commands run from the console with {player} replaced, and a second /daily in the same
     * run must broadcast nothing. The menu's one row gives 9 slots, and clicking slot 2 runs that
     * item's command.
     */
    @Test
    void dailyAndMenuRunConsoleCommands() throws Exception {
        StandIn s = new StandIn(dir).write("config.json", "{\"daily\": {\"commands\": [\"say reward {player}\"]}, \"menu\": {\"menus\":"
                + " {\"main\": {\"rows\": 1, \"title\": \"Go\", \"items\": [{\"slot\": 2, \"item\": \"minecraft:compass\", \"command\": \"say menu {player}\"}]}}}}");
        StandIn.Out out = s.run("join Steve", "Steve /daily", "Steve /daily", "Steve /menu", "click Steve 2");
        out.next("join Steve");
        out.expect("Steve /daily", "[broadcast] [Server] reward Steve", "[to Steve] You claimed your daily reward.");
        out.without("Steve /daily", "[broadcast]");
        out.expect("Steve /menu", "[open Steve] \"Go\" (9 slots): 2=minecraft:compass");
        out.expect("click Steve 2", "[broadcast] [Server] menu Steve");
        assertTrue(json(s, "daily.json").has(StandIn.id("Steve")));
    }

    /**
     * Clicking slot 0 picks the [VIP] prefix. It is applied through the scoreboard team crux_t,
     * shows in chat, and is stored as "vip" under Steve's id.
     */
    @Test
    void titlesPanelChoosesTheChatPrefix() throws Exception {
        StandIn s = new StandIn(dir);
        StandIn.Out out = s.run("join Steve", "Steve /titles", "click Steve 0", "chat Steve hi");
        out.next("join Steve");
        out.expect("Steve /titles", "[open Steve] \"Titles\" (9 slots): 0=minecraft:name_tag x1 \"[VIP] \"");
        out.expect("click Steve 0", "[team crux_t] prefix \"[VIP] \"", "[team crux_t] + Steve");
        out.expect("chat Steve hi", "[chat] [VIP] Steve");
        assertEquals("vip", json(s, "titles.json").get(StandIn.id("Steve")).getAsString());
    }

    /**
     * The seeded 7200 seconds show as 2 hours and 10800 as 3 hours, so Alex ranks first and Steve
     * second of two.
     */
    @Test
    void rankCountsPlayTimeAndStatsCountBlocks() throws Exception {
        String steve = StandIn.id("Steve");
        StandIn s = new StandIn(dir).write("ranking.json", "{\"" + steve + "\": {\"name\": \"Steve\", \"seconds\": 7200}, \""
                + StandIn.id("Alex") + "\": {\"name\": \"Alex\", \"seconds\": 10800}}");
        StandIn.Out out = s.run("join Steve", "Steve /rank", "Steve /top", "break Steve 0 63 0", "place Steve 0 63 0 minecraft:stone",
                "Steve /stats", "tick 20", StandIn.pause(1100), "tick 20"); // a module tick, then another over a second later
        out.next("join Steve");
        out.expect("Steve /rank", "[to Steve] You have played 2 hours; place 2 of 2.");
        out.expect("Steve /top", "[to Steve] 1. Alex - 3 h", "[to Steve] 2. Steve - 2 h");
        out.next("break Steve 0 63 0", "place Steve 0 63 0 minecraft:stone");
        out.expect("Steve /stats", "[to Steve] Stats of Steve: broken 1, placed 1, deaths 0");
        assertTrue(json(s, "ranking.json").getAsJsonObject(steve).get("seconds").getAsLong() > 7200);
        // rpg.json holds the counts behind /stats: one block broken at 0 63 0.
        assertEquals(1, json(s, "rpg.json").getAsJsonObject(steve).get("broken").getAsInt());
    }

    /**
     * After 100 ticks, pregen-progress.json must report total and done both at 25, so the whole
     * square for radius 32 finished within those ticks.
     */
    @Test
    void pregenGeneratesTheSquare() throws Exception {
        StandIn s = new StandIn(dir).write("config.json", "{\"pregen\": {\"radius\": 32, \"world\": \"world\"}}");
        s.run("tick 100");
        JsonObject p = json(s, "pregen-progress.json");
        assertEquals(25, p.get("total").getAsInt());
        assertEquals(25, p.get("done").getAsInt());
    }
}
