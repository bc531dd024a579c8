package xyz.beltevio.donutscoreboard.platform;

import org.bukkit.entity.Player;

/**
 * Scheduling calls the plugin relies on: run a task for a player, run globally once or every
 * periodTicks, run asynchronously, and cancel.
 */
public interface PluginScheduler {
    void player(Player player, Runnable task);
    void global(Runnable task);
    void globalTimer(Runnable task, long periodTicks);
    void async(Runnable task);
    void cancel();
}
