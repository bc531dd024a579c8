// Stand-in for Bukkit's org.bukkit.Statistic (the untyped statistics read).
package org.bukkit;

public enum Statistic { DEATHS, PLAYER_KILLS, PLAY_ONE_MINUTE }
