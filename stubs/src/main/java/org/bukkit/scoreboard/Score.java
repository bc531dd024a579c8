// Stand-in for Bukkit/Paper's org.bukkit.scoreboard.Score.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

public interface Score {
    void setScore(int score);
    /** Paper: this entry's own number format (null: the objective's). */
    void numberFormat(NumberFormat format);
}
