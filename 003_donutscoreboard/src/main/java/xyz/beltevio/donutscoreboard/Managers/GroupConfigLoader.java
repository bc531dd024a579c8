/*
 * Loads scoreboard groups from groups.yml and, for a given player, picks the explicitly granted
 * group with the highest priority. Each group carries its own title, lines and per-line condition
 * strings. load replaces the whole set, and resolveGroup reads whatever set is current. Load
 * failures come back as a message that is also logged, and in that case no groups remain.
 */
package xyz.beltevio.donutscoreboard.Managers;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public class GroupConfigLoader {

    /**
     * Settings for one group. conditions maps a line index to a condition string, and both the
     * lines and the conditions are exposed as read-only views.
     */
    public static class GroupOverride {
        public final String name;
        public final int priority;
        public final String permission;
        public final String title;
        public final List<LineEntry> lines;
        public final Map<Integer, String> conditions;

        GroupOverride(String name, int priority, String permission, String title,
                      List<LineEntry> lines, Map<Integer, String> conditions) {
            this.name = name;
            this.priority = priority;
            this.permission = permission;
            this.title = title;
            this.lines = Collections.unmodifiableList(lines);
            this.conditions = Collections.unmodifiableMap(conditions);
        }
    }

    private final DonutScoreboard plugin;
    private final ConcurrentHashMap<String, GroupOverride> groups = new ConcurrentHashMap<>();

    public GroupConfigLoader(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    /**
     * (Re)loads {@code groups.yml} from the plugin data folder, saving the default file from the
     * JAR if it is missing. Returns a human-readable message (also logged) if the file cannot be
     * created, read or parsed, otherwise null. Groups without valid lines are logged and skipped;
     * non-numeric condition keys are ignored.
     */
    public String load() {
        // The map is cleared before reading, so a failed load leaves no groups rather than keeping
        // the previous set.
        groups.clear();
        File file = new File(plugin.getDataFolder(), "groups.yml");
        if (!file.exists()) {
            try {
                plugin.saveResource("groups.yml", false);
            } catch (Exception e) {
                String msg = "groups.yml is missing and could not be created. Groups will not work.";
                plugin.getLogger().warning(msg);
                return msg;
            }
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (InvalidConfigurationException e) {
            String problem = e.getMessage();
            // Only the first line of the parser message is kept, so the logged and returned text
            // stays on one line.
            if (problem != null && problem.contains("\n")) {
                problem = problem.substring(0, problem.indexOf("\n"));
            }
            String msg = "groups.yml has a YAML error: " + problem + " - Fix the file and run /dsb reload.";
            plugin.getLogger().warning(msg);
            return msg;
        } catch (Exception e) {
            String msg = "groups.yml could not be read: " + e.getMessage();
            plugin.getLogger().warning(msg);
            return msg;
        }
        ConfigurationSection root = yaml.getConfigurationSection("groups");
        if (root == null) return null;
        for (String name : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(name);
            if (sec == null) continue;

            int priority = sec.getInt("priority", 0);
            // Defaults for missing keys: priority 0, permission "donutscoreboard.group." plus the
            // group name, and the group name as the title.
            String permission = sec.getString("permission", "donutscoreboard.group." + name);
            String title = sec.getString("title", name);

            Object rawLines = sec.get("lines");
            // parseList returns an empty list when "lines" is missing or is not a list, which
            // leads to the group being skipped below.
            List<LineEntry> lines = LineEntry.parseList(rawLines);

            Map<Integer, String> conditions = new HashMap<>();
            ConfigurationSection condSec = sec.getConfigurationSection("conditions");
            if (condSec != null) {
                for (String idxKey : condSec.getKeys(false)) {
                    try {
                        // A key such as "2" becomes index 2, and a key such as "abc" is dropped
                        // without a warning.
                        int idx = Integer.parseInt(idxKey);
                        conditions.put(idx, condSec.getString(idxKey, ""));
                    } catch (NumberFormatException ignored) {}
                }
            }

            if (lines.isEmpty()) {
                plugin.getLogger().warning("Group '" + name + "' has no valid lines and was skipped.");
                continue;
            }

            groups.put(name, new GroupOverride(name, priority, permission, title, lines, conditions));
        }
        return null;
    }

    /**
     * A group replaces the current best only with a strictly higher priority. Because
     * ConcurrentHashMap iteration order is not defined, either group may win a tie. Returns null
     * when the player holds none of the group permissions.
     */
    public GroupOverride resolveGroup(Player player) {
        GroupOverride best = null;
        for (GroupOverride group : groups.values()) {
            if (hasExplicitPermission(player, group.permission)) {
                if (best == null || group.priority > best.priority) {
                    best = group;
                }
            }
        }
        return best;
    }

    // Only counts permissions explicitly granted to the player, not wildcard or op access.
    private boolean hasExplicitPermission(Player player, String permission) {
        // Permission names are compared without regard to case, and a node that is present but set
        // to false does not count.
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (info.getPermission().equalsIgnoreCase(permission) && info.getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A read-only live view, so groups from a later load show through it.
     */
    public Map<String, GroupOverride> getGroups() {
        return Collections.unmodifiableMap(groups);
    }

    public int getLoadedCount() {
        return groups.size();
    }
}
