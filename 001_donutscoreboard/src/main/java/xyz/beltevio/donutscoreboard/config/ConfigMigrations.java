/*
 * Brings an existing config.yml or animations.yml up to the current schema, in place, then writes
 * it back. run reads the version stamp and refuses files that supported rejects. It applies each
 * versioned step newer than that stamp and, when config-revision is behind REVISION, rewrites
 * removed built-in tokens. It then fills in missing leaf defaults and restamps the file. Only when
 * anything changed does it copy the on-disk file into backups and replace it through a temporary
 * file.
 */
package xyz.beltevio.donutscoreboard.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Versioned migrations for existing user configuration. A file produced by a
 * newer plugin is never downgraded.
 */
public final class ConfigMigrations {

    /**
     * supported also accepts this value with ".1" appended.
     */
    public static final String CURRENT = "2.1";
    /** Board-content revision, independent of the schema version (config-version). */
    public static final int REVISION = 1;
    private static final String KEY = "config-version";
    /**
     * Milliseconds keep two backups taken within the same second from sharing a name.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private ConfigMigrations() {
    }

    public static Result run(File folder, String fileName, FileConfiguration config, InputStream defaults,
                             Logger log) {
        String from = version(config);
        List<String> changes = new ArrayList<>();
        if (!supported(config)) {
            // An unsupported file is returned untouched, with no changes and no backup.
            return new Result(false, from, from, List.of(), null);
        }

        if (fileName.equals("config.yml")) {
            // These keys are removed whatever the file's version.
            for (String stale : List.of("startup-banner", "date-format", "toggle-placeholder")) {
                if (config.contains(stale, true)) {
                    config.set(stale, null);
                    changes.add("removed " + stale);
                }
            }
        }

        // Numeric comparison, so "2.1.0" counts as current. "2.1.1" compares higher, so it is also
        // restamped.
        boolean stampChanged = compare(from, CURRENT) != 0;
        boolean refresh = config.getInt("config-revision", 0) < REVISION;
        // Steps are chosen by the original stamp. A 1.0 file runs every step, and the stamp is
        // advanced after each step.
        for (Step step : STEPS) {
            if (compare(from, step.version()) < 0) {
                step.apply().accept(config, changes);
                config.set(KEY, step.version());
            }
        }
        if (refresh) {
            // Files stamped 2.1.1 still get the revision bump but keep their tokens.
            if (fileName.equals("config.yml") && !from.equals("2.1.1")) {
                refreshTokens(config, changes);
            }
            config.set("config-revision", REVISION);
            changes.add("config-revision -> " + REVISION);
        }
        // Only missing keys are added; existing values are left untouched.
        if ((stampChanged || refresh) && defaults != null) {
            addMissingDefaults(config, defaults, changes);
        }
        // Set unconditionally, but it is persisted only if the changes list is non-empty. A
        // current file with no stale keys is not rewritten.
        config.set(KEY, CURRENT);
        if (stampChanged) {
            changes.add("config-version " + from + " -> " + CURRENT);
        }

        boolean changed = !changes.isEmpty();
        String backup = null;
        if (changed) {
            try {
                // The backup is taken before the save, so it holds the pre-migration file.
                backup = backup(folder, fileName, from);
                save(folder, fileName, config, from);
            } catch (Exception e) {
                throw new IllegalStateException("Could not write migrated " + fileName, e);
            }
        }
        return new Result(changed, from, CURRENT, List.copyOf(changes), backup);
    }

    /**
     * Rewrites removed built-in placeholders in board titles and lines: keyall
     * tokens point to the countdown placeholder and other removed built-ins
     * become 0, unless a custom placeholder of that name is defined.
     */
    private static void refreshTokens(FileConfiguration config, List<String> notes) {
        ConfigurationSection section = config.getConfigurationSection("scoreboards");
        if (section == null) {
            return;
        }
        // The note at the end is recorded whenever a scoreboards section exists, even if no token
        // was replaced.
        for (String name : section.getKeys(false)) {
            ConfigurationSection board = section.getConfigurationSection(name);
            if (board == null) {
                continue;
            }
            // A board with no title is given "DonutScoreboard", with tokens migrated.
            board.set("title", migrateTokens(board.getString("title", "DonutScoreboard"), config));
            List<?> lines = board.getList("lines");
            if (lines == null) {
                continue;
            }
            List<Object> converted = new ArrayList<>();
            for (Object line : lines) {
                // Map lines keep all their keys; only text is rewritten, and a missing text
                // becomes "".
                if (line instanceof Map<?, ?> map) {
                    Map<String, Object> copy = new java.util.LinkedHashMap<>();
                    map.forEach((k, v) -> copy.put(String.valueOf(k), v));
                    copy.put("text", migrateTokens(String.valueOf(copy.getOrDefault("text", "")), config));
                    converted.add(copy);
                } else {
                    converted.add(migrateTokens(String.valueOf(line), config));
                }
            }
            board.set("lines", converted);
        }
        notes.add("migrated removed built-ins and countdown placeholder");
    }

    /**
     * String.replace matches only the exact, case-sensitive %name% form. "%Player%" or
     * "%player_name%" is left alone.
     */
    private static String migrateTokens(String input, FileConfiguration config) {
        String result = input;
        for (String old : List.of("keyall", "donutscoreboard_keyall")) {
            // A custom definition under placeholders.<name> keeps the token as written.
            if (!config.contains("placeholders." + old)) {
                result = result.replace("%" + old + "%", "%donutscoreboard_keyall_countdown%");
            }
        }
        for (String deleted : List.of("player", "online", "max_players", "health", "food", "level",
                "money", "balance", "money_formatted", "group", "date", "time", "playtime",
                "kills", "deaths", "toggle_status", "scoreboard_name", "scoreboard_visible")) {
            if (!config.contains("placeholders." + deleted)) {
                result = result.replace("%" + deleted + "%", "0");
            }
        }
        return result;
    }

    // ------------------------------------------------------------------
    // Versioned steps, applied in order to files older than each step.
    // ------------------------------------------------------------------

    private static final List<Step> STEPS = List.of(
            new Step("2.0", ConfigMigrations::to20)
    );

    /**
     * A step applies to files whose stamp compares lower than version. After it runs, version
     * becomes the stamp.
     */
    private record Step(String version, BiConsumer<FileConfiguration, List<String>> apply) {
    }

    /** 2.0 : single board -> named boards, per-line conditions. */
    private static void to20(FileConfiguration config, List<String> notes) {
        ConfigurationSection legacy = config.getConfigurationSection("scoreboard");
        // Runs only when the file has no scoreboards key of its own, so an existing multi-board
        // layout is never overwritten.
        if (legacy != null && !config.contains("scoreboards", true)) {
            ConfigurationSection target = config.createSection("scoreboards.default");
            // Only the top-level keys of the legacy section are copied across.
            for (String key : legacy.getKeys(false)) {
                target.set(key, legacy.get(key));
            }
            if (!target.contains("condition", true)) {
                // An empty condition is written wherever none is set.
                target.set("condition", "");
            }
            config.set("scoreboard", null);
            notes.add("moved scoreboard -> scoreboards.default (first-match ordering is now available)");
        }

        ConfigurationSection boards = config.getConfigurationSection("scoreboards");
        if (boards == null) {
            return;
        }
        for (String name : boards.getKeys(false)) {
            ConfigurationSection board = boards.getConfigurationSection(name);
            if (board == null) {
                continue;
            }
            if (!board.contains("condition", true)) {
                board.set("condition", "");
                notes.add("added scoreboards." + name + ".condition");
            }
            // This runs for every board, including one moved from the legacy section just above.
            inlineConditions(board, name, notes);
        }
    }

    /**
     * Folds the position-keyed conditions map into per-line conditions and
     * removes the map.
     */
    private static void inlineConditions(ConfigurationSection board, String name, List<String> notes) {
        ConfigurationSection conditions = board.getConfigurationSection("conditions");
        if (conditions == null) {
            return;
        }
        // Without a lines list there is nothing to attach conditions to, so the map is simply
        // dropped.
        Object raw = board.get("lines");
        if (!(raw instanceof List<?> lines)) {
            board.set("conditions", null);
            return;
        }
        java.util.ArrayList<Object> converted = new java.util.ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            Object entry = lines.get(i);
            // Conditions are keyed by zero-based line index. With {"1": "x"} and lines ["a", "b"],
            // the result is ["a", {text: "b", condition: "x"}].
            String condition = conditions.getString(String.valueOf(i), "");
            if (condition.isEmpty()) {
                converted.add(entry);
                continue;
            }
            java.util.LinkedHashMap<String, Object> line = new java.util.LinkedHashMap<>();
            if (entry instanceof Map<?, ?> map) {
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    line.put(String.valueOf(e.getKey()), e.getValue());
                }
                // A condition already on the map line wins over the one from the conditions map.
                line.putIfAbsent("condition", condition);
            } else {
                line.put("text", entry == null ? "" : String.valueOf(entry));
                line.putIfAbsent("condition", condition);
            }
            converted.add(line);
        }
        board.set("lines", converted);
        board.set("conditions", null);
        notes.add("inlined scoreboards." + name + ".conditions into per-line conditions");
    }

    /**
     * Copies only leaf values from the bundled file whose path is absent in the user file.
     * contains(key, true) ignores defaults, so a key counts as present only if the file sets it.
     */
    private static void addMissingDefaults(FileConfiguration config, InputStream stream, List<String> notes) {
        YamlConfiguration defaults = new YamlConfiguration();
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            defaults.load(reader);
        } catch (Exception e) {
            // An unreadable bundled file adds nothing, and the migration carries on.
            return;
        }
        for (String key : defaults.getKeys(true)) {
            // Sections are skipped because their leaves are visited on their own. Entries under
            // scoreboards, placeholders and animations are never added, so user-defined maps stay
            // as the user left them.
            if (defaults.isConfigurationSection(key) || key.equals(KEY)
                    || config.contains(key, true) || key.startsWith("scoreboards.")
                    || key.startsWith("placeholders.") || key.startsWith("animations.")) {
                continue;
            }
            config.set(key, defaults.get(key));
            notes.add("added " + key);
        }
    }

    public static boolean supported(FileConfiguration config) {
        String version = version(config);
        // Files stamped 2.1.1 are accepted as well.
        return (compare(version, CURRENT) <= 0 || version.equals(CURRENT + ".1"))
                && config.getInt("config-revision", 0) <= REVISION;
    }

    /** Files without a valid stamp are treated as 1.0. */
    public static String version(FileConfiguration config) {
        String raw = rawVersion(config);
        if (raw == null || raw.isBlank()) {
            return "1.0";
        }
        String trimmed = raw.trim();
        // A numeric YAML value such as 2.1 is converted to the string "2.1". "v2" or "2.x" falls
        // back to "1.0".
        return trimmed.matches("\\d+(\\.\\d+)*") ? trimmed : "1.0";
    }

    private static String rawVersion(FileConfiguration config) {
        Object value = config.contains(KEY, true) ? config.get(KEY) : null;
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Compares dot-separated numbers part by part. Missing parts and non-numeric parts count as 0,
     * so compare("2.1", "2.1.0") is 0 and compare("2.1.1", "2.1") is 1.
     */
    static int compare(String first, String second) {
        String[] left = first.split("\\.");
        String[] right = second.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int a = i < left.length ? parse(left[i]) : 0;
            int b = i < right.length ? parse(right[i]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String backup(File folder, String fileName, String from) throws Exception {
        File original = new File(folder, fileName);
        // If the file is not yet on disk, there is nothing to copy and no backup path is reported.
        if (!original.isFile()) {
            return null;
        }
        Path dir = new File(folder, "backups").toPath();
        Files.createDirectories(dir);
        // Example: config.yml migrated from 1.0 is copied to backups/config-1.0-<timestamp>.yml.
        String name = fileName.replaceAll("\\.ya?ml$", "") + "-" + from + "-" + LocalDateTime.now().format(STAMP) + ".yml";
        Path target = dir.resolve(name);
        Files.copy(original.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        return "backups/" + name;
    }

    private static void save(File folder, String fileName, FileConfiguration config, String from) throws Exception {
        String yaml = config.saveToString();
        Path target = new File(folder, fileName).toPath();
        Path temporary = new File(folder, fileName + ".tmp").toPath();
        Files.createDirectories(target.getParent());
        // The temporary file is written in full first, so the real file is replaced only by
        // complete content.
        Files.writeString(temporary, yaml, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // Where an atomic move is refused, the file is still replaced, without that guarantee.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public record Result(boolean changed, String from, String to, List<String> changes, String backup) {
        public boolean migrated() {
            // false when only stale keys were removed from a file already at CURRENT.
            return changed && !from.equals(to);
        }
    }
}
