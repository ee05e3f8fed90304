// Stand-in for the Spigot API: the console or a player, who sends commands and gets messages.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean isOp();
    boolean hasPermission(String permission);
    String getName();
}
