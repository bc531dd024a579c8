package xyz.beltevio.donutscoreboard.platform;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plain Bukkit scheduling. Player and global tasks both run on the main thread.
 */
public final class BukkitSchedulerAdapter implements PluginScheduler {

    private final Plugin plugin;
    private final List<BukkitTask> tasks = new ArrayList<>();

    public BukkitSchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void player(Player player, Runnable task) {
        track(Bukkit.getScheduler().runTask(plugin, task));
    }

    @Override
    public void global(Runnable task) {
        track(Bukkit.getScheduler().runTask(plugin, task));
    }

    @Override
    public void globalTimer(Runnable task, long periodTicks) {
        track(Bukkit.getScheduler().runTaskTimer(plugin, task, periodTicks, periodTicks));
    }

    @Override
    public void async(Runnable task) {
        track(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
    }

    /**
     * Guarded because async threads may schedule at the same time as the main thread. Finished
     * one-shot tasks are no longer queued, so they are dropped here and the list holds only tasks
     * that can still run.
     */
    private void track(BukkitTask task) {
        synchronized (tasks) {
            tasks.removeIf(t -> !Bukkit.getScheduler().isQueued(t.getTaskId()));
            tasks.add(task);
        }
    }

    @Override
    public void cancel() {
        // Cancels everything scheduled here, then empties the list so cancel() can be called
        // again.
        synchronized (tasks) {
            tasks.forEach(BukkitTask::cancel);
            tasks.clear();
        }
    }
}
