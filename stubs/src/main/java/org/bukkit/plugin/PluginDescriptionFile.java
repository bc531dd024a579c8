// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: the fields of plugin.yml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
        if (yaml == null || yaml.get("name") == null || yaml.get("main") == null || yaml.get("version") == null) throw new IllegalArgumentException("plugin.yml needs name, version and main");
        name = yaml.get("name").toString().replace(' ', '_'); version = yaml.get("version").toString(); main = yaml.get("main").toString();
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public String getWebsite() { return string("website"); }
    public List<String> getAuthors() { List<String> authors = new ArrayList<>(); if (yaml.get("author") != null) authors.add(yaml.get("author").toString()); authors.addAll(list("authors")); return authors; }
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> map) map.forEach((k, v) -> commands.put(k.toString(), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        return commands;
    }
    public List<Permission> getPermissions() {
        List<Permission> result = new ArrayList<>();
        PermissionDefault fallback = yaml.get("default-permission") == null ? Permission.DEFAULT_PERMISSION : PermissionDefault.getByName(yaml.get("default-permission").toString());
        if (yaml.get("permissions") instanceof Map<?, ?> map) map.forEach((k, v) -> {
            Map<?, ?> node = v instanceof Map<?, ?> m ? m : Map.of();
            PermissionDefault def = node.get("default") == null ? fallback : PermissionDefault.getByName(node.get("default").toString());
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (node.get("children") instanceof Map<?, ?> c) c.forEach((ck, cv) -> children.put(ck.toString(), !(cv instanceof Boolean b) || b));
            else if (node.get("children") instanceof List<?> c) c.forEach(ck -> children.put(ck.toString(), true));
            result.add(new Permission(k.toString(), def == null ? fallback : def, children));
        });
        return result;
    }

    private String string(String key) { return yaml.get(key) == null ? null : yaml.get(key).toString(); }
    private List<String> list(String key) {
        List<String> values = new ArrayList<>();
        if (yaml.get(key) instanceof List<?> l) l.forEach(o -> values.add(o.toString())); else if (yaml.get(key) != null) values.add(yaml.get(key).toString());
        return values;
    }
}
