/*
 * Reads the plugin's FileConfiguration into one immutable Snapshot in a single pass. Bad update
 * intervals, a non-positive keyall duration, invalid board ids, too many lines, a missing board or
 * a bad date pattern throw IllegalArgumentException. A malformed command alias or argument falls
 * back to a default. Boards come from the "scoreboards" section, or from a single legacy
 * "scoreboard" section named "default" when the first gives none. Lists and maps are stored as
 * unmodifiable copies.
 */
package xyz.beltevio.donutscoreboard.platform;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import xyz.beltevio.donutscoreboard.common.Conditions;

public final class Settings {
    /**
     * intervalTicks is -1 when the line sets no update-interval-ticks; otherwise it is at least 1.
     */
    public record Line(String text, Conditions.Condition condition, long intervalTicks) {}
    /**
     * intervalTicks is -1 when the board section has no update-interval-ticks key.
     */
    public record Board(String id, Conditions.Condition condition, String title, List<Line> lines, boolean numbersVisible, long intervalTicks) {}
    public record Feedback(boolean chat, String chatMessage, boolean actionbar, String actionbarMessage, boolean title, String titleMessage, String subtitleMessage, int fadeIn, int stay, int fadeOut, boolean sound, String soundName) {}
    public record Snapshot(boolean enabled, long updateTicks, long joinDelayTicks, long keyallDurationSeconds, List<String> disabledWorlds, List<String> autoDisableWorlds,
                           List<Board> boards, Map<String, String> placeholders, boolean toggleCommandEnabled, String toggleCommand, String togglePermission,
                           boolean defaultOn, String argEnable, String argDisable, Feedback enableFeedback, Feedback disableFeedback,
                           String toggleOn, String toggleOff, DateTimeFormatter dateFormat, boolean adaptiveRefresh,
                           long adaptiveMinimumTicks, boolean conflictAutoReapply, Map<String, Long> placeholderIntervals,
                           boolean keyallExecuteEnabled, List<String> keyallCommands, Feedback keyallFeedback) {}
    private Settings() {}
    public static Snapshot load(FileConfiguration c) {
        // update-interval is given in seconds and stored as ticks, so 1.0 becomes 20.
        long update = secondsToTicks(c.getDouble("update-interval", 1.0));
        // A negative join delay is raised to 0.
        long join = Math.max(0L, c.getLong("join-delay", 2L));
        long keyall = c.getLong("keyall-duration", 3_600L);
        if (keyall <= 0) throw new IllegalArgumentException("keyall-duration must be positive");
        List<Board> boards = readBoards(c);
        Map<String,String> placeholders = new LinkedHashMap<>();
        ConfigurationSection ph = c.getConfigurationSection("placeholders");
        if (ph != null) for (String key : ph.getKeys(false)) placeholders.put(key, String.valueOf(ph.get(key)));
        boolean adaptive = c.getBoolean("adaptive-refresh.enabled", true);
        // Clamped to the range 1 to update: with update 20, a setting of 40 gives 20 and a setting
        // of 0 gives 1.
        long adaptiveMin = Math.max(1L, Math.min(c.getLong("adaptive-refresh.minimum-interval-ticks", 1L), update));
        Map<String,Long> intervals = new LinkedHashMap<>();
        ConfigurationSection pi = c.getConfigurationSection("adaptive-refresh.placeholder-intervals");
        if (pi != null) for (String key : pi.getKeys(false)) {
            // Keys are lowercased and wrapped in percent signs, so "Player_Name" becomes
            // "%player_name%". If two keys normalize to the same token, the later one wins.
            String token = key.toLowerCase(Locale.ROOT);
            if (!token.startsWith("%")) token = "%" + token;
            if (!token.endsWith("%")) token = token + "%";
            // Each interval defaults to update and is clamped between adaptiveMin and update.
            intervals.put(token, Math.max(adaptiveMin, Math.min(pi.getLong(key, update), update)));
        }
        // The arguments are positional and must follow the Snapshot record's component order
        // exactly.
        return new Snapshot(c.getBoolean("enabled", true), update, join,
                keyall, List.copyOf(c.getStringList("disabled-worlds")), List.copyOf(c.getStringList("auto-disable-worlds")), boards, Collections.unmodifiableMap(placeholders),
                c.getBoolean("toggle.command-enabled", false), alias(c.getString("toggle.command", "sb")),
                c.getString("toggle.permission", "donutscoreboard.toggle"), c.getBoolean("toggle.default-on", true),
                arg(c.getString("toggle.args.enable", "enable"), "enable"), arg(c.getString("toggle.args.disable", "disable"), "disable"),
                feedback(c, "toggle.enable", true), feedback(c, "toggle.disable", false), c.getString("toggle-placeholder.format-on", "<green><bold>ON"),
                c.getString("toggle-placeholder.format-off", "<red><bold>OFF"), dateFormat(c.getString("date-format", "yyyy-MM-dd")),
                adaptive, adaptiveMin, c.getBoolean("adaptive-refresh.scoreboard-conflict-auto-reapply", true), Collections.unmodifiableMap(intervals),
                c.getBoolean("keyall-execute.enabled", false), List.copyOf(c.getStringList("keyall-execute.commands")),
                feedback(c, "keyall-execute.notify", false));
    }
    private static List<Board> readBoards(FileConfiguration c) {
        ConfigurationSection section = c.getConfigurationSection("scoreboards"); List<Board> boards = new ArrayList<>();
        if (section != null) for (String id : section.getKeys(false)) {
            // Ids may use only letters, digits, underscore and hyphen; any other character stops
            // loading.
            if (!id.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid scoreboard id: " + id);
            ConfigurationSection b = section.getConfigurationSection(id);
            if (b == null) throw new IllegalArgumentException("Scoreboard '" + id + "' must be a section");
            boards.add(board(id, b));
        }
        // The legacy section is used only when "scoreboards" is missing or produced no boards.
        if (boards.isEmpty()) {
            ConfigurationSection legacy = c.getConfigurationSection("scoreboard");
            if (legacy != null) boards.add(board("default", legacy));
        }
        if (boards.isEmpty()) throw new IllegalArgumentException("At least one scoreboard is required under scoreboards");
        return List.copyOf(boards);
    }
    private static Board board(String id, ConfigurationSection b) {
        Conditions.Condition condition = Conditions.parse(b.getString("condition", ""));
        String title = b.getString("title", "DonutScoreboard"); boolean numbers = b.getBoolean("numbers-visible", false);
        // An interval present but below 1 is raised to 1; an absent key gives -1.
        long interval = b.contains("update-interval-ticks") ? Math.max(1L, b.getLong("update-interval-ticks")) : -1L;
        // More than 15 lines fails the whole load instead of trimming the list.
        List<Line> lines = lines(b.get("lines"), b.getConfigurationSection("conditions")); if (lines.size() > 15) throw new IllegalArgumentException("Scoreboard '" + id + "' has more than 15 lines");
        return new Board(id, condition, title, lines, numbers, interval);
    }
    private static List<Line> lines(Object raw, ConfigurationSection legacyConditions) {
        List<Line> lines = new ArrayList<>();
        // A "lines" value that is not a list gives a board with no lines.
        if (raw instanceof List<?> list) for (int i = 0; i < list.size(); i++) {
            Object entry = list.get(i); String text = ""; String condition = ""; long interval = -1L;
            if (entry instanceof Map<?, ?> map) {
                text = map.get("text") == null ? "" : String.valueOf(map.get("text"));
                condition = map.get("condition") == null ? "" : String.valueOf(map.get("condition"));
                // Only a numeric interval is used; any other value leaves the line at -1.
                Object ticks = map.get("update-interval-ticks"); if (ticks instanceof Number n) interval = Math.max(1L, n.longValue());
            } else if (entry != null) text = String.valueOf(entry);
            // The legacy "conditions" section is keyed by line index ("0", "1", and so on) and
            // applies only when the entry has no condition of its own.
            if (legacyConditions != null && condition.isEmpty()) condition = legacyConditions.getString(String.valueOf(i), "");
            lines.add(new Line(text, Conditions.parse(condition), interval));
        }
        return List.copyOf(lines);
    }
    /**
     * Reads one feedback block under path. Only chat-enabled takes its default from the caller:
     * true for toggle enable, false for toggle disable and keyall notify.
     */
    private static Feedback feedback(FileConfiguration c, String path, boolean chatDefault) {
        return new Feedback(c.getBoolean(path + ".chat-enabled", chatDefault), c.getString(path + ".chat-message", ""),
                c.getBoolean(path + ".actionbar-enabled", false), c.getString(path + ".actionbar-message", ""),
                c.getBoolean(path + ".title-enabled", false), c.getString(path + ".title-message", ""),
                c.getString(path + ".subtitle-message", ""), c.getInt(path + ".title-fade-in", 10),
                c.getInt(path + ".title-stay", 40), c.getInt(path + ".title-fade-out", 10),
                c.getBoolean(path + ".sound-enabled", false), c.getString(path + ".sound", "ENTITY_EXPERIENCE_ORB_PICKUP"));
    }
    /**
     * Accepts 0.05 to 60 seconds and rejects NaN and infinity. Values are rounded to ticks, so
     * 0.05 gives 1, 0.07 gives round(1.4) = 1, and 60 gives 1200.
     */
    private static long secondsToTicks(double seconds) { if (!Double.isFinite(seconds) || seconds < .05 || seconds > 60) throw new IllegalArgumentException("update-interval must be 0.05-60 seconds"); return Math.max(1L, Math.round(seconds * 20D)); }
    /**
     * The value is trimmed and lowercased, then must be 1 to 32 characters from a-z, 0-9,
     * underscore or hyphen; " SB " gives "sb", and "my cmd" falls back to "sb".
     */
    private static String alias(String raw) { String s = raw == null ? "sb" : raw.trim().toLowerCase(Locale.ROOT); return s.matches("[a-z0-9_-]{1,32}") ? s : "sb"; }
    /**
     * After trimming and lowercasing, the value must be letters only: "Enable" becomes "enable",
     * while "on!" or an empty value gives the fallback.
     */
    private static String arg(String raw, String fallback) { String s = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT); return s.matches("[a-z]+") ? s : fallback; }
    /**
     * Any pattern error is rethrown as IllegalArgumentException naming the pattern; the original
     * exception is not attached.
     */
    private static DateTimeFormatter dateFormat(String pattern) { try { return DateTimeFormatter.ofPattern(pattern); } catch (final Exception ex) { throw new IllegalArgumentException("Invalid date-format: " + pattern); } }
}
