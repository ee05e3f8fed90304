// Stand-in for the Spigot API: a player is hurt.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event {

    public EntityDamageEvent(Player player) {
        super(player);
    }

    public Player getEntity() {
        return getPlayer();
    }
}
