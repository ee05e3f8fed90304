/*
 * Builds two chest menus for admins and handles clicks in both: a paged dashboard of online-player
 * heads whose lore shows AFK status and timers, and a per-player control menu with kick and AFK
 * actions. The constructor registers the instance as a listener, and onInventoryClick tells the
 * menus apart only by their title prefixes, cancelling every click in them. The dashboard title
 * carries the page numbers that the click handler parses back for navigation. Opening the control
 * menu stores an admin-to-target UUID pair in the plugin's managed-targets map, which the handler
 * later reads to find whom to act on.
 */
package com.zenterel.manageafk;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class GUI implements Listener {

    private final ManageAFK plugin;

    public GUI(ManageAFK plugin) {
        this.plugin = plugin;
        // Registering here means one constructed GUI is enough for clicks in these menus to reach
        // onInventoryClick.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // --- Open Player List Pages ---
public void openDashboard(Player admin, int page) {
    int totalPlayers = Bukkit.getOnlinePlayers().size();
    // 45 head slots per page; the bottom row holds the navigation arrows
    int totalPages = (int) Math.ceil((double) totalPlayers / 45);
    // With nobody online the ceiling is 0, so the count is forced to 1 and an empty dashboard
    // still opens. Out-of-range requests are then clamped, e.g. 46 players give 2 pages and a
    // request for page 5 shows page 2.
    if (totalPages == 0) totalPages = 1;
    if (page < 1) page = 1;
    if (page > totalPages) page = totalPages;

    // onInventoryClick parses page and total back out of this exact title text, so the two formats
    // must change together.
    Inventory inv = Bukkit.createInventory(null, 54, "AFK Dashboard (Page " + page + "/" + totalPages + ")");

    List<Player> all = new ArrayList<>(Bukkit.getOnlinePlayers());
    int start = (page - 1) * 45;
    // For page 2 with 46 players, start is 45 and end is 46, so a single head lands in slot 0.
    int end = Math.min(start + 45, all.size());

    for (int i = start, slot = 0; i < end && slot < 45; i++, slot++) {
        Player target = all.get(i);
        inv.setItem(slot, getPlayerHead(target));
    }

    // Navigation arrows
    if (page > 1) inv.setItem(45, createButton(Material.ARROW, "§ePrevious Page"));
    if (page < totalPages) inv.setItem(53, createButton(Material.ARROW, "§eNext Page"));

    admin.openInventory(inv);
}

private ItemStack getPlayerHead(Player target) {
    ItemStack head = new ItemStack(Material.PLAYER_HEAD);
    SkullMeta meta = (SkullMeta) head.getItemMeta();
    meta.setOwningPlayer(target);
    meta.setDisplayName("§f" + target.getName());

    // The lore is a snapshot taken when the dashboard opens; it does not update while the menu
    // stays open.
    boolean isAFK = plugin.isPlayerAFK(target);
    long afkTime = plugin.getAFKTime(target);
    long kickCountdown = plugin.getKickCountdown(target);

    List<String> lore = new ArrayList<>();
    lore.add("§7Player: §f" + target.getName());
    lore.add("§7Status: §f" + (isAFK ? "AFK" : "Active"));
    lore.add("§7AFK Time: §f" + formatTime(afkTime));
    // The countdown is multiplied by 1000 because formatTime takes milliseconds; a countdown of
    // zero or less shows "N/A".
    lore.add("§7Kick in: §f" + formatTime(kickCountdown * 1000));

    meta.setLore(lore);
    head.setItemMeta(meta);
    return head;
}

    // --- Player Control GUI ---
    public void openPlayerControl(Player admin, Player target) {
        Inventory inv = Bukkit.createInventory(null, 27, "Manage " + target.getName());

        inv.setItem(10, createButton(Material.BARRIER,"§cKick player"));
        inv.setItem(12, createButton(Material.CLOCK,"§dSet AFK"));
        inv.setItem(14, createButton(Material.PAPER,"§6Kick warning"));
        inv.setItem(16, createButton(Material.LIME_DYE,"§aCancel AFK"));

        admin.openInventory(inv);
        // The click handler for the "Manage" menu looks the target up from this entry, and opening
        // a newer control menu overwrites the admin's previous target.
        plugin.getManagedTargets().put(admin.getUniqueId(), target.getUniqueId());
    }

    // --- Helper ---
    private ItemStack createButton(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    // --- Handle Clicks ---
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player admin = (Player) e.getWhoClicked();

        if (e.getView().getTitle().startsWith("AFK Dashboard (Page")) {
            // Cancelling keeps admins from taking or moving the heads and buttons.
            e.setCancelled(true);
            // Parse current page
            String title = e.getView().getTitle();
            // For "AFK Dashboard (Page 2/3)", stripping the prefix and ")" leaves "2/3", giving
            // page 2 of 3.
            String[] parts = title.replace("AFK Dashboard (Page ", "").replace(")", "").split("/");
            int page = Integer.parseInt(parts[0]);
            int totalPages = Integer.parseInt(parts[1]);

            int slot = e.getRawSlot();

            // Slots 45 and 53 navigate only when the matching arrow exists, so clicks on those
            // empty slots fall through to the head check and stop there.
            if (slot == 45 && page > 1) {
                openDashboard(admin, page - 1);
                return;
            } else if (slot == 53 && page < totalPages) {
                openDashboard(admin, page + 1);
                return;
            }

            ItemStack clicked = e.getCurrentItem();
            if (clicked == null || clicked.getType() != Material.PLAYER_HEAD) return;

            SkullMeta meta = (SkullMeta) clicked.getItemMeta();
            // The head's owner UUID is resolved against online players, so someone who left after
            // the dashboard opened gives null and the click does nothing.
            Player target = Bukkit.getPlayer(meta.getOwningPlayer().getUniqueId());
            if (target == null) return;

            openPlayerControl(admin, target);

        } else if (e.getView().getTitle().startsWith("Manage ")) {
            e.setCancelled(true);
            UUID targetId = plugin.getManagedTargets().get(admin.getUniqueId());
            if (targetId == null) return;
            Player target = Bukkit.getPlayer(targetId);
            if (target == null) return;

            // Raw slot so clicks in the admin's own inventory don't trigger actions
            switch (e.getRawSlot()) {
                case 10: // Kick
                    target.kickPlayer(ManageAFK.color("&cYou got kicked by an Administrator."));
                    admin.closeInventory();
                    break;

                case 12: // Set AFK
                    if (!plugin.isPlayerAFK(target)) {
                        // Toggling only when the state differs makes "Set AFK" and "Cancel AFK"
                        // idempotent instead of flipping a player who is already in the wanted
                        // state.
                        plugin.toggleAFK(target);
                    }
                    admin.closeInventory();
                    break;

                case 14: // Kick warning
                    target.sendMessage(ManageAFK.color("&6You are about to be kicked..."));
                    admin.closeInventory();
                    break;

                case 16: // Cancel AFK
                    if (plugin.isPlayerAFK(target)) {
                        plugin.toggleAFK(target);
                        target.sendMessage(ManageAFK.color("&6You have got manually removed from AFK mode."));
                    }
                    admin.closeInventory();
                    break;
            }
        }
    }

/**
 * Splits milliseconds using 365-day years and 30-day months, e.g. 3,725,000 ms gives "1h 2m 5s".
 * Zero or negative gives "N/A", and under one second gives "0s".
 */
private String formatTime(long ms) {
    if (ms <= 0) return "N/A";

    long seconds = ms / 1000;
    long years = seconds / (365 * 24 * 3600);
    seconds %= (365 * 24 * 3600);
    long months = seconds / (30 * 24 * 3600);
    seconds %= (30 * 24 * 3600);
    long days = seconds / (24 * 3600);
    seconds %= (24 * 3600);
    long hours = seconds / 3600;
    seconds %= 3600;
    long minutes = seconds / 60;
    seconds %= 60;

    StringBuilder sb = new StringBuilder();
    if (years > 0) sb.append(years).append("y ");
    if (months > 0) sb.append(months).append("mo ");
    if (days > 0) sb.append(days).append("d ");
    if (hours > 0) sb.append(hours).append("h ");
    if (minutes > 0) sb.append(minutes).append("m ");
    if (seconds > 0 || sb.length() == 0) sb.append(seconds).append("s ");

    // Each unit appends a trailing space; trimming removes the last one.
    return sb.toString().trim();
}
}
