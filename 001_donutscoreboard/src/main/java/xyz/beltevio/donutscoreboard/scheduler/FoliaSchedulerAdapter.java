/*
 * Runs plugin tasks on Folia's region-aware schedulers. Player tasks go to the player's entity
 * scheduler. Global and timer tasks go to the global region scheduler, and async tasks to the
 * async scheduler. As in the Bukkit adapter, every task body rechecks the closed flag and the
 * plugin state before running. Registration errors raised while shutting down are ignored; at any
 * other time they are rethrown.
 */
package xyz.beltevio.donutscoreboard.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Player tasks go to each entity's scheduler and are tracked in entityTasks, because cancel() has to
 * cancel them one by one. Global and async tasks are cancelled per plugin.
 */
public final class FoliaSchedulerAdapter implements PluginScheduler {
    private final Plugin plugin;
    private final Set<ScheduledTask> entityTasks = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;
    public FoliaSchedulerAdapter(Plugin plugin) { this.plugin = plugin; }
    @Override public void player(Player player, Runnable task) {
        if (closed || !plugin.isEnabled()) return;
        try {
            // The run or retired callback can fire before run() returns. invoked records that
            // either one fired. handle lets the retired callback find the task it must untrack
            // once that task is known.
            AtomicBoolean invoked = new AtomicBoolean();
            AtomicReference<ScheduledTask> handle = new AtomicReference<>();
            ScheduledTask scheduled = player.getScheduler().run(plugin,
                    running -> {
                        invoked.set(true);
                        entityTasks.remove(running);
                        if (!closed && plugin.isEnabled() && player.isOnline()) task.run();
                    },
                    () -> {
                        invoked.set(true);
                        ScheduledTask resolved = handle.get();
                        if (resolved != null) entityTasks.remove(resolved);
                    });
            // Paper's entity scheduler returns null when the entity is already retired, and then
            // nothing is tracked.
            if (scheduled != null) {
                handle.set(scheduled);
                entityTasks.add(scheduled);
                // The task may already have run or retired before it was tracked.
                if (invoked.get()) entityTasks.remove(scheduled);
                // Rechecking closed after adding catches a cancel() that ran concurrently, so the
                // task is cancelled rather than left in the set after it was cleared.
                if (closed) { scheduled.cancel(); entityTasks.remove(scheduled); }
            }
        } catch (IllegalPluginAccessException failure) {
            if (closed || !plugin.isEnabled()) return;
            throw failure;
        }
    }
    @Override public void global(Runnable task) { register(() -> Bukkit.getGlobalRegionScheduler().run(plugin, ignored -> { if (!closed && plugin.isEnabled()) task.run(); })); }
    /**
     * Both the initial delay and the period are clamped to at least one tick.
     */
    @Override public void globalTimer(Runnable task, long ticks) { register(() -> Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, ignored -> { if (!closed && plugin.isEnabled()) task.run(); }, Math.max(1, ticks), Math.max(1, ticks))); }
    /**
     * runNow starts the task immediately on an async worker thread, with no delay.
     */
    @Override public void async(Runnable task) { register(() -> Bukkit.getAsyncScheduler().runNow(plugin, ignored -> { if (!closed && plugin.isEnabled()) task.run(); })); }

    private void register(Runnable registration) {
        if (closed || !plugin.isEnabled()) return;
        try { registration.run(); }
        catch (IllegalPluginAccessException failure) {
            if (closed || !plugin.isEnabled()) return;
            throw failure;
        }
    }
    @Override public void cancel() {
        // The flag goes up before the tracked tasks are cancelled, so a racing player() call
        // cancels its own task instead of escaping the forEach.
        closed = true;
        entityTasks.forEach(ScheduledTask::cancel);
        entityTasks.clear();
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
    }
}
