// Stand-in for the Spigot API: the static door to the one stand-in Server.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Server getPluginManager() {
        return server;
    }

    public static Server getScheduler() {
        return server;
    }

    public static List<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static boolean dispatchCommand(CommandSender sender, String line) {
        return server.dispatchCommand(sender, line);
    }

    public static CommandSender getConsoleSender() {
        return server;
    }

    /**
     * The holder is ignored here, unlike Spigot, whose inventory keeps it as its holder.
     */
    public static Inventory createInventory(Object holder, int size, String title) {
        return new Inventory(size, title);
    }
}
