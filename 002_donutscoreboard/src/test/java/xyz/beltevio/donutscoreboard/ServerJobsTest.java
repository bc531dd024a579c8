/*
 * Starts the plugin with an edited copy of the bundled config.yml and drives it through console
 * lines as a user would type them. Each test then checks what players and the console see, the
 * files in the data folder and what placeholders resolve to. Covered are enable and disable, board
 * and line conditions, animated titles, the toggle commands, the keyall countdown and its
 * commands, admin and board editing commands, disabled worlds, animations, export and import,
 * reload and reset, the update check and config migration. Every test gets a fresh temp root, and
 * the console is closed after it.
 */
package xyz.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Console;
import host.HostPlayer;
import host.HostScoreboards;
import host.ReleaseListing;

/** Part 002 on the stand-in server, driven through the console's lines as a user types them. */
class ServerJobsTest {
    @TempDir Path root;
    Console console;

    /** Starts the plug-in with the bundled config.yml, each (old, new) pair replaced first. */
    Console start(String... edits) throws Exception {
        // The config is written before the console starts, so saveDefaultConfig finds it and keeps
        // the edited copy.
        Path data = Files.createDirectories(root.resolve("plugins/DonutScoreboard"));
        String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        // Edits come in (old, new) pairs. The assertion fails the test when the bundled config no
        // longer contains the old text, so an edit is never skipped without notice.
        for (int i = 0; i < edits.length; i += 2) { assertTrue(config.contains(edits[i]), edits[i]); config = config.replace(edits[i], edits[i + 1]); }
        Files.writeString(data.resolve("config.yml"), config);
        // Stored in the field as well, so stop can close it.
        return console = Console.fromClasspath(root);
    }
    /**
     * Each line's reply ends in a newline, so one contains check can match the output of any line.
     */
    String run(String... lines) { StringBuilder out = new StringBuilder(); for (String line : lines) out.append(console.run(line)).append('\n'); return out.toString(); }
    Path data(String name) { return root.resolve("plugins/DonutScoreboard").resolve(name); }
    @AfterEach void stop() { if (console != null) console.close(); }

    @Test void enableShowsBannerAndDisableResetsBoardsWithPlayersOnline() throws Exception {
        // The banner is the console output of enable.
        String banner = start().output();
        assertTrue(banner.contains("DonutScoreboard v2.0 by PluginAuthor") && banner.contains("Hooks: PlaceholderAPI, Vault"), banner);
        // The countdown is set to 77 before the stop, so the saved keyall.dat can be checked
        // afterwards.
        run("join Alice", "tick 4", "/dsb keyall time set 77");
        HostPlayer alice = console.server().player("Alice");
        // Stopping runs onDisable, which cancels tasks, saves state and resets the boards.
        console.stop();
        String out = console.output();
        assertFalse(out.contains("Error"), out);
        // After disable no sidebar is left on the player's scoreboard.
        assertNull(HostScoreboards.sidebar(alice.getScoreboard()));
        // Once the plugin is disabled the placeholder comes back unreplaced.
        assertEquals("%donutscoreboard_player%", console.server().placeholders().apply(alice, "%donutscoreboard_player%"));
        // keyall.dat holds just the remaining seconds, written when the plugin disabled.
        assertEquals("77", Files.readString(data("keyall.dat")));
    }

    @Test void sidebarShowsTokensVaultValuesAndAliases() throws Exception {
        start();
        // The money and group lines set the economy balance and primary group that Vault reports.
        String board = run("join Alice", "money Alice 1500", "group Alice vip", "tick 4", "board Alice");
        // The economy's own format turns 1500 into $1,500.00.
        for (String line : new String[] { "sidebar: DonutSMP", "| Player Alice", "| Money $1,500.00", "| Group vip", "| DonutSMP (0ms)" })
            assertTrue(board.contains(line), board);
        // Without a proxy there is no server line on the board.
        assertFalse(board.contains("Server"), board);
    }

    @Test void firstMatchingBoardAndLineConditionsFollowWorldAndPermissions() throws Exception {
        // The nether board is placed before default so it is tested first, and its second line
        // carries a permission condition.
        start("scoreboards:\n  default:", "scoreboards:\n  nether:\n    condition: \"world:world_nether\"\n    title: Nether\n"
                + "    lines: [\"Hot %player%\", {text: Ops only, condition: \"permission:donutscoreboard.admin\"}]\n  default:");
        // The player joins in world_nether, so the first board's condition matches.
        String board = run("join Alice world_nether", "tick 4", "board Alice");
        assertTrue(board.contains("sidebar: Nether") && board.contains("| Hot Alice") && !board.contains("Ops only"), board);
        // Becoming op grants the admin node; 22 ticks leave time for a refresh that shows the
        // conditioned line.
        assertTrue(run("op Alice", "tick 22", "board Alice").contains("| Ops only"));
        // Back in the normal world the nether condition fails and the default board shows.
        assertTrue(run("world Alice world", "tick 3", "board Alice").contains("sidebar: DonutSMP"));
        // Without the view permission the player gets no board at all.
        assertTrue(run("perm Alice donutscoreboard.view false", "tick 12", "board Alice").contains("sidebar: (none)"));
    }

    @Test void animatedTitleCyclesThroughItsFrames() throws Exception {
        start();
        // Colours are kept in the output, so frames that differ only in colour count as different
        // titles.
        console.colors(true);
        run("join Alice", "tick 4");
        Set<String> titles = new HashSet<>();
        // Each pass advances one tick and keeps only the sidebar title line.
        for (int i = 0; i < 25; i++) titles.add(run("tick", "board Alice").lines().filter(l -> l.contains("sidebar:")).findFirst().orElseThrow());
        // Exactly two distinct titles over 25 ticks means the animation cycles through two frames.
        assertEquals(2, titles.size(), titles.toString());
    }

    @Test void toggleCommandsHideAndShowTheBoardWithFeedback() throws Exception {
        // Enables the toggle command under the name scoreboard and an action bar message on
        // enable.
        start("toggle:\n", "toggle:\n  command-enabled: true\n  command: scoreboard\n",
                "  enable:\n", "  enable:\n    actionbar-enabled: true\n    actionbar-message: \"<yellow>Back\"\n");
        run("join Alice", "tick 4");
        assertTrue(run("Alice: /scoreboard").contains("[Alice] chat: Scoreboard disabled."));
        assertTrue(run("tick 2", "board Alice").contains("sidebar: (none)"));
        // /sb still answers after the command was named scoreboard.
        String on = run("Alice: /sb enable");
        assertTrue(on.contains("[Alice] chat: Scoreboard enabled.") && on.contains("[Alice] actionbar: Back"), on);
        assertTrue(run("tick 2", "board Alice").contains("sidebar: DonutSMP"));
        assertTrue(run("Alice: /sb maybe").contains("Usage: /sb [enable|disable]"));
        // A console sender is refused because only players have a board to toggle.
        assertTrue(run("/sb").contains("Only players can toggle their scoreboard."));
        assertTrue(run("perm Alice donutscoreboard.toggle false", "Alice: /sb").contains("[Alice] chat: No permission."));
    }

    @Test void boardsOffByDefaultUntilThePlayerOptsIn() throws Exception {
        // With default-on false no player sees a board until they turn it on.
        start("toggle:\n", "toggle:\n  default-on: false\n");
        assertTrue(run("join Alice", "join Bob", "tick 4", "board Alice").contains("sidebar: (none)"));
        // Opting in survives a quit and rejoin.
        run("Alice: /sb", "quit Alice", "join Alice", "tick 4");
        assertTrue(run("board Alice").contains("sidebar: DonutSMP"));
        // The opt-in is saved by UUID in shown.dat.
        assertTrue(Files.readString(data("shown.dat")).contains(console.server().player("Alice").getUniqueId().toString()));
        // Bob never chose, so once boards are on by default his board shows.
        console.close();
        // Restarted with the bundled config, where boards are on by default.
        start();
        assertTrue(run("join Bob", "tick 4", "board Bob").contains("sidebar: DonutSMP"));
    }

    @Test void keyallCountdownRunsItsCommandsAndNotifiesPlayers() throws Exception {
        // A one-second duration with one console command and a chat notice when the countdown hits
        // zero.
        start("toggle:\n", "keyall-duration: 1\nkeyall-execute: {enabled: true, commands: [\"dsb toggle Alice\"], notify: {chat-enabled: true, chat-message: Keyall!}}\ntoggle:\n");
        // 45 ticks are more than the 20 ticks of one second, so the countdown reaches zero and
        // fires.
        String out = run("join Alice", "tick 45");
        assertTrue(out.contains("[Alice] chat: Keyall!") && out.contains("[console] Toggled Alice."), out);
    }

    @Test void keyallSubcommandsSetTheRunningCountdownAndTheStoredDuration() throws Exception {
        start();
        run("join Alice");
        // 1h2m3s is parsed into seconds and shown back as 1h 2m 3s.
        assertTrue(run("/dsb keyall time set 1h2m3s", "papi Alice %donutscoreboard_keyall%").contains("papi: 1h 2m 3s"));
        assertTrue(run("/dsb keyall time set soon").contains("Invalid time."));
        assertTrue(run("/dsb keyall duration 0").contains("Invalid duration."));
        // A 2h duration is 7200 seconds, and resetting the running countdown brings it back to the
        // full duration, shown as 2h.
        assertTrue(run("/dsb keyall duration 2h", "/dsb keyall time reset", "papi Alice %donutscoreboard_keyall%").contains("papi: 2h"));
        // The new duration is written into config.yml.
        assertTrue(Files.readString(data("config.yml")).contains("keyall-duration: 7200"));
        assertTrue(run("/dsb keyall trigger").contains("Keyall triggered."));
    }

    @Test void placeholderApiExpansionAnswersThroughThePluginTokens() throws Exception {
        start();
        // A balance of 2.5 formats as $2.50 and 90 seconds as 1m 30s.
        String out = run("join Alice", "money Alice 2.5", "/dsb keyall time set 90",
                "papi Alice %donutscoreboard_player% %donutscoreboard_keyall% %donutscoreboard_money_formatted% %donutscoreboard_nope%");
        // The unknown token resolves to nothing, so PlaceholderAPI leaves it as typed.
        assertTrue(out.contains("papi: Alice 1m 30s $2.50 %donutscoreboard_nope%"), out);
    }

    @Test void adminCommandsNeedTheirNodeOrAdminAndComplete() throws Exception {
        start();
        run("join Alice");
        // reload needs its own node or admin.
        assertTrue(run("Alice: /dsb reload").contains("[Alice] chat: No permission."));
        assertTrue(run("perm Alice donutscoreboard.reload", "Alice: /dsb reload").contains("[Alice] chat: Reloaded."));
        // debug is still refused with only the reload node.
        assertTrue(run("Alice: /dsb debug").contains("No permission."));
        // Tab completion lists the subcommands starting with the typed prefix.
        assertTrue(run("tab Alice: /dsb to").contains("tab: toggle-placeholder, toggle"));
        assertTrue(run("tab Alice: /dsb board ").contains("tab: default, list"));
        assertTrue(run("tab Alice: /sb ").contains("tab: enable, disable"));
        String debug = run("op Alice", "Alice: /dsb debug", "Alice: /dsb whatever");
        // An unknown subcommand prints help that includes the reload and reset entry.
        assertTrue(debug.contains("Renderer: Bukkit scoreboard") && debug.contains("/dsb reload | reset"), debug);
    }

    @Test void boardEditingCommandsChangeWhatPlayersSee() throws Exception {
        start();
        run("join Alice", "tick 4");
        // The edits run in order against the default board: a new title, lines reset, one added,
        // two swapped, one deleted and one edited.
        run("/dsb title edit Hi %player%", "/dsb line reset", "/dsb line add Extra %world%", "/dsb line swap 1 9", "/dsb line delete 2", "/dsb line edit 8 Eight");
        String board = run("tick 12", "board Alice");
        assertTrue(board.contains("sidebar: Hi Alice") && board.contains("| Extra world") && board.contains("| Eight") && !board.contains("Player Alice"), board);
        assertTrue(run("/dsb line delete 40").contains("Invalid line number or arguments."));
        // 0.01 seconds is below the 0.05 second minimum.
        assertTrue(run("/dsb interval 0.01").contains("Interval must be 0.05-60 seconds."));
        board = run("/dsb style new", "/dsb scoreboard-numbers enable", "tick 12", "board Alice");
        // The new style titles the board with the player name, and scoreboard numbers add a score
        // column.
        assertTrue(board.contains("sidebar: Alice") && board.contains("| ⚔ 0 | 3"), board);
        // The command naming the unknown board nope changes nothing, so the default board keeps
        // its new title.
        assertTrue(run("/dsb board default title edit Board", "/dsb board nope title edit x", "tick 12", "board Alice").contains("sidebar: Board"));
        assertTrue(run("/dsb title reset", "tick 12", "board Alice").contains("sidebar: DonutSMP"));
        // Once the player is toggled off, the toggle status placeholder shows the configured false
        // text as set.
        assertTrue(run("/dsb toggle-placeholder set-false <gray>NO", "/dsb toggle Alice", "papi Alice %donutscoreboard_toggle_status%").contains("papi: <gray>NO"));
    }

    @Test void disabledAndAutoDisabledWorldsHideTheBoard() throws Exception {
        start();
        run("join Alice", "tick 4");
        // Disabling the player's current world removes their board on the next refresh.
        assertTrue(run("/dsb world disable world", "tick 12", "board Alice").contains("sidebar: (none)"));
        assertTrue(run("/dsb world list").contains("world: disabled"));
        assertTrue(run("/dsb world enable world", "tick 12", "board Alice").contains("sidebar: DonutSMP"));
        // The auto-world pattern WOR* hides the board in the world named world.
        assertTrue(run("/dsb auto-world add WOR*", "tick 12", "board Alice").contains("sidebar: (none)"));
        assertTrue(run("/dsb auto-world remove WOR*", "tick 12", "board Alice").contains("sidebar: DonutSMP"));
    }

    @Test void animationCommandsEditAnimationsYml() throws Exception {
        start();
        // Preview shows the title animation's frames.
        assertTrue(run("/dsb animation preview title").contains("DonutSMP"));
        assertTrue(run("/dsb animation interval title 3").contains("Animation interval updated."));
        // The new interval is written into animations.yml.
        assertTrue(Files.readString(data("animations.yml")).contains("interval: 3"));
        // After the delete the same animation is reported as unknown.
        assertTrue(run("/dsb animation delete title", "/dsb animation preview title").contains("Unknown animation."));
    }

    @Test void importBringsBackTheExportedToggleAndCountdown() throws Exception {
        start();
        // The export is taken while the player is hidden and the countdown is at 100.
        run("join Alice", "tick 4", "Alice: /sb disable", "/dsb keyall time set 100", "/dsb export create");
        String zip;
        // The only file in exports is the zip just made.
        try (var files = Files.list(data("exports"))) { zip = files.findFirst().orElseThrow().getFileName().toString(); }
        assertTrue(run("/dsb export list").contains(zip));
        // Both values are changed after the export so the import has something to restore.
        run("Alice: /sb enable", "/dsb keyall time set 500", "tick 4");
        assertTrue(run("/dsb import " + zip.replace(".zip", "")).contains("Imported."));
        String after = run("tick 4", "board Alice", "papi Alice %donutscoreboard_keyall%");
        // The import brings back the hidden board and 100 seconds, shown as 1m 40s.
        assertTrue(after.contains("sidebar: (none)") && after.contains("papi: 1m 40s"), after);
    }

    @Test void importRefusesMissingAndForeignArchives() throws Exception {
        start();
        // A name that climbs out of the exports folder is not found.
        assertTrue(run("/dsb import ../config").contains("Import failed: Export not found"));
        Files.createDirectories(data("exports"));
        // The archive holds one entry whose path climbs out of the data folder.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(data("exports/evil.zip")))) { zip.putNextEntry(new ZipEntry("../evil.yml")); }
        assertTrue(run("/dsb import evil").contains("Import failed: Unsupported entry: ../evil.yml"));
        // The refused entry is never written outside the data folder.
        assertFalse(Files.exists(root.resolve("plugins/evil.yml")));
    }

    @Test void reloadKeepsPreviousSettingsOnABrokenFileAndResetRestoresIt() throws Exception {
        start();
        run("join Alice", "tick 4");
        // Appends an update-interval of 100 seconds, outside the allowed 0.05 to 60.
        Files.writeString(data("config.yml"), Files.readString(data("config.yml")) + "update-interval: 100\n");
        assertTrue(run("/dsb reload").contains("Config error: update-interval must be 0.05-60 seconds (previous settings kept)"));
        // The board keeps refreshing with the settings in place before the failed reload.
        assertTrue(run("tick 12", "board Alice").contains("sidebar: DonutSMP"));
        assertTrue(run("/dsb reset").contains("Config reset."));
        // Reset rewrites config.yml without the bad value.
        assertFalse(Files.readString(data("config.yml")).contains("update-interval: 100"));
    }

    @Test void theStartUpCheckFindsANewerReleaseInTheListing() throws Exception {
        Path listing = root.resolve("releases.json");
        // The listing offers 2.1 as a release for the loader and game version the plugin runs on.
        Files.writeString(listing, "[{\"version_number\": \"2.1\", \"version_type\": \"release\", \"game_versions\": [\"1.21.8\"], \"loaders\": [\"paper\"]}]");
        String log;
        // The listing is served only while the plugin starts, which is when the check runs.
        try (ReleaseListing served = ReleaseListing.serve(listing)) { log = start().output(); }
        assertTrue(log.contains("Update available: 2.1 (https://modrinth.com/plugin/donutscoreboard/versions)"), log);
    }

    @Test void olderConfigIsMigratedWithABackupAndNewerOneLeftAlone() throws Exception {
        Files.createDirectories(data(""));
        // An old-format config without config-version, where condition key '1' points at the
        // second line, Ops.
        Files.writeString(data("config.yml"), "scoreboard:\n  title: Old\n  lines: [\"Hi %player%\", \"Ops\"]\n  conditions:\n    '1': permission:donutscoreboard.admin\n");
        console = Console.fromClasspath(root);
        // Migration to 2.0 is logged at start.
        assertTrue(console.output().contains("Updated config.yml 1.0 -> 2.0"));
        String board = run("join Alice", "tick 4", "board Alice");
        // The old title and first line carry over, and the conditioned line stays hidden without
        // admin.
        assertTrue(board.contains("sidebar: Old") && board.contains("| Hi Alice") && !board.contains("Ops"), board);
        assertTrue(run("op Alice", "tick 22", "board Alice").contains("| Ops"));
        // Migration keeps exactly one backup.
        try (var backups = Files.list(data("backups"))) { assertEquals(1, backups.count()); }
        console.close();
        // A config with a higher version than the plugin knows.
        Files.writeString(data("config.yml"), "config-version: '9.0'\nscoreboards: {default: {title: New, lines: [x]}}\n");
        console = Console.fromClasspath(root);
        assertTrue(console.output().contains("written by a newer DonutScoreboard"));
        // The newer config is left byte-for-byte as written.
        assertEquals("config-version: '9.0'\nscoreboards: {default: {title: New, lines: [x]}}\n", Files.readString(data("config.yml")));
    }
}
