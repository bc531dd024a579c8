package xyz.beltevio.donutscoreboard.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates YAML parser exceptions into op-facing diagnostics
 * that include line and column numbers.
 */
public final class ConfigErrorUtil {

    /** Matches {@code "line X, column Y"} mark positions. */
    private static final Pattern LINE_COLUMN_PATTERN =
            Pattern.compile("line (\\d+), column (\\d+)");

    private ConfigErrorUtil() {
    }

    /**
     * @return A one-line diagnostic naming the line and column of the
     * YAML syntax error, plus the parser's first useful message line.
     */
    public static String friendlyYamlError(Exception e) {
        String raw = e.getMessage();
        if (raw == null) return "Invalid YAML syntax.";

        int line = -1, column = -1;
        Matcher m = LINE_COLUMN_PATTERN.matcher(raw);
        // When the message holds several position marks, the last one wins.
        while (m.find()) {
            // The parser's marks already count from 1, so "line 2, column 4" is reported as is.
            line = Integer.parseInt(m.group(1));
            column = Integer.parseInt(m.group(2));
        }
        String reason = firstUsefulLine(raw);
        // Line stays -1 when no mark was found, and the position is then left out.
        if (line > 0) {
            return "Invalid syntax near line " + line + ", column " + column
                    + " (" + reason + "). Check for a missing quote, colon, or bad indentation.";
        }
        return "Invalid syntax (" + reason + "). Check for a missing quote, colon, or bad indentation.";
    }

    /**
     * Strips source-context lines ({@code in 'reader', line 3, column 7:})
     * and caret lines from the exception message, leaving the parser's
     * first informative line.
     */
    private static String firstUsefulLine(String raw) {
        // Splitting on "\n" alone is enough because trim drops a trailing "\r".
        for (String part : raw.split("\n")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()
                    && !trimmed.startsWith("in 'reader'")
                    && !isOnlyCaretChars(trimmed)) {
                return trimmed;
            }
        }
        // Reached when every line is blank, a reader context line or only carets.
        return "unknown reason";
    }

    private static boolean isOnlyCaretChars(String s) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '^') return false;
        }
        return true;
    }
}
