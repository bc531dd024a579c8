// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler (delays and periods in ticks).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Declares only part of Bukkit's scheduler: methods such as cancelTask(int) and
 * runTaskLaterAsynchronously are absent here, so code built against this stub cannot use them.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
    void cancelTasks(Plugin plugin);
    boolean isQueued(int taskId);
}
