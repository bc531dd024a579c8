// Stand-in for Bukkit's org.bukkit.scoreboard.Criteria.
package org.bukkit.scoreboard;

public interface Criteria {
    Criteria DUMMY = () -> "dummy";
    String getName();
}
