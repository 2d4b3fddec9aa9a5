// Stand-in for PlaceholderAPI's API: not the real API, only the members the plug-in uses; see README "The stand-in host".
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

/** Replaces %identifier_params% in a text through the registered expansions. */
public final class PlaceholderAPI {
    private PlaceholderAPI() {}

    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");

    /** Registers an expansion under its identifier (case-insensitive); false when one is taken. */
    public static boolean registerExpansion(PlaceholderExpansion e) {
        return EXPANSIONS.putIfAbsent(e.getIdentifier().toLowerCase(Locale.ROOT), e) == null;
    }

    /** The text with each placeholder an expansion answers replaced; others stay as they are. */
    public static String setPlaceholders(Player player, String text) {
        if (text == null || text.indexOf('%') < 0) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = EXPANSIONS.get(m.group(1).toLowerCase(Locale.ROOT));
            String v = e == null ? null : e.onPlaceholderRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(v == null ? m.group() : v));
        }
        m.appendTail(out);
        return out.toString();
    }
}
