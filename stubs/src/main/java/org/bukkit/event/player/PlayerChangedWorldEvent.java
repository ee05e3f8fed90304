// Stand-in for the Spigot API: a player went to another world.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerChangedWorldEvent extends Event {

    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
