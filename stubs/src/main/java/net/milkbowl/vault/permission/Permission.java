// Stand-in for Vault's net.milkbowl.vault.permission.Permission.
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

public abstract class Permission {
    public abstract String getPrimaryGroup(Player player);
}
