// Stand-in for the Spigot API: a player clicks a raw slot of the inventory that is open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {

    private final Inventory view;
    private final int rawSlot;
    private final ItemStack currentItem;

    public InventoryClickEvent(Player player, Inventory view, int rawSlot, ItemStack currentItem) {
        super(player);
        this.view = view;
        this.rawSlot = rawSlot;
        this.currentItem = currentItem;
    }

    public Player getWhoClicked() { return getPlayer(); }
    public Inventory getView() { return view; }
    public int getRawSlot() { return rawSlot; }
    public ItemStack getCurrentItem() { return currentItem; }
}
