/*
 * Registers anonymous usage charts with a bundled bStats Metrics instance as soon as the manager
 * is constructed. Each chart holds a lambda that reads live plugin state whenever the library
 * collects data, so reported values reflect that moment rather than construction time. Running
 * totals go to line charts after being clamped to int by safeInt. Sizes and counts are coarsened
 * into range labels by bucket, and timings by msBucket, for pie charts. Several lambdas check a
 * sub-manager for null first, so a chart can still report before that manager exists.
 */
package xyz.beltevio.donutscoreboard.Integrations;

import com.beltevio.donutscoreboard.libs.bstats.bukkit.Metrics;
import com.beltevio.donutscoreboard.libs.bstats.charts.SimplePie;
import com.beltevio.donutscoreboard.libs.bstats.charts.SingleLineChart;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public class MetricsManager {
    private final DonutScoreboard plugin;
    private final Metrics metrics;

    public MetricsManager(DonutScoreboard plugin, int pluginId) {
        this.plugin = plugin;
        // Metrics must exist before setupCharts runs, because every chart is attached to this
        // instance; pluginId selects the bStats project that data is sent to.
        this.metrics = new Metrics(plugin, pluginId);
        setupCharts();
    }

    private void setupCharts() {
        // Each supplier is evaluated lazily by the library, not here, so plugin getters must be
        // safe to call at any later time.
        metrics.addCustomChart(new SimplePie("adaptive_refresh_enabled", () -> plugin.isAdaptiveRefreshEnabled() ? "enabled" : "disabled"));
        metrics.addCustomChart(new SingleLineChart("base_update_interval_ticks", () -> safeInt(plugin.getUpdateInterval())));
        metrics.addCustomChart(new SimplePie("lowest_effective_interval_bucket", () -> bucket(plugin.getLowestActiveInterval())));
        metrics.addCustomChart(new SimplePie("active_boards_bucket", () -> bucket(plugin.getPlayerBoards().size())));
        // A missing animation manager reports 0 instead of throwing inside the collector.
        metrics.addCustomChart(new SingleLineChart("animations_loaded", () -> plugin.getAnimationManager() != null ? plugin.getAnimationManager().getLoadedCount() : 0));
        metrics.addCustomChart(new SingleLineChart("world_overrides_count", () -> plugin.getWorldConfigLoader() != null ? plugin.getWorldConfigLoader().getLoadedCount() : 0));
        metrics.addCustomChart(new SimplePie("placeholderapi_hooked", () -> plugin.isPapiEnabled() ? "yes" : "no"));
        metrics.addCustomChart(new SimplePie("scoreboard_numbers_visible", () -> plugin.getScoreboardManager() != null && plugin.getScoreboardManager().isScoreboardNumbersVisible() ? "yes" : "no"));
        metrics.addCustomChart(new SimplePie("duplicate_line_warnings_bucket", () -> bucket(plugin.getDuplicateLineWarningCount())));
        metrics.addCustomChart(new SimplePie("scoreboard_conflicts_bucket", () -> bucket(plugin.getScoreboardConflictCount())));
        metrics.addCustomChart(new SingleLineChart("slow_refresh_warnings", () -> safeInt(plugin.getSlowRefreshCountValue())));
        metrics.addCustomChart(new SingleLineChart("total_board_builds", () -> safeInt(plugin.getTotalBoardBuilds())));
        metrics.addCustomChart(new SingleLineChart("total_keyall_fires", () -> safeInt(plugin.getTotalKeyallFires())));
        metrics.addCustomChart(new SimplePie("keyall_execute_enabled", () -> plugin.isKeyallExecuteEnabled() ? "yes" : "no"));
        metrics.addCustomChart(new SimplePie("groups_loaded_bucket", () -> bucket(plugin.getGroupConfigLoader() != null ? plugin.getGroupConfigLoader().getLoadedCount() : 0)));
        metrics.addCustomChart(new SimplePie("hidden_players_bucket", () -> bucket(plugin.getHiddenPlayers().size())));
        metrics.addCustomChart(new SimplePie("disabled_worlds_bucket", () -> bucket(plugin.getDisabledWorlds().size())));
        metrics.addCustomChart(new SingleLineChart("total_world_changes", () -> safeInt(plugin.getTotalWorldChanges())));
        // Reads the raw config key directly, defaulting to false when the key is absent.
        metrics.addCustomChart(new SimplePie("toggle_command_enabled", () -> plugin.getConfig().getBoolean("toggle.command-enabled", false) ? "yes" : "no"));
        metrics.addCustomChart(new SimplePie("scoreboard_conflict_auto_reapply", () -> plugin.isScoreboardConflictAutoReapply() ? "yes" : "no"));
        // Timings are doubles, so they use msBucket's exclusive bounds rather than bucket's
        // inclusive ones.
        metrics.addCustomChart(new SimplePie("average_refresh_ms_bucket", () -> msBucket(plugin.getAverageRefreshTimeMs())));
        metrics.addCustomChart(new SimplePie("max_refresh_ms_bucket", () -> msBucket(plugin.getMaxRefreshTimeMs())));
        metrics.addCustomChart(new SingleLineChart("total_hide_toggles", () -> safeInt(plugin.getTotalHideToggles())));
        metrics.addCustomChart(new SingleLineChart("total_show_toggles", () -> safeInt(plugin.getTotalShowToggles())));
        metrics.addCustomChart(new SimplePie("adaptive_minimum_interval_bucket", () -> bucket(plugin.getAdaptiveMinimumIntervalTicks())));
        metrics.addCustomChart(new SimplePie("placeholder_interval_rules_bucket", () -> bucket(plugin.getAdaptivePlaceholderIntervals().size())));
    }

    public Metrics getMetrics() {
        return metrics;
    }

    /**
     * Clamps only the upper end: 3,000,000,000 becomes 2147483647, while values within int range
     * pass through unchanged.
     */
    private int safeInt(long value) {
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
    }

    /**
     * Upper bounds are inclusive and checked in ascending order, so the first match wins: 5 gives
     * "2-5", 6 gives "6-10", 51 gives "50+", and any negative value gives "0".
     */
    private String bucket(long value) {
        if (value <= 0) return "0";
        if (value <= 1) return "1";
        if (value <= 5) return "2-5";
        if (value <= 10) return "6-10";
        if (value <= 20) return "11-20";
        if (value <= 50) return "21-50";
        return "50+";
    }

    /**
     * Upper bounds are exclusive: 4.99 gives "1-5ms" and 5.0 gives "5-10ms". NaN fails every
     * comparison, so it falls through to "50ms+".
     */
    private String msBucket(double ms) {
        if (ms < 1) return "<1ms";
        if (ms < 5) return "1-5ms";
        if (ms < 10) return "5-10ms";
        if (ms < 25) return "10-25ms";
        if (ms < 50) return "25-50ms";
        return "50ms+";
    }
}
