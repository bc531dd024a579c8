/*
 * Tests ConfigMigrations. supported accepts files up to version 2.1.1 and revision 1, and run
 * rewrites an older YAML configuration in memory. migrate passes a folder and a file name and null
 * for the last two arguments. The tests cover rewriting removed tokens, folding positional
 * conditions into lines, and leaving an up-to-date file alone on disk.
 */
package xyz.beltevio.donutscoreboard.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigMigrationsTest {
    @TempDir Path folder;

    YamlConfiguration migrate(String text) throws Exception {
        YamlConfiguration config = SettingsTest.yaml(text);
        ConfigMigrations.run(folder.toFile(), "config.yml", config, null, null);
        return config;
    }

    @Test void onlyFilesUpTo211AndRevision1AreSupported() throws Exception {
        // A missing version and the non-numeric "v2" are both accepted.
        for (String text : List.of("", "config-version: v2", "config-version: '2.0'", "config-version: '2.1.1'", "config-version: '2.1'\nconfig-revision: 1"))
            assertTrue(ConfigMigrations.supported(SettingsTest.yaml(text)), text);
        for (String text : List.of("config-version: '2.2'", "config-version: '2.1.2'", "config-version: '3'", "config-revision: 2"))
            assertFalse(ConfigMigrations.supported(SettingsTest.yaml(text)), text);
    }

    @Test void removedTokensAreRewrittenUnlessDefinedAsPlaceholders() throws Exception {
        // In a 2.0 file, both keyall tokens become %donutscoreboard_keyall_countdown% and %deaths%
        // becomes 0. %kills% stays because it is defined as a placeholder, and %Deaths% stays
        // because matching is case-sensitive. Lines written as maps are rewritten too.
        YamlConfiguration config = migrate("""
            config-version: '2.0'
            placeholders: {kills: '7'}
            scoreboards: {a: {title: '%keyall%', lines: ['%kills% %deaths% %Deaths%', {text: '%donutscoreboard_keyall%', condition: x}]}}
            """);
        assertEquals("%donutscoreboard_keyall_countdown%", config.getString("scoreboards.a.title"));
        assertEquals(List.of("%kills% 0 %Deaths%", Map.of("text", "%donutscoreboard_keyall_countdown%", "condition", "x")), config.getList("scoreboards.a.lines"));
        // A file already at 2.1.1 keeps %keyall%.
        assertEquals("%keyall%", migrate("config-version: '2.1.1'\nscoreboards: {a: {title: '%keyall%'}}").getString("scoreboards.a.title"));
    }

    @Test void positionalConditionsFoldIntoTheLinesTheyName() throws Exception {
        // The conditions keys are line indexes. Index 0 turns the plain "one" into a text and
        // condition map, and at index 1 the line's own condition wins. Board b has no lines, so
        // its entry is dropped, it gets an empty condition, and the legacy scoreboard section is
        // left alone.
        YamlConfiguration config = migrate("""
            scoreboard: {title: legacy}
            scoreboards:
              a: {lines: [one, {text: two, condition: own}, three], conditions: {'0': 'world:a', '1': 'world:b'}}
              b: {conditions: {'0': 'world:c'}}
            """);
        assertEquals(List.of(Map.of("text", "one", "condition", "world:a"), Map.of("text", "two", "condition", "own"), "three"), config.getList("scoreboards.a.lines"));
        assertEquals(List.of("", false, false), List.of(config.getString("scoreboards.b.condition"), config.contains("scoreboards.b.conditions"), config.contains("scoreboards.a.conditions")));
        assertEquals("legacy", config.getString("scoreboard.title"));
    }

    @Test void anUpToDateFileIsNeitherBackedUpNorRewritten() throws Exception {
        Files.writeString(folder.resolve("config.yml"), "as on disk");
        // At 2.1 revision 1, run reports no change, leaves the file's bytes as they were and
        // creates no backups folder.
        var result = ConfigMigrations.run(folder.toFile(), "config.yml", SettingsTest.yaml("config-version: '2.1'\nconfig-revision: 1\nscoreboards: {a: {}}"), null, null);
        assertFalse(result.changed());
        assertEquals("as on disk", Files.readString(folder.resolve("config.yml")));
        assertFalse(Files.exists(folder.resolve("backups")));
    }
}
