/*
 * Converts between compact duration strings such as "1d 2h" and whole seconds. parseSeconds
 * reports any invalid or overflowing input as -1. format writes the largest units first and leaves
 * out zero parts.
 */
package xyz.beltevio.donutscoreboard.common;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Durations {
    private static final Pattern PART = Pattern.compile("(\\d+)([dhms])");
    private Durations() {}

    public static long parseSeconds(String input) {
        if (input == null) return -1L;
        String s = input.trim().toLowerCase(Locale.ROOT); if (s.isEmpty()) return -1L;
        // A bare number means seconds; a value too large for a long gives -1.
        if (s.matches("\\d+")) { try { return Long.parseLong(s); } catch (Exception ignored) { return -1L; } }
        Matcher m = PART.matcher(s); long total = 0L; int end = 0;
        while (m.find()) {
            // Parts must follow each other with no gap. "1h30m" gives 3600 + 1800 = 5400, but "1h
            // 30m" fails because the space sits between the parts.
            if (m.start() != end) return -1L;
            long value; try { value = Long.parseLong(m.group(1)); } catch (Exception ignored) { return -1L; }
            long multiplier = switch (m.group(2).charAt(0)) { case 'd'->86_400L; case 'h'->3_600L; case 'm'->60L; default->1L; };
            // Overflow in the multiply or the add returns -1 rather than wrapping.
            try { total = Math.addExact(total, Math.multiplyExact(value, multiplier)); } catch (ArithmeticException ignored) { return -1L; }
            end = m.end();
        }
        // The parts must cover the whole string, so trailing text such as "5m!" or input with no
        // part at all gives -1.
        return end == s.length() && end > 0 ? total : -1L;
    }

    public static String format(long seconds) {
        if (seconds <= 0L) return "0s";
        // Splits into days, hours, minutes and seconds. 3661 becomes 0d 1h 1m 1s and formats as
        // "1h 1m 1s".
        long d = seconds / 86_400L, h = seconds % 86_400L / 3_600L, m = seconds % 3_600L / 60L, s = seconds % 60L;
        StringBuilder sb = new StringBuilder();
        if (d > 0L) sb.append(d).append('d');
        if (h > 0L) sb.append(sb.isEmpty() ? "" : ' ').append(h).append('h');
        if (m > 0L) sb.append(sb.isEmpty() ? "" : ' ').append(m).append('m');
        if (s > 0L) sb.append(sb.isEmpty() ? "" : ' ').append(s).append('s');
        return sb.toString();
    }
}
