// Stand-in for Bukkit/Paper's org.bukkit.scoreboard.Objective.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

public interface Objective {
    String getDisplayName();
    void setDisplayName(String displayName);
    void setDisplaySlot(DisplaySlot slot);
    Score getScore(String entry);
    /** Paper: null restores the default (numbers shown). */
    void numberFormat(NumberFormat format);
}
