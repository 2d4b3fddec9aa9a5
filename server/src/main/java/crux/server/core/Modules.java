/*
 * Holds the fixed table of built-in modules and derives from it a flat command list and the
 * default settings tree. Each Entry ties an id to its command names, the plugin names listed for
 * it, an optional feature tag, a default-settings supplier and a factory that takes a Path. ALL is
 * built once at class load, and its order is the order commands() and defaults(...) walk.
 */
package crux.server.core;

import crux.server.lib.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

public final class Modules {
    private Modules() {}

    /**
     * overlaps lists plugin names that cover the same ground; feature may be null; make receives a
     * Path that half the entries ignore.
     */
    public record Entry(String id, List<String> commands, List<String> overlaps,
                        String feature, Supplier<JsonObject> defaults,
                        Function<Path, Module> make) {}

    /**
     * Twenty entries in an immutable list with distinct ids. defaults(...) relies on the ids being
     * distinct, because each id becomes a key. Entries with an empty commands list add nothing to
     * commands().
     */
    public static final List<Entry> ALL = List.of(
      new Entry("afk", List.of("afk"),
        List.of("Essentials", "CMI", "AntiAFKPlus", "AFKPlus"), null, Afk::defaults, d -> new Afk()),
      new Entry("back", List.of("back"),
        List.of("Essentials", "CMI", "EssentialCommands", "FTBEssentials"), null, Back::defaults, d -> new Back()),
      new Entry("rtp", List.of("rtp"),
        List.of("BetterRTP", "Essentials", "CMI", "EssentialCommands"), "rtp", Rtp::defaults, d -> new Rtp()),
      new Entry("admin", List.of("fly", "heal", "feed", "god"),
        List.of("Essentials", "CMI", "FTBEssentials"), null, Admin::defaults, d -> new Admin()),
      new Entry("vanish", List.of("vanish"),
        List.of("Essentials", "CMI", "SuperVanish", "PremiumVanish"), null, Vanish::defaults, d -> new Vanish()),
      new Entry("nick", List.of("nick"), List.of("Essentials", "CMI", "EssentialCommands"), null,
        Nick::defaults, Nick::new),
      new Entry("motd", List.of(), List.of("ServerListPlus", "MiniMOTD", "AdvancedServerList"), null,
        Motd::defaults, d -> new Motd()),
      new Entry("backpack", List.of("backpack", "bk"),
        List.of("AxBackpacks", "MinePacks", "Backpack", "BackpackPlus"), "items",
        Backpack::defaults, Backpack::new),
      new Entry("mail", List.of("mail"), List.of("Essentials", "CMI", "MailBox"), null,
        Mail::defaults, Mail::new),
      new Entry("daily", List.of("daily"),
        List.of("DailyRewards", "AdvancedDailyRewards", "NDailyRewards"), null,
        Daily::defaults, Daily::new),
      new Entry("title", List.of("titles"),
        List.of("DeluxeTags", "EternalTags", "AlonsoTags"), null, Titles::defaults, Titles::new),
      new Entry("menu", List.of("menu"),
        List.of("DeluxeMenus", "ChestCommands", "CommandPanels"), "panel", Menu::defaults, d -> new Menu()),
      new Entry("rank", List.of("rank", "top"), List.of(), null, Ranking::defaults, Ranking::new),
      new Entry("rpg", List.of("stats"), List.of(), "items", Rpg::defaults, d -> new Rpg()),
      new Entry("analytics", List.of(), List.of(), null, Analytics::defaults, Analytics::new),
      new Entry("ui", List.of(), List.of(), null, Ui::defaults, d -> new Ui()),
      new Entry("holo", List.of(), List.of("DecentHolograms", "HolographicDisplays", "FancyHolograms"),
        null, Holo::defaults, Holo::new),
      new Entry("lag", List.of(), List.of("ClearLag", "LaggRemover"), null, Lag::defaults, d -> new Lag()),
      new Entry("api", List.of(), List.of(), null, ApiFeatures::defaults, ApiFeatures::new),
      new Entry("pregen", List.of(), List.of("Chunky"), "pregen", Pregen::defaults, Pregen::new));

    /**
     * Concatenates every entry's commands in table order, so admin contributes fly, heal, feed and
     * god in that order. Repeats across entries would not be removed, and each call returns a new
     * mutable list.
     */
    public static List<String> commands() {
        List<String> out = new ArrayList<>();
        for (Entry e : ALL) out.addAll(e.commands());
        return out;
    }

    /**
     * Puts each entry's defaults under its id, so d gets one child per module; for example
     * d.pregen holds radius, world and the rest. The suppliers run again on every call, and Gson's
     * add replaces an existing member instead of merging into it.
     */
    public static void defaults(JsonObject d) {
        for (Entry e : ALL) d.add(e.id(), e.defaults().get());
    }
}
