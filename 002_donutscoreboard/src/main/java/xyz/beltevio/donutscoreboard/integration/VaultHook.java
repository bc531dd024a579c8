package xyz.beltevio.donutscoreboard.integration;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Reads balances and groups through Vault's economy and permission services. Vault's classes are
 * only touched inside {@link Services}, which the JVM loads on first use, and that only happens
 * while a Vault plugin is present.
 */
public final class VaultHook {

    public boolean available() {
        return Bukkit.getPluginManager().getPlugin("Vault") != null;
    }

    /**
     * Null when Vault or an economy provider is missing. Unformatted balances drop trailing
     * zeros, e.g. 1500.0 gives "1500" and 12.5 gives "12.5".
     */
    public String balance(Player player, boolean formatted) {
        return available() ? Services.balance(player, formatted) : null;
    }

    /**
     * Never null: without Vault, a permission provider or a group the result is empty.
     */
    public String group(Player player) {
        String group = available() ? Services.group(player) : null;
        return group == null ? "" : group;
    }

    private static final class Services {

        private static final DecimalFormat PLAIN = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

        /**
         * Providers are looked up on every call, so one registered after enable is still found.
         */
        static String balance(Player player, boolean formatted) {
            RegisteredServiceProvider<Economy> economy = Bukkit.getServicesManager().getRegistration(Economy.class);
            if (economy == null) {
                return null;
            }
            double balance = economy.getProvider().getBalance(player);
            return formatted ? economy.getProvider().format(balance) : PLAIN.format(balance);
        }

        static String group(Player player) {
            RegisteredServiceProvider<Permission> permission = Bukkit.getServicesManager().getRegistration(Permission.class);
            return permission == null ? null : permission.getProvider().getPrimaryGroup(player);
        }
    }
}
