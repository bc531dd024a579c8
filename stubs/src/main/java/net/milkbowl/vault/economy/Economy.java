// Stand-in for Vault's net.milkbowl.vault.economy.Economy.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    String format(double amount);
    double getBalance(OfflinePlayer player);
}
