// Stand-in for Bukkit's org.bukkit.ChatColor (the static helpers).
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    private static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");
    private ChatColor() {}

    public static String stripColor(String input) { return input == null ? null : STRIP.matcher(input).replaceAll(""); }
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++)
            if (b[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(b[i + 1]) > -1) { b[i] = COLOR_CHAR; b[i + 1] = Character.toLowerCase(b[i + 1]); }
        return new String(b);
    }
}
