package xyz.beltevio.donutscoreboard.platform;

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
 * Versioned config migrations. Every config file carries
 * `config-version: "major.minor"`. On load, a file older than {@link #CURRENT}
 * is upgraded in place: steps run in order, missing default keys are added, the
 * version is stamped, and the original file is backed up to backups/ before the
 * converted copy is written.
 *
 * Every conversion records a note that is returned in the {@link Result}, and a
 * file without comments gets a short header explaining why it changed.
 */
public final class ConfigMigrations {

    /** Config schema version this build writes. */
    public static final String CURRENT = "2.0";

    private static final String KEY = "config-version";
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    public record Result(boolean changed, String from, String to, List<String> changes, String backup) {
        public boolean migrated() {
            // When the file is newer than this build, from equals to, so this reports false.
            return changed && !from.equals(to);
        }
    }

    /** One step per schema bump; runs when the file is older than {@code version}. */
    private record Step(String version, BiConsumer<FileConfiguration, List<String>> apply) {}

    /**
     * Keep steps in ascending version order. Each runs only for files older than its version.
     */
    private static final List<Step> STEPS = List.of(
            new Step("2.0", ConfigMigrations::to20)
    );

    private ConfigMigrations() {
    }

    /**
     * Bring a config up to {@link #CURRENT}.
     *
     * @param folder   plugin data folder; backups and the rewritten file go here
     * @param fileName e.g. {@code config.yml}
     * @param config   the in-memory config, mutated in place
     * @param defaults the bundled default resource, or null to skip key backfill
     * @param log      logger for the migration summary, or null to stay quiet
     */
    public static Result run(File folder, String fileName, FileConfiguration config, InputStream defaults, Logger log) {
        String from = version(config);
        List<String> changes = new ArrayList<>();

        // A newer file gets no rewrite and no backup, and its version is reported back unchanged.
        if (compare(from, CURRENT) > 0) {
            if (log != null) {
                log.warning(fileName + " was written by a newer DonutScoreboard (config-version " + from
                        + ", this build understands " + CURRENT + "). Leaving it untouched.");
            }
            return new Result(false, from, from, List.of(), null);
        }

        // compare treats "2" and "2.0" as equal, so such a file is not restamped.
        boolean restamp = compare(from, CURRENT) != 0;
        for (Step step : STEPS) {
            if (compare(from, step.version()) < 0) {
                step.apply().accept(config, changes);
                // Stamping after each step keeps the recorded version in step with what has been
                // applied.
                config.set(KEY, step.version());
            }
        }

        // Defaults are backfilled only on a version bump. Keys a user removes from a current file
        // stay removed.
        if (restamp && defaults != null) {
            addMissingDefaults(config, defaults, changes);
        }

        // Set even when nothing changed. It is then only in memory, since saving requires a
        // non-empty change list.
        config.set(KEY, CURRENT);
        if (restamp) {
            changes.add(KEY + " " + from + " -> " + CURRENT);
        }

        boolean changed = !changes.isEmpty();
        String backup = null;
        if (changed) {
            try {
                // The backup is taken before the overwrite. Any I/O failure aborts the load
                // instead of continuing half-migrated.
                backup = backup(folder, fileName, from);
                save(folder, fileName, config, from);
            } catch (Exception e) {
                throw new IllegalStateException("Could not write migrated " + fileName, e);
            }
            if (log != null) {
                log.info("Updated " + fileName + " " + from + " -> " + CURRENT
                        + (backup == null ? "" : " (backup: " + backup + ")"));
            }
        }
        return new Result(changed, from, CURRENT, List.copyOf(changes), backup);
    }

    // ---- 2.0 -----------------------------------------------------------------

    private static void to20(FileConfiguration config, List<String> notes) {
        // (1) single `scoreboard` block -> `scoreboards.default`.
        ConfigurationSection legacy = config.getConfigurationSection("scoreboard");
        // When both blocks exist, the legacy scoreboard block is left as it is.
        if (legacy != null && !config.contains("scoreboards", true)) {
            ConfigurationSection target = config.createSection("scoreboards.default");
            for (String key : legacy.getKeys(false)) {
                // Copies only top-level keys. Nested sections go across as values.
                target.set(key, legacy.get(key));
            }
            if (!target.contains("condition", true)) {
                target.set("condition", "");
            }
            config.set("scoreboard", null);
            notes.add("moved scoreboard -> scoreboards.default (first-match ordering is now available)");
        }

        // (2) shared `conditions` by line index -> inline `condition` on the line.
        ConfigurationSection boards = config.getConfigurationSection("scoreboards");
        if (boards == null) {
            return;
        }
        for (String id : boards.getKeys(false)) {
            ConfigurationSection board = boards.getConfigurationSection(id);
            if (board == null) {
                continue;
            }
            if (!board.contains("condition", true)) {
                board.set("condition", "");
                notes.add("added scoreboards." + id + ".condition");
            }
            inlineConditions(board, id, notes);
        }
    }

    private static void inlineConditions(ConfigurationSection board, String id, List<String> notes) {
        ConfigurationSection conditions = board.getConfigurationSection("conditions");
        if (conditions == null) {
            return;
        }

        Object raw = board.get("lines");
        if (raw instanceof List<?> lines) {
            List<Object> converted = new ArrayList<>(lines.size());
            for (int i = 0; i < lines.size(); i++) {
                Object entry = lines.get(i);
                // Conditions are keyed by the zero-based line index as a string, e.g. "0" for the
                // first line.
                String condition = conditions.getString(String.valueOf(i), "");
                if (condition.isEmpty()) {
                    converted.add(entry);
                    continue;
                }
                Map<String, Object> line = new LinkedHashMap<>();
                // Map-form lines keep their keys. The inlined condition replaces any condition
                // already there.
                if (entry instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> e : map.entrySet()) {
                        line.put(String.valueOf(e.getKey()), e.getValue());
                    }
                    line.put("condition", condition);
                } else {
                    // A null line becomes empty text so the map always carries text.
                    line.put("text", entry == null ? "" : String.valueOf(entry));
                    line.put("condition", condition);
                }
                converted.add(line);
            }
            board.set("lines", converted);
            board.set("conditions", null);
            notes.add("inlined scoreboards." + id + ".conditions into per-line conditions");
            return;
        }
        // No list form to attach to. Drop the orphaned block; the values are in
        // the backup copy.
        board.set("conditions", null);
    }

    // ---- key backfill --------------------------------------------------------

    private static void addMissingDefaults(FileConfiguration config, InputStream stream, List<String> notes) {
        YamlConfiguration defaults = new YamlConfiguration();
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            defaults.load(reader);
        } catch (Exception e) {
            // Unreadable defaults skip backfill silently, and the rest of the migration still
            // runs.
            return;
        }
        for (String key : defaults.getKeys(true)) {
            // Only leaf keys are copied, so adding one never replaces a whole user section. The
            // version key is set separately.
            if (defaults.isConfigurationSection(key) || key.equals(KEY)) {
                continue;
            }
            if (!config.contains(key, true)) {
                config.set(key, defaults.get(key));
                notes.add("added " + key);
            }
        }
    }

    // ---- version helpers -----------------------------------------------------

    public static String version(FileConfiguration config) {
        String raw = rawVersion(config);
        // A missing, blank or non-numeric version counts as 1.0 and gets every step, e.g.
        // "2.0-beta" becomes 1.0.
        if (raw == null || raw.isBlank()) {
            return "1.0";
        }
        String cleaned = raw.trim();
        if (!cleaned.matches("\\d+(\\.\\d+)*")) {
            return "1.0";
        }
        return cleaned;
    }

    private static String rawVersion(FileConfiguration config) {
        Object value = config.contains(KEY, true) ? config.get(KEY) : null;
        return value == null ? null : String.valueOf(value);
    }

    /** Dot-separated numeric compare. Missing parts count as 0. */
    static int compare(String a, String b) {
        // "2" equals "2.0" here, and a non-numeric part such as "x" counts as 0.
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        int length = Math.max(left.length, right.length);
        for (int i = 0; i < length; i++) {
            int x = i < left.length ? parse(left[i]) : 0;
            int y = i < right.length ? parse(right[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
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

    // ---- io ------------------------------------------------------------------

    private static String backup(File folder, String fileName, String from) throws Exception {
        File original = new File(folder, fileName);
        if (!original.isFile()) {
            // With no file on disk there is nothing to copy, and the result carries a null backup.
            return null;
        }
        Path dir = new File(folder, "backups").toPath();
        Files.createDirectories(dir);
        // Strips .yml or .yaml, e.g. config.yml from 1.0 becomes config-1.0-<yyyyMMdd-HHmmss>.yml.
        // Two runs in the same second overwrite each other.
        String name = fileName.replaceAll("\\.ya?ml$", "")
                + "-" + from + "-" + LocalDateTime.now().format(STAMP) + ".yml";
        Path target = dir.resolve(name);
        Files.copy(original.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        return "backups/" + name;
    }

    private static void save(File folder, String fileName, FileConfiguration config, String from) throws Exception {
        // When the serialized config carries no comments, prepend a short note
        // explaining why the file changed.
        String yaml = config.saveToString();
        // The header is added only when no line is a comment, so existing comments are not joined
        // by a second note.
        if (!yaml.lines().anyMatch(l -> l.stripLeading().startsWith("#"))) {
            yaml = "# DonutScoreboard " + CURRENT + " - migrated from " + KEY + " " + from + ".\n"
                    + "# Your values were kept. A timestamped copy of the old file is in backups/.\n"
                    + yaml;
        }

        // Write to a sibling temp file and swap it in.
        Path target = new File(folder, fileName).toPath();
        Path temp = new File(folder, fileName + ".tmp").toPath();
        Files.createDirectories(target.getParent());
        Files.writeString(temp, yaml, StandardCharsets.UTF_8);
        try {
            // An atomic move means readers never see a half-written file. The plain move covers
            // file systems that refuse atomic moves.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
