/*
 * Reads config.yml into the plugin's cached settings and keeps the hidden-player toggle list in
 * toggles.dat. loadSettings reads each section, clamps values to safe ranges and pushes the
 * results into setters on the plugin. It also reloads the auto-world patterns and updates the
 * numbers-visible flag when those managers exist. validateConfig parses the file separately, so a
 * YAML error can be reported before settings are loaded. loadToggles records the toggle file that
 * saveToggles later writes to, so it has to run first.
 */
package xyz.beltevio.donutscoreboard.Managers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.Utils.ConfigErrorUtil;

public class SettingsManager {

    private final DonutScoreboard plugin;

    public SettingsManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    // ---------------------------------------------------------------
    // Server version detection
    // ---------------------------------------------------------------

    public void detectServerVersion() {
        String version = Bukkit.getVersion();
        String bv = Bukkit.getBukkitVersion();
        // The checks run in order and the first match wins; any server whose version string
        // matches none of them is reported as Bukkit.
        if (version.contains("Paper")) {
            plugin.setServerVersion("Paper " + bv);
        } else if (version.contains("Purpur")) {
            plugin.setServerVersion("Purpur " + bv);
        } else if (version.contains("Spigot")) {
            plugin.setServerVersion("Spigot " + bv);
        } else {
            plugin.setServerVersion("Bukkit " + bv);
        }
    }

    // ---------------------------------------------------------------
    // config.yml loading
    // ---------------------------------------------------------------

    public void loadSettings() {

        // Enabled flag
        plugin.setPluginEnabledFlag(plugin.getConfig().getBoolean("enabled", true));

        int seconds = plugin.getConfig().getInt("update-interval", 1);
        // The interval is given in seconds and stored in ticks at 20 per second. For example, 2
        // becomes 40 ticks, and 0 or a negative value becomes 1 tick.
        plugin.setUpdateInterval(Math.max(1L, seconds * 20L));
        // Values below 1 are raised to 1. Unlike update-interval, this value is not multiplied by
        // 20.
        plugin.setJoinDelay(Math.max(1L, plugin.getConfig().getLong("join-delay", 2L)));
        plugin.setKeyallDurationInternal(Math.max(1, plugin.getConfig().getInt("keyall-duration", 3600)));
        plugin.setCachedLines(readLineEntries());
        plugin.setCachedConditions(readConditions());

        // Toggle config
        String raw = plugin.getConfig().getString("toggle.command", "sb");
        plugin.setCommandAlias(validateAlias(raw));

        String rawEnable  = plugin.getConfig().getString("toggle.args.enable",  "enable");
        String rawDisable = plugin.getConfig().getString("toggle.args.disable", "disable");
        // Only purely alphabetic values are accepted, and they are lowercased. For example, "On"
        // becomes "on", while "on1", an empty string or null falls back to the default.
        plugin.setToggleArgEnable (rawEnable  != null && rawEnable.matches("[a-zA-Z]+")  ? rawEnable.toLowerCase()  : "enable");
        plugin.setToggleArgDisable(rawDisable != null && rawDisable.matches("[a-zA-Z]+") ? rawDisable.toLowerCase() : "disable");

        // Disabled worlds
        plugin.getDisabledWorlds().clear();
        // The set is cleared first, so a reload replaces the disabled worlds rather than adding to
        // them.
        plugin.getDisabledWorlds().addAll(plugin.getConfig().getStringList("disabled-worlds"));

        // Keyall-execute
        plugin.setKeyallExecuteEnabledInternal(plugin.getConfig().getBoolean("keyall-execute.enabled", false));
        plugin.setKeyallExecuteCommandsInternal(plugin.getConfig().getStringList("keyall-execute.commands"));
        plugin.setKeyallNotifyActionbar(plugin.getConfig().getBoolean("keyall-execute.notify.actionbar-enabled", false));
        plugin.setKeyallNotifyActionbarMsg(plugin.getConfig().getString("keyall-execute.notify.actionbar-message", ""));
        plugin.setKeyallNotifyTitle(plugin.getConfig().getBoolean("keyall-execute.notify.title-enabled", false));
        plugin.setKeyallNotifyTitleMsg(plugin.getConfig().getString("keyall-execute.notify.title-message", ""));
        plugin.setKeyallNotifySubtitleMsg(plugin.getConfig().getString("keyall-execute.notify.subtitle-message", ""));
        plugin.setKeyallNotifyFadeIn(plugin.getConfig().getInt("keyall-execute.notify.title-fade-in", 10));
        plugin.setKeyallNotifyStay(plugin.getConfig().getInt("keyall-execute.notify.title-stay", 60));
        plugin.setKeyallNotifyFadeOut(plugin.getConfig().getInt("keyall-execute.notify.title-fade-out", 10));
        plugin.setKeyallNotifySound(plugin.getConfig().getBoolean("keyall-execute.notify.sound-enabled", false));
        plugin.setKeyallNotifySoundName(plugin.getConfig().getString("keyall-execute.notify.sound", "ENTITY_PLAYER_LEVELUP"));

        // Toggle placeholder
        plugin.setToggleFormatOn(plugin.getConfig().getString("toggle-placeholder.format-on", "&a&lON"));
        plugin.setToggleFormatOff(plugin.getConfig().getString("toggle-placeholder.format-off", "&c&lOFF"));
        plugin.setAdaptiveRefreshEnabled(plugin.getConfig().getBoolean("adaptive-refresh.enabled", true));
        long minimumAdaptive = plugin.getConfig().getLong("adaptive-refresh.minimum-interval-ticks", 1L);
        // This must run before readAdaptivePlaceholderIntervals, which reads it. It is clamped to
        // between 1 and the update interval. For example, with an update interval of 20, a
        // configured 50 becomes 20 and 0 becomes 1.
        plugin.setAdaptiveMinimumIntervalTicks(Math.max(1L, Math.min(minimumAdaptive, plugin.getUpdateInterval())));
        plugin.setSlowRefreshWarningMs(Math.max(1L, plugin.getConfig().getLong("adaptive-refresh.slow-refresh-warning-ms", 25L)));
        plugin.setScoreboardConflictAutoReapply(plugin.getConfig().getBoolean("adaptive-refresh.scoreboard-conflict-auto-reapply", true));
        plugin.setAdaptivePlaceholderIntervals(readAdaptivePlaceholderIntervals());

        // Auto-disable world patterns, loaded before the board refresh below reads them
        if (plugin.getAutoWorldManager() != null) plugin.getAutoWorldManager().load();

        // Numbers visible
        if (plugin.getScoreboardManager() != null) {
            plugin.getScoreboardManager().setScoreboardNumbersVisible(
                plugin.getConfig().getBoolean("scoreboard.numbers-visible", false));
        }
    }

    // ---------------------------------------------------------------
    // Conditions and lines readers
    // ---------------------------------------------------------------

    public Map<Integer, String> readConditions() {
        // Missing sections and keys that are not integers give an empty map or skipped entries,
        // never an exception.
        Map<Integer, String> map = new HashMap<>();
        ConfigurationSection condSec = plugin.getConfig().getConfigurationSection("scoreboard.conditions");
        if (condSec == null) return map;
        // getKeys(false) returns only the direct children, so each key is a line index such as
        // "3". A key such as "abc" fails to parse and is dropped.
        for (String idxKey : condSec.getKeys(false)) {
            try {
                int idx = Integer.parseInt(idxKey);
                map.put(idx, condSec.getString(idxKey, ""));
            } catch (NumberFormatException ignored) {}
        }
        return map;
    }

    public List<LineEntry> readLineEntries() {
        Object raw = plugin.getConfig().get("scoreboard.lines");
        return LineEntry.parseList(raw);
    }

    // ---------------------------------------------------------------
    // Alias validator
    // ---------------------------------------------------------------

    public String validateAlias(String raw) {
        if (raw == null) return "sb";
        String c = raw.trim().toLowerCase();
        // An alias must be 1 to 10 lowercase letters after trimming and lowercasing. For example,
        // " SB " becomes "sb", while "my-board" or an 11-letter name falls back to "sb".
        if (c.isEmpty() || c.length() > 10 || !c.matches("[a-z]+")) return "sb";
        return c;
    }

    // ---------------------------------------------------------------
    // Per-world check
    // ---------------------------------------------------------------

    public boolean isWorldDisabled(World world) {
        // A null world is treated as enabled. The match is on the exact world name.
        return world != null && plugin.getDisabledWorlds().contains(world.getName());
    }

    public boolean canView(Player player) {
        return player.hasPermission("donutscoreboard.view");
    }

    // ---------------------------------------------------------------
    // Config validation
    // ---------------------------------------------------------------

    /** Returns null if config.yml is valid, or a user-facing error message. */
    public String validateConfig() {
        File file = new File(plugin.getDataFolder(), "config.yml");
        // When the file is missing, the default file is written and reloaded, and the config
        // counts as valid.
        if (!file.exists()) {
            plugin.saveDefaultConfig();
            plugin.reloadConfig();
            return null;
        }
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            // The file is parsed into a throwaway configuration only to detect syntax errors, so
            // the plugin's loaded config is not changed here.
            yaml.load(file);
            return null;
        } catch (InvalidConfigurationException ex) {
            return ConfigErrorUtil.friendlyYamlError(ex);
        } catch (Exception ex) {
            return "Cannot read config.yml: " + ex.getMessage();
        }
    }

    // ---------------------------------------------------------------
    // Toggle persistence
    // ---------------------------------------------------------------

    public void loadToggles() {
        File f = new File(plugin.getDataFolder(), "toggles.dat");
        // The file is recorded even when it doesn't exist yet, so saveToggles has a target to
        // write to.
        plugin.setToggleFile(f);
        if (!f.exists()) return;
        // UUIDs are added to the existing hidden set without clearing it first, so entries already
        // in memory are kept.
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty()) {
                    // Lines that are not valid UUIDs are skipped one at a time, so a single bad
                    // line doesn't stop the rest from loading.
                    try { plugin.getHiddenPlayers().add(UUID.fromString(line)); }
                    catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    public void saveToggles() {
        StringBuilder sb = new StringBuilder();
        // Writes one UUID per line, the same layout that loadToggles reads back.
        for (UUID id : plugin.getHiddenPlayers()) sb.append(id).append('\n');
        plugin.safeWriteFile(plugin.getToggleFile(), sb.toString());
    }

    public void saveDisabledWorlds() {
        // The disabled worlds are copied into a new list before being stored in the config, then
        // the whole config is saved.
        plugin.getConfig().set("disabled-worlds", new ArrayList<>(plugin.getDisabledWorlds()));
        plugin.saveConfig();
    }

    private Map<String, Long> readAdaptivePlaceholderIntervals() {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("adaptive-refresh.placeholder-intervals");
        if (section == null) return Collections.emptyMap();

        Map<String, Long> map = new HashMap<>();
        for (String key : section.getKeys(false)) {
            String normalized = normalizePlaceholderToken(key);
            // A key with no numeric value falls back to the update interval.
            long value = section.getLong(key, plugin.getUpdateInterval());
            // Each value is clamped between the adaptive minimum and the update interval. For
            // example, with a minimum of 5 and an interval of 20, 100 becomes 20 and 2 becomes 5.
            value = Math.max(plugin.getAdaptiveMinimumIntervalTicks(), Math.min(value, plugin.getUpdateInterval()));
            map.put(normalized, value);
        }
        return map;
    }

    private String normalizePlaceholderToken(String input) {
        // Keys are stored in a fixed form so that lookups can match. For example, " Player_Name "
        // becomes "%player_name%", and null becomes "%%".
        String value = input == null ? "" : input.trim().toLowerCase();
        if (!value.startsWith("%")) value = "%" + value;
        if (!value.endsWith("%")) value = value + "%";
        return value;
    }
}
