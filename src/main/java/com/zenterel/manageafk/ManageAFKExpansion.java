/*
 * Exposes the plugin's AFK data to PlaceholderAPI under the "manageafk" identifier.
 * onPlaceholderRequest matches the id case-insensitively against is_afk, afk_time, kick_time and
 * permission, reading AFK state, last-activity time and kick settings from the plugin. Both timers
 * are computed against the current clock on each request and rendered by the class's own duration
 * formatter.
 */
package com.zenterel.manageafk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class ManageAFKExpansion extends PlaceholderExpansion {

    private final ManageAFK plugin;

    public ManageAFKExpansion(ManageAFK plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        // Placeholders take the form %manageafk_<id>%, where <id> is what onPlaceholderRequest
        // receives.
        return "manageafk";
    }

    @Override
    public String getAuthor() {
        return "PluginAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String id) {
        // With no online player (an offline one, or the console) there is no value to show.
        if (player == null) return "";
        UUID uuid = player.getUniqueId();

        // --- is_afk ---
        if (id.equalsIgnoreCase("is_afk")) {
            return plugin.isAFK(uuid) ? "§aYes" : "§cNo";
        }

        // --- afk_time ---
        if (id.equalsIgnoreCase("afk_time")) {
            if (!plugin.isAFK(uuid)) return "0s";
            long last = plugin.getLastActivity(uuid);
            // AFK time is measured from the last recorded activity, not from the moment the player
            // became AFK.
            long diff = System.currentTimeMillis() - last;
            return formatTime(diff);
        }

        // --- kick_time ---
        if (id.equalsIgnoreCase("kick_time")) {
            if (!plugin.isAFK(uuid)) return "N/A";
            if (!plugin.isKickEnabled()) return "N/A";
            long last = plugin.getLastActivity(uuid);
            long diff = System.currentTimeMillis() - last;
            // With kickAfterSeconds at 300 and 120,000 ms idle, remaining is 180,000 ms and the
            // placeholder shows "3m".
            long remaining = (plugin.getKickAfterSeconds() * 1000L) - diff;
            if (remaining <= 0) return "0s";
            return formatTime(remaining);
        }

        // --- permission ---
        // Returns all permissions starting with manageafk. with slash separation
        if (id.equalsIgnoreCase("permission")) {
            List<String> perms = new ArrayList<>();
            // The prefix test ignores case, but the permission is added in its original spelling.
            player.getEffectivePermissions().forEach(perm -> {
                String permName = perm.getPermission().toLowerCase();
                if (permName.startsWith("manageafk.")) {
                    perms.add(perm.getPermission());
                }
            });

            // Add OP if the player is an operator
            if (perms.isEmpty() && !player.isOp()) return "N/A";

            String result = String.join("/", perms);
            // An operator holding manageafk.use gets "manageafk.use & OP"; an operator with no
            // matching permissions gets just "OP".
            if (player.isOp()) {
                if (!result.isEmpty()) result += " & OP";
                else result = "OP";
            }
            return result;
        }

        // Returning null tells PlaceholderAPI the id is not one of this expansion's placeholders.
        return null;
    }

    private String formatTime(long ms) {
        long sec = ms / 1000;
        long years = sec / (365 * 24 * 3600); sec %= (365 * 24 * 3600);
        long months = sec / (30 * 24 * 3600); sec %= (30 * 24 * 3600);
        long days = sec / (24 * 3600); sec %= (24 * 3600);
        long hours = sec / 3600; sec %= 3600;
        long minutes = sec / 60; sec %= 60;

        StringBuilder out = new StringBuilder();
        if (years > 0) out.append(years).append("y ");
        if (months > 0) out.append(months).append("mo ");
        if (days > 0) out.append(days).append("d ");
        if (hours > 0) out.append(hours).append("h ");
        if (minutes > 0) out.append(minutes).append("m ");
        // Unlike the GUI formatter, this one has no "N/A" case: zero or sub-second input gives
        // "0s", and kick_time handles non-positive values before calling it.
        if (sec > 0 || out.length() == 0) out.append(sec).append("s");

        return out.toString().trim();
    }
}
