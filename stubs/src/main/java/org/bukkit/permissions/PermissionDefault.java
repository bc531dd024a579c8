// Stand-in for Bukkit's org.bukkit.permissions.PermissionDefault (the two defaults the plug-ins' plugin.yml files use).
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, OP;
    public boolean getValue(boolean op) { return this == TRUE || op; }
    /** plugin.yml's "true" or "op"; null when unknown. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) { case "true" -> TRUE; case "op" -> OP; default -> null; };
    }
}
