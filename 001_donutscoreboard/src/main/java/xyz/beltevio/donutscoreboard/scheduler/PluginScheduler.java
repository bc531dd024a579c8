/*
 * Scheduling contract for both adapters: per-player, global, repeating and async tasks, and
 * cancellation.
 */
package xyz.beltevio.donutscoreboard.scheduler;

import org.bukkit.entity.Player;

public interface PluginScheduler { void player(Player player, Runnable task); void global(Runnable task); void globalTimer(Runnable task, long period); void async(Runnable task); void cancel(); }
