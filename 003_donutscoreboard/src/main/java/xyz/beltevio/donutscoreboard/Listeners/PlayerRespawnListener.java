/*
 * Rebuilds the board two ticks after a respawn, using the same cache-clear, build and
 * schedule-updater sequence as the join handler. It bails out early when the plugin is disabled,
 * the player is hidden, the world is disabled or auto-disabled, or the player may not view boards.
 */
package xyz.beltevio.donutscoreboard.Listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public class PlayerRespawnListener implements Listener {
    private final DonutScoreboard plugin;

    public PlayerRespawnListener(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        if (!plugin.isPluginEnabled()) return;
        java.util.UUID id = player.getUniqueId();
        if (plugin.getHiddenPlayers().contains(id)) return;
        if (plugin.getSettingsManager().isWorldDisabled(player.getWorld())) return;
        if (plugin.getAutoWorldManager().isAutoDisabled(player.getWorld())) return;
        if (!plugin.getSettingsManager().canView(player)) return;
        // Re-resolves the player by UUID when the task runs, so a player who disconnected during
        // the delay is skipped.
        plugin.scheduleMain(() -> {
            Player online = plugin.getServer().getPlayer(id);
            if (online != null && online.isOnline()) {
                plugin.getLineCache().remove(id);
                plugin.getScoreboardManager().buildBoard(online);
                plugin.schedulePlayerUpdater(online);
            }
        }, 2L);
    }
}
