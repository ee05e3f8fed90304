// Stand-in for PlaceholderAPI: replaces %<identifier>_<params>% through the registered expansions, and
// %player_name%; an unknown placeholder, or one whose expansion answers null, stays as written. The player
// is null when the text is for no online player.
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    /** The registered expansions by identifier; the stand-in server empties it when it starts. */
    public static final Map<String, PlaceholderExpansion> EXPANSIONS = new HashMap<>();

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {}

    public static String setPlaceholders(Player player, String text) {
        return PLACEHOLDER.matcher(text).replaceAll(m -> {
            String identifier = m.group(1).toLowerCase();
            PlaceholderExpansion expansion = EXPANSIONS.get(identifier);
            String value = player != null && identifier.equals("player") && m.group(2).equals("name")
                    ? player.getName()
                    : expansion == null ? null : expansion.onPlaceholderRequest(player, m.group(2));
            return Matcher.quoteReplacement(value == null ? m.group() : value);
        });
    }
}
