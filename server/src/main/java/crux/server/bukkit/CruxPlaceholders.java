/*
 * Serves the %crux_...% placeholders to PlaceholderAPI, which hands onPlaceholderRequest the text
 * after "crux_". Each placeholder reads one core module through module(), which yields null when
 * the module is missing or off, and each case then falls back to a fixed default: "no", the real
 * name, empty text or 0. register is called once with the core; apply lets other code fill any
 * PlaceholderAPI text for a player.
 */
package crux.server.bukkit;

import crux.server.core.Afk;
import crux.server.core.Crux;
import crux.server.core.Module;
import crux.server.core.Nick;
import crux.server.core.Ranking;
import crux.server.core.Titles;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

/** PlaceholderAPI expansion "crux": %crux_afk%, %crux_nick%, %crux_title%, %crux_rank%, %crux_hours%. */
final class CruxPlaceholders extends PlaceholderExpansion {
    private final Crux crux;

    private CruxPlaceholders(Crux crux) { this.crux = crux; }

    static void register(Crux crux) { new CruxPlaceholders(crux).register(); }

    /** The text with every PlaceholderAPI placeholder replaced for that player. */
    static String apply(Player p, String text) { return PlaceholderAPI.setPlaceholders(p, text); }

    @Override public String getIdentifier() { return "crux"; }

    /** The module with that id while it is on, else null. */
    private <T extends Module> T module(String id, Class<T> type) {
        Module m = crux.module(id);
        // isInstance is false for null, so an unknown id also gives null.
        return type.isInstance(m) && m.on() ? type.cast(m) : null;
    }

    @Override public String onPlaceholderRequest(Player p, String params) {
        // Without a player, and for any unknown name below, null tells PlaceholderAPI the request
        // is not handled.
        if (p == null) return null;
        switch (params) {
            case "afk": {
                Afk a = module("afk", Afk.class);
                return a != null && a.away(p.getUniqueId()) ? "yes" : "no";
            }
            case "nick": {
                Nick n = module("nick", Nick.class);
                String nick = n == null ? null : n.nick(p.getUniqueId());
                return nick == null ? p.getName() : nick;
            }
            case "title": {
                Titles t = module("title", Titles.class);
                String title = t == null ? null : t.title(p.getUniqueId());
                return title == null ? "" : title;
            }
            case "rank": {
                // Both rank and hours read the module registered as "rank".
                Ranking r = module("rank", Ranking.class);
                return String.valueOf(r == null ? 0 : r.place(p.getUniqueId()));
            }
            case "hours": {
                Ranking r = module("rank", Ranking.class);
                return String.valueOf(r == null ? 0 : r.hours(p.getUniqueId()));
            }
            default: return null;
        }
    }
}
