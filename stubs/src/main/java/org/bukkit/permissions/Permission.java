// Stand-in for Bukkit's org.bukkit.permissions.Permission: a plugin.yml permission with its default and children.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name; private final PermissionDefault defaultValue; private final Map<String, Boolean> children;
    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children) { this.name = name; this.defaultValue = defaultValue; this.children = new LinkedHashMap<>(children); }
    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }
    public Map<String, Boolean> getChildren() { return children; }
}
