// Stand-in for the Spigot API: a player on the stand-in server; what it is sent is printed as "[name] message".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.util.Vector;

/**
 * Holds a player's state in plain fields and routes messages and kicks through the server.
 */
public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final boolean op;
    private final UUID id;
    private final Map<String, Boolean> permissions = new TreeMap<>();
    private Location location;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;
    private Vector velocity = new Vector();
    private Inventory openInventory;

    public Player(Server server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location; }
    public void setLocation(Location location) { this.location = location; }
    public float getWalkSpeed() { return walkSpeed; }
    /**
     * No range check here; Bukkit throws IllegalArgumentException for a walk or fly speed outside
     * -1 to 1.
     */
    public void setWalkSpeed(float walkSpeed) { this.walkSpeed = walkSpeed; }
    public float getFlySpeed() { return flySpeed; }
    public void setFlySpeed(float flySpeed) { this.flySpeed = flySpeed; }
    public Vector getVelocity() { return velocity; }
    public void setVelocity(Vector velocity) { this.velocity = velocity; }
    /**
     * Gives the Inventory or null; Bukkit returns an InventoryView and never null.
     */
    public Inventory getOpenInventory() { return openInventory; }

    @Override
    public void sendMessage(String message) {
        server.sendMessage("[" + name + "] " + message);
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    /** A value set on the player wins; else the default that a plugin.yml declares; else op. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) return set;
        String def = server.getPermissionDefault(permission);
        if (def == null) return op;
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop" -> !op;
            default -> op;
        };
    }

    /** The permissions, set or declared, that are true for this player. */
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<String> names = new LinkedHashSet<>(server.getDeclaredPermissions());
        names.addAll(permissions.keySet());
        Set<PermissionAttachmentInfo> effective = new LinkedHashSet<>();
        for (String permission : names) {
            // Only true permissions are kept; Bukkit's set also holds those set to false, each
            // with its value.
            if (hasPermission(permission)) effective.add(new PermissionAttachmentInfo(permission));
        }
        return effective;
    }

    public void kickPlayer(String reason) {
        server.sendMessage(name + " was kicked: " + reason);
        server.quit(this);
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        sendMessage("opened " + inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) sendMessage("  " + slot + ": " + inventory.getItem(slot));
        }
    }

    public void closeInventory() {
        openInventory = null;
        sendMessage("closed the inventory");
    }

    public String info() {
        return name + " in " + location + " walk " + walkSpeed + " fly " + flySpeed;
    }
}
