/*
 * Keeps a list of world-name patterns from the auto-disable-worlds config key and answers whether
 * a world has its scoreboard switched off automatically. The list starts empty, so load must run
 * before the checks match anything. Adding or removing a pattern writes the whole list back to the
 * config. After an add, players in matching worlds lose their boards; after a removal, boards are
 * rebuilt for every online player who is now eligible.
 */
package xyz.beltevio.donutscoreboard.Managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public class AutoWorldManager {

    private final DonutScoreboard plugin;
    /**
     * Copy-on-write, so isAutoDisabled can loop over the list while patterns are added or removed.
     * load copies the config list as it is, so duplicates can still come in that way.
     */
    private final CopyOnWriteArrayList<String> patterns = new CopyOnWriteArrayList<>();

    public AutoWorldManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    public void load() {
        patterns.clear();
        patterns.addAll(plugin.getConfig().getStringList("auto-disable-worlds"));
    }

    public boolean isAutoDisabled(String worldName) {
        if (worldName == null) return false;
        for (String pattern : patterns) {
            if (matchesPattern(worldName, pattern)) return true;
        }
        return false;
    }

    public boolean isAutoDisabled(World world) {
        return world != null && isAutoDisabled(world.getName());
    }

    // Supports a trailing '*' (prefix match) or a leading '*' (suffix match); otherwise exact.
    private boolean matchesPattern(String worldName, String pattern) {
        if (pattern == null || pattern.isEmpty()) return false;
        // The trailing '*' is checked first, so a lone "*" becomes an empty prefix and matches
        // every world. For example, "world_*" and "*_nether" both match "world_nether".
        if (pattern.endsWith("*")) {
            return worldName.startsWith(pattern.substring(0, pattern.length() - 1));
        } else if (pattern.startsWith("*")) {
            return worldName.endsWith(pattern.substring(1));
        } else {
            return worldName.equals(pattern);
        }
    }

    public void addPattern(String pattern) {
        if (pattern == null || pattern.isEmpty()) return;
        // A pattern that is already present is ignored, so the config is not rewritten and no
        // boards are touched.
        if (!patterns.contains(pattern)) {
            patterns.add(pattern);
            savePatterns();
            applyToOnlinePlayers();
        }
    }

    public boolean removePattern(String pattern) {
        boolean removed = patterns.remove(pattern);
        if (removed) {
            savePatterns();
            reapplyToOnlinePlayers();
        }
        return removed;
    }

    public List<String> getPatterns() {
        // Returns a read-only snapshot, so later changes to the live list do not show through it.
        return Collections.unmodifiableList(new ArrayList<>(patterns));
    }

    private void savePatterns() {
        plugin.getConfig().set("auto-disable-worlds", new ArrayList<>(patterns));
        plugin.saveConfig();
    }

    private void applyToOnlinePlayers() {
        for (World world : Bukkit.getWorlds()) {
            if (isAutoDisabled(world)) {
                for (Player p : world.getPlayers()) {
                    plugin.getScoreboardManager().removeBoard(p);
                }
            }
        }
    }

    private void reapplyToOnlinePlayers() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // This runs for every eligible online player, not only those the removed pattern
            // covered. A board is rebuilt only when no remaining pattern, the hidden-player set,
            // the per-world setting or the view check blocks it.
            if (!isAutoDisabled(p.getWorld())
                    && !plugin.getHiddenPlayers().contains(p.getUniqueId())
                    && !plugin.getSettingsManager().isWorldDisabled(p.getWorld())
                    && plugin.getSettingsManager().canView(p)) {
                // The board build and its updater are deferred together by one tick through the
                // plugin's main-thread scheduler.
                plugin.scheduleMain(() -> {
                    plugin.getScoreboardManager().buildBoard(p);
                    plugin.schedulePlayerUpdater(p);
                }, 1L);
            }
        }
    }
}
