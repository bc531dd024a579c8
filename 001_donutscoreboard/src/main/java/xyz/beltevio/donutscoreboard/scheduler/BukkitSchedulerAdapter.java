/*
 * Runs plugin tasks on the Bukkit scheduler. Each task is checked twice: when it is submitted and
 * again when it runs. It is skipped if cancel() has been called or the plugin is disabled. Player
 * tasks have no per-entity scheduler here; they go through global and run only if the player is
 * still online at that point.
 */
package xyz.beltevio.donutscoreboard.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public final class BukkitSchedulerAdapter implements PluginScheduler {
    private final Plugin plugin;
    private volatile boolean closed;
    public BukkitSchedulerAdapter(Plugin plugin) { this.plugin = plugin; }
    @Override public void player(Player player, Runnable task) { global(() -> { if (player.isOnline()) task.run(); }); }
    @Override public void global(Runnable task) {
        if (closed || !plugin.isEnabled()) return;
        // On the main thread the task runs synchronously right away instead of waiting for the
        // next tick.
        if (Bukkit.isPrimaryThread()) task.run();
        else register(() -> Bukkit.getScheduler().runTask(plugin,
                () -> { if (!closed && plugin.isEnabled()) task.run(); }));
    }
    @Override public void globalTimer(Runnable task, long ticks) {
        register(() -> Bukkit.getScheduler().runTaskTimer(plugin,
                () -> { if (!closed && plugin.isEnabled()) task.run(); }, Math.max(1, ticks), Math.max(1, ticks)));
    }
    @Override public void async(Runnable task) {
        register(() -> Bukkit.getScheduler().runTaskAsynchronously(plugin,
                () -> { if (!closed && plugin.isEnabled()) task.run(); }));
    }

    private void register(Runnable registration) {
        if (closed || !plugin.isEnabled()) return;
        try { registration.run(); }
        catch (IllegalPluginAccessException failure) {
            // Registration fails while the plugin is shutting down; only rethrow while still active.
            if (closed || !plugin.isEnabled()) return;
            throw failure;
        }
    }
    /**
     * closed is set before cancelTasks, so later submissions are refused by register, and any task
     * that still gets queued skips its body.
     */
    @Override public void cancel() { closed = true; Bukkit.getScheduler().cancelTasks(plugin); }
}
