// Stand-in for the Spigot API: a player is set on fire.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class EntityCombustEvent extends Event {

    public EntityCombustEvent(Player player) {
        super(player);
    }

    public Player getEntity() {
        return getPlayer();
    }
}
