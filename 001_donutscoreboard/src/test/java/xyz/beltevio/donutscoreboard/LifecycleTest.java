/*
 * Tests the plug-in's start and stop: the files created on enable, the state written on disable,
 * the replies while loading, a failed enable, and the migration of an older config with a backup.
 */
package xyz.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import host.Console;
import host.HostPlugins;
import host.HostServer;

class LifecycleTest extends ServerTest {
    @Test void enableCreatesFilesAndDisableSavesState() throws Exception {
        assertTrue(start().contains("[DonutScoreboard] DonutScoreboard 2.1 enabled"));
        assertTrue(read("config.yml").contains("scoreboards:") && read("animations.yml").contains("animations:"));
        run("join Alice", "join Bob", "Alice: /sb", "/dsb keyall time set 90");
        // The state files are deleted before stop, so what they hold afterwards was written by the
        // disable.
        for (String file : List.of("toggles.dat", "shown.dat", "keyall.dat")) Files.delete(data(file));
        assertTrue(run("stop").contains("[DonutScoreboard] DonutScoreboard 2.1 disabled"));
        // Only Alice ran /sb, so her offline id is the one saved. shown.dat is empty, and
        // keyall.dat keeps the 90 set above.
        assertEquals(HostServer.offlineId("Alice").toString(), read("toggles.dat"));
        assertEquals("", read("shown.dat"));
        assertEquals("90", read("keyall.dat"));
    }

    @Test void commandsWhileLoadingAnswerLoading() throws Exception {
        console = new Console(root, false);
        HostPlugins plugins = console.server().plugins();
        // Enabled off the main thread, so a start-up load that is already done still waits for a tick.
        var plugin = plugins.loadFromClasspath(getClass().getClassLoader());
        Thread enable = new Thread(() -> plugins.enablePlugin(plugin));
        enable.start();
        enable.join();
        console.server().join("Alice", "world");
        // Until a tick runs, console and player commands both get the loading reply.
        assertEquals("[console] DonutScoreboard is loading.\n[Alice] chat: DonutScoreboard is loading.", run("/dsb status", "Alice: /sb"));
        run("tick 2");
        assertTrue(run("/dsb status").startsWith("[console] Version: 2.1"));
    }

    @Test void aBrokenConfigFailsTheEnable() throws Exception {
        // An invalid updates.channel aborts the enable, and the log then ends with the disabled
        // line.
        String log = start("updates: {channel: nightly}");
        assertTrue(log.contains("DonutScoreboard 2.1 enable failed: updates.channel must be release, beta, or alpha"), log);
        assertTrue(log.endsWith("[DonutScoreboard] DonutScoreboard 2.1 disabled"), log);
    }

    @Test void anOlderConfigIsMigratedAndBackedUp() throws Exception {
        // A 1.5 layout with one scoreboard section, old placeholders and conditions keyed by line
        // index, where '2' is the third line, VIP.
        String old = """
            config-version: '1.5'
            startup-banner: true
            scoreboard:
              title: Old
              lines: ['Keyall %keyall%', 'Kills %kills%', VIP]
              conditions: {'2': 'permission:rank.vip'}
            """;
        write("config.yml", old);
        start();
        run("join Alice", "perm Alice rank.vip", "tick 3");
        // Alice holds rank.vip, so the conditional VIP line shows.
        assertEquals(board("Alice", "Old", "Keyall 1h", "Kills 0", "VIP"), run("board Alice"));
        YamlConfiguration migrated = new YamlConfiguration();
        migrated.loadFromString(read("config.yml"));
        // %keyall% becomes the plug-in placeholder, %kills% is stored as 0, and the indexed
        // condition moves into VIP's own entry.
        assertEquals(List.of("Keyall %donutscoreboard_keyall_countdown%", "Kills 0", Map.of("text", "VIP", "condition", "permission:rank.vip")), migrated.getList("scoreboards.default.lines"));
        // Besides the new version and revision, the old keys are gone, the default board gets an
        // empty condition, and toggle.command-enabled is added.
        assertEquals(List.of("2.1", 1, "", false, false, true), List.of(migrated.getString("config-version"), migrated.getInt("config-revision"),
            migrated.getString("scoreboards.default.condition"), migrated.contains("scoreboard"), migrated.contains("startup-banner"), migrated.contains("toggle.command-enabled")));
        try (var backups = Files.list(data("backups"))) {
            Path backup = backups.findFirst().orElseThrow();
            // The backup is named after the old version and matches the old text exactly.
            assertTrue(backup.getFileName().toString().startsWith("config-1.5-"));
            assertEquals(old, Files.readString(backup));
        }
    }
}
