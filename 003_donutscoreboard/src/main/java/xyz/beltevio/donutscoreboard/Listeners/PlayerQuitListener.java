/*
 * Discards every per-player map entry and the warning state keyed by the quitting player's UUID,
 * so none of it outlives the session.
 */
package xyz.beltevio.donutscoreboard.Listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public class PlayerQuitListener implements Listener {
    private final DonutScoreboard plugin;

    public PlayerQuitListener(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        java.util.UUID id = e.getPlayer().getUniqueId();
        // The updater task is cancelled first, so it cannot rebuild a board or refill the line
        // cache after those entries are removed.
        plugin.cancelAndRemoveTask(id);
        plugin.getPlayerBoards().remove(id);
        plugin.getLineCache().remove(id);
        plugin.getPlayerEffectiveIntervals().remove(id);
        plugin.getPlayerLineOverrides().remove(id);
        plugin.getPlayerTitleOverrides().remove(id);
        plugin.getScoreboardManager().clearPlayerWarningState(id);
    }
}
