/*
 * Tests Settings.load, which turns YAML into a Snapshot: values converted to ticks, clamped and
 * normalised, and invalid input rejected with an IllegalArgumentException whose message names the
 * reason. yaml is also used by ConfigMigrationsTest.
 */
package xyz.beltevio.donutscoreboard.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest {
    static YamlConfiguration yaml(String text) throws Exception { YamlConfiguration yaml = new YamlConfiguration(); yaml.loadFromString(text); return yaml; }

    @Test void valuesAreConvertedClampedAndNormalised() throws Exception {
        Settings.Snapshot settings = Settings.load(yaml("""
            update-interval: 0.07
            adaptive-refresh: {minimum-interval-ticks: 50, placeholder-intervals: {Player_Name: 0, '%ping%': 5}}
            toggle: {command: ' HUD ', args: {enable: 'On!', disable: ' Hide'}}
            scoreboard: {lines: [a, {text: b, update-interval-ticks: 0}, c]}
            """));
        // 0.07 seconds gives 1 tick, the adaptive minimum of 50 comes out as 1, and the join delay
        // defaults to 2 ticks.
        assertEquals(List.of(1L, 1L, 2L), List.of(settings.updateTicks(), settings.adaptiveMinimumTicks(), settings.joinDelayTicks()));
        // Keys are lower-cased and wrapped in %, and an interval of 0 is raised to 1.
        assertEquals(Map.of("%player_name%", 1L, "%ping%", 5L), settings.placeholderIntervals());
        // The command name is trimmed and lower-cased. ' Hide' becomes hide, while 'On!' is not
        // kept and yields enable.
        assertEquals(List.of("hud", "enable", "hide"), List.of(settings.toggleCommand(), settings.argEnable(), settings.argDisable()));
        // The legacy single scoreboard section becomes one board with id default, and a line
        // interval of 0 is raised to 1.
        Settings.Board board = settings.boards().getFirst();
        assertEquals("default", board.id());
        assertEquals(List.of("a", "b", "c"), board.lines().stream().map(Settings.Line::text).toList());
        assertEquals(1L, board.lines().get(1).intervalTicks());
    }

    @Test void invalidSettingsAreRejectedWithTheirReason() {
        Map<String, String> cases = Map.ofEntries(
            Map.entry("toggle: {args: {enable: hide, disable: HIDE}}", "Toggle enable and disable arguments must be different"),
            Map.entry("updates: {channel: nightly}", "updates.channel must be release, beta, or alpha"),
            Map.entry("update-interval: 0.01", "update-interval must be 0.05-60 seconds"),
            Map.entry("keyall-duration: 0", "keyall-duration must be positive"),
            Map.entry("toggle: {command: dscoreboard}", "toggle.command must be a valid, non-admin command name"),
            Map.entry("toggle: {command: 'two words'}", "toggle.command must be a valid, non-admin command name"),
            Map.entry("placeholders: {a: '%B%', b: '%a%'}", "Cyclic placeholder alias: a"),
            Map.entry("placeholders: {b: '%c%', c: '%d%', d: '%e%', e: '%f%', f: '%g%', g: '%h%', h: '%i%', i: '%j%', j: '%k%', k: x}", "Placeholder alias nesting exceeds eight levels: k"),
            Map.entry("scoreboards: {'bad id': {}}", "Invalid scoreboard id: bad id"),
            Map.entry("scoreboards: {b: text}", "Scoreboard 'b' must be a section"),
            Map.entry("scoreboards: {b: {lines: text}}", "Scoreboard lines must be a YAML list"),
            Map.entry("scoreboards: {b: {lines: [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16]}}", "Scoreboard 'b' has more than 15 lines"),
            Map.entry("scoreboards: {b: {condition: 'a = b'}}", "Use == for equality at position 2"),
            Map.entry("scoreboards: {}", "At least one scoreboard is required under scoreboards"));
        // Cases not about scoreboards get a minimal valid board appended, so the expected fault is
        // the only one. The hide/HIDE and %B% cases show that comparisons ignore case.
        cases.forEach((text, reason) -> assertEquals(reason, assertThrows(IllegalArgumentException.class,
            () -> Settings.load(yaml(text.startsWith("scoreboards") ? text : text + "\nscoreboards: {b: {}}")), text).getMessage()));
    }
}
