/*
 * Runs at MONITOR priority after other join handlers. After the configured join delay, it builds a
 * board and starts a per-player updater for players who may view boards, are not hidden and are
 * not in a disabled or auto-disabled world. Separately, it schedules an update notice to operators
 * when the update checker reports an outdated build.
 */
package xyz.beltevio.donutscoreboard.Listeners;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public class PlayerJoinListener implements Listener {
    private final DonutScoreboard plugin;

    public PlayerJoinListener(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (!plugin.isPluginEnabled()) return;
        if (!plugin.getSettingsManager().canView(p)) return;
        // The UUID is captured so each delayed task can look the player up again and skip the work
        // if they left in the meantime.
        java.util.UUID id = p.getUniqueId();
        long delay = plugin.getJoinDelay();
        if (!plugin.getHiddenPlayers().contains(id)
                && !plugin.getSettingsManager().isWorldDisabled(p.getWorld())
                && !plugin.getAutoWorldManager().isAutoDisabled(p.getWorld())) {
            plugin.scheduleMain(() -> {
                Player online = plugin.getServer().getPlayer(id);
                if (online != null && online.isOnline()) {
                    // Clears cached lines before building so the new board does not reuse lines
                    // from an earlier session.
                    plugin.getLineCache().remove(id);
                    plugin.getScoreboardManager().buildBoard(online);
                    plugin.schedulePlayerUpdater(online);
                }
            }, delay);
        }
        // Checked independently of the board conditions, but still skipped by the earlier
        // plugin-enabled and canView returns. It fires 60 ticks later, which is three seconds at
        // 20 ticks per second.
        if (plugin.getUpdateChecker() != null && plugin.getUpdateChecker().isOutdated() && p.isOp()) {
            plugin.scheduleMain(() -> {
                Player online = plugin.getServer().getPlayer(id);
                if (online != null && online.isOnline()) {
                    online.sendMessage(DonutScoreboard.PREFIX + "New version available!");
                    online.sendMessage(DonutScoreboard.colorizeStatic("&#ECB172modrinth.com/plugin/donutscoreboard"));
                }
            }, 60L);
        }
    }
}
