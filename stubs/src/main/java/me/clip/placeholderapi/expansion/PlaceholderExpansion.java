// Stand-in for PlaceholderAPI: the base of an expansion that answers %<identifier>_<params>%.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value of params for player, or null when the expansion doesn't know it. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    public boolean register() {
        PlaceholderAPI.EXPANSIONS.put(getIdentifier().toLowerCase(), this);
        return true;
    }
}
