// Stand-in for the Spigot API: a player head's meta, with the player whose head it is.
package org.bukkit.inventory.meta;

import org.bukkit.entity.Player;

public class SkullMeta extends ItemMeta {

    private Player owner;

    public Player getOwningPlayer() {
        return owner;
    }

    public void setOwningPlayer(Player owner) {
        this.owner = owner;
    }
}
