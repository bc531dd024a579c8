package xyz.beltevio.donutscoreboard.Managers;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

/**
 * Loads per-world scoreboard overrides from the custom_worlds/*.yml files in the data folder.
 *
 * <p>Each file is named after the Minecraft world it targets
 * (e.g. {@code skyblock.yml} → defines the scoreboard for the world "skyblock").</p>
 */
public class WorldConfigLoader {

    private static final String FOLDER_NAME = "custom_worlds";

    private final DonutScoreboard plugin;

    /**
     * All registered overrides, keyed by the world name the file targets.
     */
    private final ConcurrentHashMap<String, WorldOverride> overrides
            = new ConcurrentHashMap<>();

    public WorldConfigLoader(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    // ---------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------

    /**
     * Scans the custom_worlds folder and (re)loads all override files.
     * Creates the folder with an example file if it does not exist yet.
     * Always returns null; problems with single files are logged.
     */
    public String load() {
        // Cleared first so deleted files drop out. Other threads may see an empty or partial map
        // until the scan ends.
        overrides.clear();
        File folder = getOrCreateFolder();
        // Null when the path exists but is not a directory, or when it could not be created.
        if (folder == null) return null;

        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        // listFiles returns null on an I/O error. Either case leaves no overrides loaded.
        if (files == null || files.length == 0) return null;

        for (File file : files) {
            String fileName = file.getName();
            // The bundled example is never loaded as a world, in any letter case.
            if (fileName.equalsIgnoreCase("example.yml")) continue;
            // Strips the four-character extension and keeps the name's case: "Skyblock.YML"
            // targets "Skyblock". Lookups in getOverride are case-sensitive.
            String worldName = fileName.substring(0, fileName.length() - 4);
            WorldOverride override = loadOverrideFile(file, worldName);
            if (override != null) overrides.put(worldName, override);
        }
        return null;
    }

    // ---------------------------------------------------------------
    // Query
    // ---------------------------------------------------------------

    /**
     * Returns the {@link WorldOverride} for the given world name,
     * or {@code null} if this world uses the global scoreboard.
     */
    public WorldOverride getOverride(String worldName) {
        // ConcurrentHashMap rejects null keys, so a null name is answered here.
        if (worldName == null) return null;
        return overrides.get(worldName);
    }

    /** Returns the file that backs the override for {@code worldName}. */
    public File getWorldFile(String worldName) {
        return new File(plugin.getDataFolder(), FOLDER_NAME + "/" + worldName + ".yml");
    }

    /**
     * Reloads the override for a single world from its file.
     * If the file no longer exists the override is removed.
     */
    public void reloadWorldOverride(String worldName) {
        File file = getWorldFile(worldName);
        if (!file.exists()) { overrides.remove(worldName); return; }
        WorldOverride updated = loadOverrideFile(file, worldName);
        // A file that fails to parse or has no valid lines removes the override, so the world
        // returns to the global scoreboard.
        if (updated != null) overrides.put(worldName, updated);
        else overrides.remove(worldName);
    }

    /**
     * Persists a new title and line list for {@code worldName} by writing
     * to the corresponding {@code custom_worlds/<worldName>.yml} file.
     *
     * <p>Only {@code scoreboard.title} and {@code scoreboard.lines} are written.
     * Other sections in the file (e.g. {@code keyall-execute}) are preserved.
     * If the file does not yet exist this method returns {@code false}.</p>
     *
     * <p>Saves to a {@code .tmp} sibling then moves it over the target,
     * atomically where the file system supports it.</p>
     */
    public boolean saveWorldLines(String worldName, String title,
                                   List<LineEntry> lines) {
        File file = getWorldFile(worldName);
        // Only existing world files are updated; this never creates one.
        if (!file.exists()) return false;

        YamlConfiguration yaml;
        try { yaml = new YamlConfiguration(); yaml.load(file); }
        catch (Exception e) { return false; }

        // A null title keeps the title already in the file.
        if (title != null) yaml.set("scoreboard.title", title);
        yaml.set("scoreboard.lines", null);
        yaml.set("scoreboard.lines", LineEntry.serializeList(lines));
        return safeSaveYaml(yaml, file);
    }

    /**
     * Updates only the {@code scoreboard.title} key for {@code worldName}.
     * Returns {@code false} if no custom file exists for the world.
     */
    public boolean saveWorldTitle(String worldName, String title) {
        File file = getWorldFile(worldName);
        if (!file.exists()) return false;

        YamlConfiguration yaml;
        try { yaml = new YamlConfiguration(); yaml.load(file); }
        catch (Exception e) { return false; }

        yaml.set("scoreboard.title", title);
        return safeSaveYaml(yaml, file);
    }

    /** Number of loaded world overrides. */
    public int getLoadedCount() { return overrides.size(); }

    // ---------------------------------------------------------------
    // Inner data class
    // ---------------------------------------------------------------

    /** Overrides that a per-world file may supply. */
    public static class WorldOverride {
        /** Logical sidebar title. Always non-null (falls back to the world name). */
        public final String title;
        /** Ordered list of display lines. */
        public final List<LineEntry> lines;
        /** Per-line conditions: line index → expression. Never null. */
        public final Map<Integer, String> conditions;
        /** Keyall-execute config for this world; null if not present in the file. */
        public final KeyallExecuteConfig keyallExecute;

        WorldOverride(String title, List<LineEntry> lines,
                      Map<Integer, String> conditions,
                      KeyallExecuteConfig keyallExecute) {
            this.title           = title;
            // These are unmodifiable views, not copies. parseConfiguration always passes freshly
            // built collections, so nothing else holds them.
            this.lines           = Collections.unmodifiableList(lines);
            this.conditions      = Collections.unmodifiableMap(conditions);
            this.keyallExecute   = keyallExecute;
        }
    }

    /** Keyall-execute block from a world override file. */
    public static class KeyallExecuteConfig {
        public final boolean enabled;
        public final List<String> commands;
        public final boolean notifyActionbar;
        public final String notifyActionbarMsg;
        public final boolean notifyTitle;
        public final String notifyTitleMsg;
        public final String notifySubtitleMsg;
        public final int titleFadeIn;
        public final int titleStay;
        public final int titleFadeOut;
        public final boolean notifySound;
        public final String notifySoundName;

        KeyallExecuteConfig(boolean enabled, List<String> commands,
                             boolean notifyActionbar, String notifyActionbarMsg,
                             boolean notifyTitle, String notifyTitleMsg,
                             String notifySubtitleMsg,
                             int titleFadeIn, int titleStay, int titleFadeOut,
                             boolean notifySound, String notifySoundName) {
            this.enabled             = enabled;
            // Copied before wrapping, so later changes to the caller's list do not show here.
            this.commands            = Collections.unmodifiableList(new ArrayList<>(commands));
            this.notifyActionbar     = notifyActionbar;
            // Null strings become empty, so these fields are never null.
            this.notifyActionbarMsg  = notifyActionbarMsg  != null ? notifyActionbarMsg  : "";
            this.notifyTitle         = notifyTitle;
            this.notifyTitleMsg      = notifyTitleMsg      != null ? notifyTitleMsg      : "";
            this.notifySubtitleMsg   = notifySubtitleMsg   != null ? notifySubtitleMsg   : "";
            this.titleFadeIn         = titleFadeIn;
            this.titleStay           = titleStay;
            this.titleFadeOut        = titleFadeOut;
            this.notifySound         = notifySound;
            this.notifySoundName     = notifySoundName     != null ? notifySoundName     : "";
        }
    }

    // ---------------------------------------------------------------
    // Private helpers
    // ---------------------------------------------------------------

    private File getOrCreateFolder() {
        File folder = new File(plugin.getDataFolder(), FOLDER_NAME);
        if (!folder.exists()) {
            // The example is written only when the folder is first created. A failure there is
            // ignored and loading continues.
            folder.mkdirs();
            try { plugin.saveResource(FOLDER_NAME + "/example.yml", false); }
            catch (Exception ignored) {}
        }
        return folder.isDirectory() ? folder : null;
    }

    private WorldOverride loadOverrideFile(File file, String worldName) {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (InvalidConfigurationException e) {
            String problem = e.getMessage();
            // Only the first line of a multi-line parser message is logged.
            if (problem != null && problem.contains("\n"))
                problem = problem.substring(0, problem.indexOf("\n"));
            plugin.getLogger().warning(file.getName() + " has a YAML error: " + problem
                    + " - Fix the file and run /dsb reload.");
            return null;
        } catch (Exception e) {
            plugin.getLogger().warning(file.getName() + " could not be read: " + e.getMessage());
            return null;
        }

        return parseConfiguration(yaml, worldName, file.getName());
    }

    private WorldOverride parseConfiguration(YamlConfiguration yaml,
                                             String worldName, String fileName) {
        // Title - fall back to the world name
        String title = yaml.getString("scoreboard.title");
        // A missing or empty title falls back to the world name, keeping the title non-null.
        if (title == null || title.isEmpty()) title = worldName;

        // Lines
        Object rawLines = yaml.get("scoreboard.lines");
        List<LineEntry> lines = LineEntry.parseList(rawLines);

        // Conditions
        Map<Integer, String> conditions = new HashMap<>();
        ConfigurationSection condSec =
                yaml.getConfigurationSection("scoreboard.conditions");
        if (condSec != null) {
            for (String idxKey : condSec.getKeys(false)) {
                // Keys that are not integers are skipped.
                try { conditions.put(Integer.parseInt(idxKey),
                                      condSec.getString(idxKey, "")); }
                catch (NumberFormatException ignored) {}
            }
        }

        // Keyall-execute (present only when the file defines it)
        KeyallExecuteConfig keyallExecute = parseKeyallExecute(yaml);

        // A file with no valid lines is skipped (logs a warning so the user knows)
        if (lines.isEmpty()) {
            // An empty line list rejects the whole file, even when a title, conditions or
            // keyall-execute are present. load then stores no override for this world.
            plugin.getLogger().warning(fileName + " has no valid scoreboard lines and was skipped.");
            return null;
        }

        return new WorldOverride(title, lines, conditions, keyallExecute);
    }

    private KeyallExecuteConfig parseKeyallExecute(YamlConfiguration yaml) {
        // Without a keyall-execute key the override carries null. The defaults below match those
        // read in SettingsManager.loadSettings.
        if (!yaml.contains("keyall-execute")) return null;
        return new KeyallExecuteConfig(
            yaml.getBoolean("keyall-execute.enabled", false),
            yaml.getStringList("keyall-execute.commands"),
            yaml.getBoolean("keyall-execute.notify.actionbar-enabled", false),
            yaml.getString("keyall-execute.notify.actionbar-message", ""),
            yaml.getBoolean("keyall-execute.notify.title-enabled", false),
            yaml.getString("keyall-execute.notify.title-message", ""),
            yaml.getString("keyall-execute.notify.subtitle-message", ""),
            yaml.getInt("keyall-execute.notify.title-fade-in", 10),
            yaml.getInt("keyall-execute.notify.title-stay", 60),
            yaml.getInt("keyall-execute.notify.title-fade-out", 10),
            yaml.getBoolean("keyall-execute.notify.sound-enabled", false),
            yaml.getString("keyall-execute.notify.sound", "ENTITY_PLAYER_LEVELUP")
        );
    }

    /**
     * Saves {@code yaml} to {@code file}.
     * Writes to {@code <file>.tmp} first, then moves it over the target,
     * atomically where supported.
     *
     * @return {@code true} on success, {@code false} and logs on failure
     */
    private boolean safeSaveYaml(YamlConfiguration yaml, File file) {
        try {
            // The temp file sits in the target's directory so the move stays on one file system,
            // which an atomic rename needs.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            yaml.save(tmp);
            // Atomic move where supported; plain replacing move otherwise
            try {
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save " + file.getName() + ": " + e.getMessage());
            return false;
        }
    }
}
