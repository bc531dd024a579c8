// Vault on the in-memory server (stands in for Vault with an economy and a permissions plug-in): the pseudo-plug-in "Vault" with an economy and a permission provider whose values the console sets.
package host;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class Vault {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    private final Map<UUID, String> groups = new ConcurrentHashMap<>();

    public void setBalance(String player, double amount) { balances.put(HostServer.offlineId(player), amount); }
    public void setGroup(String player, String group) { groups.put(HostServer.offlineId(player), group); }

    /** Registers both providers when enabled, as Vault with an economy and a permission plug-in would. */
    public static final class VaultPlugin extends JavaPlugin {
        @Override public void onEnable() {
            Vault vault = ((HostServer) getServer()).vault();
            getServer().getServicesManager().register(Economy.class, vault.new HostEconomy(), this, ServicePriority.Normal);
            getServer().getServicesManager().register(Permission.class, vault.new HostPermission(), this, ServicePriority.Normal);
        }
    }
    final class HostEconomy implements Economy {
        @Override public String format(double amount) { return String.format(Locale.ROOT, "$%,.2f", amount); }
        @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
    }
    final class HostPermission extends Permission {
        @Override public String getPrimaryGroup(Player player) { return groups.getOrDefault(player.getUniqueId(), "default"); }
    }
}
