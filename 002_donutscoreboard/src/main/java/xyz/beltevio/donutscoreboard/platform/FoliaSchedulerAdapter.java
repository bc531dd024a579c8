/*
 * Implements PluginScheduler on Folia's schedulers. Player tasks run on that player's entity
 * scheduler, global and repeating tasks run on the global region scheduler, and async tasks run on
 * the async scheduler. Handles for global, repeating and async tasks are kept in a shared list so
 * cancel() can stop them.
 */
package xyz.beltevio.donutscoreboard.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class FoliaSchedulerAdapter implements PluginScheduler {

    private final Plugin plugin;
    private final List<ScheduledTask> tasks = new ArrayList<>();

    public FoliaSchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void player(Player player, Runnable task) {
        // The task runs one tick later with no retired callback; it is not tracked, so cancel()
        // does not reach it.
        player.getScheduler().execute(plugin, task, null, 1L);
    }

    @Override
    public void global(Runnable task) {
        track(Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run()));
    }

    @Override
    public void globalTimer(Runnable task, long periodTicks) {
        // Delay and period are clamped to at least one tick, so a period of 0 runs every tick.
        track(Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(),
                Math.max(1L, periodTicks), Math.max(1L, periodTicks)));
    }

    @Override
    public void async(Runnable task) {
        track(Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run()));
    }

    /** Finished one-shot tasks are dropped, so the list holds only tasks that can still run. */
    private void track(ScheduledTask task) {
        synchronized (tasks) {
            tasks.removeIf(t -> t.getExecutionState() == ScheduledTask.ExecutionState.FINISHED);
            tasks.add(task);
        }
    }

    @Override
    public void cancel() {
        synchronized (tasks) {
            tasks.forEach(ScheduledTask::cancel);
            tasks.clear();
        }
    }
}
