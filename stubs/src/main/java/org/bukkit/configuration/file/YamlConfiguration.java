// Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration, over SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    @Override public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setIndent(2); options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK); options.setSplitLines(false);
        Representer representer = new Representer(options) {{
            // Only sections get a custom form; Bukkit's representer also writes
            // ConfigurationSerializable objects as maps tagged with a "==" key.
            multiRepresenters.put(ConfigurationSection.class, data -> representMapping(Tag.MAP, ((ConfigurationSection) data).getValues(false), DumperOptions.FlowStyle.BLOCK));
        }};
        String dump = new Yaml(representer, options).dump(getValues(false));
        if (dump.equals("{}\n")) dump = "";
        StringBuilder header = new StringBuilder();
        if (options().header() != null && !options().header().isEmpty())
            for (String line : options().header().split("\n", -1)) header.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        return header.length() == 0 ? dump : header.append('\n').append(dump).toString();
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions options = new LoaderOptions();
        options.setMaxAliasesForCollections(Integer.MAX_VALUE); options.setCodePointLimit(Integer.MAX_VALUE);
        Object input;
        // SafeConstructor keeps such maps as plain maps, so nothing is deserialized, and comments
        // are dropped, where Bukkit reads a leading comment block back into the header.
        try { input = new Yaml(new SafeConstructor(options)).load(contents); }
        catch (YAMLException e) { throw new InvalidConfigurationException(e); }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (input != null) convert((Map<?, ?>) input, this);
    }
    private static void convert(Map<?, ?> input, ConfigurationSection section) {
        input.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) convert(nested, section.createSection(String.valueOf(key)));
            else section.set(String.valueOf(key), value);
        });
    }

    /** Errors are logged and give an empty configuration, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try { config.load(file); } catch (FileNotFoundException ignored) { } catch (Exception e) { log("Cannot load " + file, e); }
        return config;
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try { config.load(reader); } catch (Exception e) { log("Cannot load configuration from stream", e); }
        return config;
    }
    private static void log(String message, Exception e) { if (Bukkit.getServer() != null) Bukkit.getLogger().log(Level.SEVERE, message, e); }
}
