// Stand-in for Bukkit's org.bukkit.permissions.PermissionAttachmentInfo (permission and value).
package org.bukkit.permissions;

public class PermissionAttachmentInfo {
    private final String permission; private final boolean value;
    /**
     * Bukkit's also carries the permissible and the attachment.
     */
    public PermissionAttachmentInfo(String permission, boolean value) { this.permission = permission; this.value = value; }
    public String getPermission() { return permission; }
    public boolean getValue() { return value; }
}
