// Stand-in for Bukkit's org.bukkit.permissions.Permission: a plugin.yml permission with its default.
package org.bukkit.permissions;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name; private final PermissionDefault defaultValue;
    public Permission(String name, PermissionDefault defaultValue) { this.name = name; this.defaultValue = defaultValue; }
    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }
}
