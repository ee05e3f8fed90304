// Stand-in for the Spigot API: one permission that is true for a player.
package org.bukkit.permissions;

public class PermissionAttachmentInfo {

    private final String permission;

    public PermissionAttachmentInfo(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
