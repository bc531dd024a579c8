// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: the fields of plugin.yml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final Map<?, ?> yaml;
    private final String name, version, main;

    public PluginDescriptionFile(String name, String version, String main) { this(Map.of("name", name, "version", version, "main", main)); }
    public PluginDescriptionFile(Reader reader) { this((Map<?, ?>) new Yaml(new SafeConstructor(new LoaderOptions())).load(reader)); }
    private PluginDescriptionFile(Map<?, ?> yaml) {
        this.yaml = yaml;
        // Missing keys throw IllegalArgumentException; Bukkit throws InvalidDescriptionException
        // and also checks the name's characters.
        if (yaml == null || yaml.get("name") == null || yaml.get("main") == null || yaml.get("version") == null) throw new IllegalArgumentException("plugin.yml needs name, version and main");
        name = yaml.get("name").toString().replace(' ', '_'); version = yaml.get("version").toString(); main = yaml.get("main").toString();
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public String getWebsite() { return Objects.toString(yaml.get("website"), null); }
    public List<String> getAuthors() { List<String> authors = new ArrayList<>(); if (yaml.get("authors") instanceof List<?> l) l.forEach(o -> authors.add(o.toString())); return authors; }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> map) map.forEach((k, v) -> commands.put(k.toString(), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        return commands;
    }
    /** Each with its default (Bukkit's, op, when it names none). */
    public List<Permission> getPermissions() {
        List<Permission> result = new ArrayList<>();
        if (yaml.get("permissions") instanceof Map<?, ?> map) map.forEach((k, v) -> {
            // A default Bukkit accepts, such as false or notop, is unknown here and becomes op;
            // Bukkit honours those and rejects unknown values.
            PermissionDefault def = v instanceof Map<?, ?> node && node.get("default") != null ? PermissionDefault.getByName(node.get("default").toString()) : null;
            result.add(new Permission(k.toString(), def == null ? Permission.DEFAULT_PERMISSION : def));
        });
        return result;
    }
}
