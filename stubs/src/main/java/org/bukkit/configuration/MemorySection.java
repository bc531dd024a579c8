// Stand-in for Bukkit's org.bukkit.configuration.MemorySection: dotted paths over ordered maps, defaults from the root.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * A parent that is not a MemorySection leaves root null, so this section and its children get no
 * defaults and no copyDefaults; Bukkit takes the root from parent.getRoot().
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String fullPath;

    /** A root section: only FileConfiguration extends this directly. */
    protected MemorySection() { root = (FileConfiguration) this; fullPath = ""; }
    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent instanceof MemorySection m ? m.root : null;
        this.fullPath = parent.getCurrentPath().isEmpty() ? path : parent.getCurrentPath() + "." + path;
    }

    @Override public String getCurrentPath() { return fullPath; }

    private boolean copyDefaults() { return root != null && root.options().copyDefaults(); }
    protected Object getDefault(String path) {
        ConfigurationSection defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }
    private ConfigurationSection getDefaultSection() {
        ConfigurationSection defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.getConfigurationSection(fullPath);
    }

    @Override public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        ConfigurationSection defaults = copyDefaults() ? getDefaultSection() : null;
        if (defaults != null) result.addAll(defaults.getKeys(deep));
        keys(result, this, "", deep);
        return result;
    }
    private static void keys(Set<String> out, MemorySection section, String prefix, boolean deep) {
        section.map.forEach((key, value) -> {
            out.add(prefix + key);
            if (deep && value instanceof MemorySection child) keys(out, child, prefix + key + ".", true);
        });
    }
    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        ConfigurationSection defaults = copyDefaults() ? getDefaultSection() : null;
        if (defaults != null) result.putAll(defaults.getValues(deep));
        values(result, this, "", deep);
        return result;
    }
    private static void values(Map<String, Object> out, MemorySection section, String prefix, boolean deep) {
        section.map.forEach((key, value) -> {
            out.put(prefix + key, value);
            if (deep && value instanceof MemorySection child) values(out, child, prefix + key + ".", true);
        });
    }

    @Override public boolean contains(String path) { return contains(path, false); }
    @Override public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? get(path, null) : get(path)) != null; }
    /**
     * With a null root this still checks the stored value, where Bukkit's isSet returns false.
     */
    @Override public boolean isSet(String path) { return copyDefaults() ? contains(path) : get(path, null) != null; }

    @Override public Object get(String path) { return get(path, getDefault(path)); }
    @Override public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // The path separator is always '.' here; Bukkit reads it from the root's options, where it
        // can be changed.
        int dot = path.indexOf('.');
        if (dot < 0) { Object value = map.get(path); return value == null ? def : value; }
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1), def) : def;
    }
    /** A null value deletes the key; maps are stored as they are (sections come from createSection or loading). */
    @Override public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) { if (value == null) map.remove(path); else map.put(path, value); return; }
        String head = path.substring(0, dot);
        ConfigurationSection child = map.get(head) instanceof ConfigurationSection s ? s : null;
        if (child == null) { if (value == null) return; child = createSection(head); }
        child.set(path.substring(dot + 1), value);
    }
    @Override public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) { MemorySection section = new MemorySection(this, path); map.put(path, section); return section; }
        String head = path.substring(0, dot);
        ConfigurationSection child = map.get(head) instanceof ConfigurationSection s ? s : createSection(head);
        return child.createSection(path.substring(dot + 1));
    }

    @Override public String getString(String path) { Object def = getDefault(path); return getString(path, def == null ? null : def.toString()); }
    @Override public String getString(String path, String def) { Object value = get(path, def); return value == null ? def : value.toString(); }
    @Override public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    @Override public long getLong(String path) { return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0); }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    @Override public List<?> getList(String path) { return getList(path, getDefault(path) instanceof List<?> l ? l : null); }
    @Override public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }
    /** Strings and boxed primitives become strings; anything else in the list is skipped. */
    @Override public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        // Any Number passes here, BigInteger and BigDecimal included; Bukkit converts only the
        // eight primitive wrapper types and skips other values.
        if (list != null) for (Object o : list) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) result.add(String.valueOf(o));
        return result;
    }
    /** As in Bukkit, a section present only in the defaults is created (empty) here. */
    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection s ? s : null;
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }
    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']"; }
}
