// Stand-in for Bukkit's org.bukkit.scoreboard.Scoreboard.
package org.bukkit.scoreboard;

/**
 * Declares only a few of Bukkit's Scoreboard methods; getObjective(DisplaySlot), getEntries and
 * clearSlot, among others, are absent.
 */
public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, String displayName);
    Objective getObjective(String name);
    void resetScores(String entry);
    Team registerNewTeam(String name);
    Team getTeam(String name);
}
