// Stand-in for Paper's io.papermc.paper.scoreboard.numbers.NumberFormat (only the blank format).
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
    NumberFormat BLANK = new NumberFormat() {};
    static NumberFormat blank() { return BLANK; }
}
