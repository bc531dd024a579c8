/*
 * Loads config.yml and animations.yml from the plugin folder, creating either from its bundled
 * resource when absent. load rejects files from a newer plugin and checks settings and animations
 * on the files as read. It then migrates both files through ConfigMigrations, which may rewrite
 * them on disk. Finally it parses settings and animations again from the migrated YAML, and
 * returns them with the config.
 */
package xyz.beltevio.donutscoreboard.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

import xyz.beltevio.donutscoreboard.common.Animations;
import xyz.beltevio.donutscoreboard.storage.AtomicFiles;

public final class ConfigurationService {

    private final Path folder;
    /**
     * Maps a file name to its bundled resource stream; the stream may be null.
     */
    private final Function<String, InputStream> resources;

    public ConfigurationService(Path folder, Function<String, InputStream> resources) {
        this.folder = folder;
        this.resources = resources;
    }

    public Loaded load() throws Exception {
        Files.createDirectories(folder);
        YamlConfiguration config = read("config.yml");
        YamlConfiguration animations = read("animations.yml");
        // Both version checks happen before any migration, so a newer file aborts loading and
        // leaves both files unwritten.
        checkVersion(config);
        checkVersion(animations);
        // The result is discarded; the call only has to complete for loading to go on.
        Settings.load(config);
        // Animations, like settings, are checked on the pre-migration file and loaded a second
        // time after migration.
        animations(animations);
        // A null stream is allowed: try-with-resources skips closing it, and run then adds no
        // defaults.
        try (InputStream bundled = resources.apply("config.yml")) {
            ConfigMigrations.run(folder.toFile(), "config.yml", config, bundled, null);
        }
        try (InputStream bundled = resources.apply("animations.yml")) {
            ConfigMigrations.run(folder.toFile(), "animations.yml", animations, bundled, null);
        }
        return new Loaded(config, Settings.load(config), animations(animations));
    }

    private YamlConfiguration read(String name) throws Exception {
        Path file = folder.resolve(name);
        if (!Files.exists(file)) {
            reset(name);
        }
        // Checked after any reset, so a link found here was already present.
        if (Files.isSymbolicLink(file)) {
            throw new IOException("Symbolic links are not supported");
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file.toFile());
        return yaml;
    }

    public void reset(String name) throws IOException {
        // Only these two names can be reset, so the name cannot point at any other path under the
        // folder.
        if (!name.equals("config.yml") && !name.equals("animations.yml")) {
            throw new IOException("Unsupported file");
        }
        try (InputStream resource = resources.apply(name)) {
            if (resource == null) {
                throw new IOException("Missing resource: " + name);
            }
            Path target = folder.resolve(name);
            if (Files.exists(target)) {
                Path backups = folder.resolve("backups");
                Files.createDirectories(backups);
                // createTempFile picks a fresh name with a name-reset- prefix, so repeated resets
                // keep every earlier copy.
                Files.copy(target, Files.createTempFile(backups, name + "-reset-", ".yml"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            AtomicFiles.write(target, resource.readAllBytes());
        }
    }

    public static void checkVersion(YamlConfiguration config) {
        if (!ConfigMigrations.supported(config)) {
            throw new IllegalArgumentException("Configuration was created by a newer plugin version");
        }
    }

    public static Animations animations(YamlConfiguration yaml) {
        ConfigurationSection section = yaml.getConfigurationSection("animations");
        LinkedHashMap<String, Animations.Animation> result = new LinkedHashMap<>();
        if (section != null) {
            for (String name : section.getKeys(false)) {
                ConfigurationSection animation = section.getConfigurationSection(name);
                // Names are limited to letters, digits, underscores and hyphens. A non-section
                // entry fails here as well.
                if (animation == null || !name.matches("[A-Za-z0-9_-]+")) {
                    throw new IllegalArgumentException("Invalid animation: " + name);
                }
                // A missing interval defaults to 10, while 0 or a negative value is rejected.
                long interval = animation.getLong("interval", 10L);
                if (interval < 1L) {
                    throw new IllegalArgumentException("Animation interval must be positive: " + name);
                }
                // A missing frames list becomes empty. LinkedHashMap keeps the file's order of
                // animations.
                result.put(name, new Animations.Animation(interval, animation.getStringList("frames")));
            }
        }
        return new Animations(result);
    }

    /**
     * yaml is the migrated config, and settings and animations are parsed from the migrated files.
     */
    public record Loaded(YamlConfiguration yaml, Settings.Snapshot settings, Animations animations) {
    }
}
