// Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration: a root section with defaults, read from and written to files.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private ConfigurationSection defaults;

    public YamlConfigurationOptions options() { return options; }
    public ConfigurationSection getDefaults() { return defaults; }
    /**
     * A null argument is stored and clears the defaults; Bukkit rejects null here.
     */
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    public abstract String saveToString();
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        if (file.getAbsoluteFile().getParentFile() != null) Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
    public void load(File file) throws IOException, InvalidConfigurationException { load(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)); }
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder(); char[] buffer = new char[8192]; int n;
        try (reader) { while ((n = reader.read(buffer)) > 0) text.append(buffer, 0, n); }
        loadFromString(text.toString());
    }
}
