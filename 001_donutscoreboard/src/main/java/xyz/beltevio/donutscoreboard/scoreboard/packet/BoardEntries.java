package xyz.beltevio.donutscoreboard.scoreboard.packet;

public final class BoardEntries {
    private BoardEntries() {}

    /** Row 0 gives "§0§r", row 14 "§e§r": distinct, stable and shown as nothing. */
    public static String at(int row) { return "§" + Character.forDigit(row, 16) + "§r"; }
}
