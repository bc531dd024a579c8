/*
 * On every world change, it counts the change, stops the player's updater and drops their board
 * and cached lines. One tick later, it either restores the server's main scoreboard in a disabled
 * or auto-disabled world, or builds a fresh board and updater for a visible, permitted player.
 */
package xyz.beltevio.donutscoreboard.Listeners;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public class PlayerWorldChangeListener implements Listener {
    private final DonutScoreboard plugin;

    public PlayerWorldChangeListener(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        if (!plugin.isPluginEnabled()) return;
        java.util.UUID id = p.getUniqueId();
        plugin.recordWorldChange();
        // Old state is torn down unconditionally before deciding what the new world needs, so a
        // board from the previous world never keeps updating.
        plugin.cancelAndRemoveTask(id);
        plugin.getPlayerBoards().remove(id);
        plugin.getLineCache().remove(id);
        if (plugin.getSettingsManager().isWorldDisabled(p.getWorld())
            || plugin.getAutoWorldManager().isAutoDisabled(p.getWorld())) {
            plugin.scheduleMain(() -> {
                // Exceptions are swallowed, so a failure to reset the scoreboard leaves the
                // player's current scoreboard as it is.
                try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); }
                catch (Exception ignored) {}
            }, 1L);
        } else if (!plugin.getHiddenPlayers().contains(id) && plugin.getSettingsManager().canView(p)) {
            // Hidden players and those who fail canView are left with no board built, after the
            // teardown above.
            plugin.scheduleMain(() -> {
                plugin.getScoreboardManager().buildBoard(p);
                plugin.schedulePlayerUpdater(p);
            }, 1L);
        }
    }
}
