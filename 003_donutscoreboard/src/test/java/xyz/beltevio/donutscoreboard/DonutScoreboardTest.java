/*
 * End-to-end tests that start a simulated host server rooted in a temporary directory through
 * Console. They feed it console lines such as joins, ticks, player commands, tab requests and
 * board dumps, then assert on the printed transcript and on files under plugins/DonutScoreboard.
 * The helpers share one console per test, created on the first run call. Files written before that
 * call are in place when the plug-in enables, while later edits take effect only through a command
 * such as reload. "tick N" advances the server, so board assertions rely on enough ticks having
 * passed for a refresh.
 */
package xyz.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import host.Console;
import host.HostServer;
import host.ReleaseListing;
import net.kyori.adventure.text.format.ShadowColor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job as a user drives it on the host console, with the plug-in loaded from this module. */
class DonutScoreboardTest {
    /**
     * JUnit supplies a fresh directory for each test and it serves as the server root, so no data
     * files carry over between tests.
     */
    @TempDir Path dir;
    private Console console;

    private Path data(String file) { return dir.resolve("plugins/DonutScoreboard").resolve(file); }
    /**
     * Parent folders are created first, so nested paths such as custom_worlds/arena.yml can be
     * written before the server has made them.
     */
    private void write(String file, String text) throws IOException {
        Files.createDirectories(data(file).getParent());
        Files.writeString(data(file), text);
    }
    private String read(String file) throws IOException { return Files.readString(data(file)); }
    /** Runs console lines (starting the server on first use) and returns all they printed. */
    private String run(String... lines) throws Exception {
        // The console is created lazily so tests can write data files first; a test that resets
        // console to null gets a new server on its next call.
        if (console == null) console = Console.fromClasspath(dir);
        StringBuilder out = new StringBuilder();
        // Each line's output ends with a newline, so one expected string can span the output of
        // consecutive lines.
        for (String line : lines) out.append(console.run(line)).append('\n');
        return out.toString();
    }
    private static void has(String out, String... parts) {
        // The message is a supplier, so the full transcript is only put into the text when the
        // assertion fails.
        for (String part : parts) assertTrue(out.contains(part), () -> "missing \"" + part + "\" in:\n" + out);
    }
    /** The sidebar titles printed, in order. */
    private static List<String> titles(String out) {
        // 9 is the length of "sidebar: ", so "[Alice] sidebar: DonutSMP" yields "DonutSMP"; output
        // lines without a sidebar are dropped.
        return out.lines().filter(l -> l.contains("sidebar: ")).map(l -> l.substring(l.indexOf("sidebar: ") + 9)).toList();
    }
    /**
     * Closing stops the server, which disables the plug-in and makes it save its state.
     */
    @AfterEach void stop() { if (console != null) console.close(); }


    /**
     * Alice hides her board with /sb, so after the close toggles.dat holds her id. The countdown
     * was set to 5m (300 seconds), and 20 ticks take off one second, which leaves 299 in
     * keyall.dat.
     */
    @Test void enableWritesTheDefaultFilesAndDisableSavesTogglesAndCountdown() throws Exception {
        run("join Alice", "tick 3", "Alice: /sb", "/dsb keyall time set 5m", "tick 20");
        for (String f : new String[] {"config.yml", "groups.yml", "animations.yml", "custom_worlds/example.yml"}) assertTrue(Files.exists(data(f)), f);
        console.close();
        assertEquals(HostServer.offlineId("Alice") + "\n", read("toggles.dat"));
        assertEquals("299", read("keyall.dat"));
    }

    /**
     * Bob hides his board before the disable. With the plug-in disabled Alice has no sidebar, and
     * after re-enable only Alice's board is rebuilt, giving (none), DonutSMP, (none).
     */
    @Test void disableGivesBackTheMainScoreboardAndEnableRebuildsBoardsOfOnlinePlayersNotHidden() throws Exception {
        run("join Alice", "join Bob", "tick 3", "Bob: /sb", "tick 2");
        var plugins = console.server().plugins();
        plugins.disablePlugin(plugins.getPlugin("DonutScoreboard"));
        String out = run("board Alice");
        plugins.enablePlugin(plugins.getPlugin("DonutScoreboard"));
        out += run("tick 2", "board Alice", "board Bob");
        assertEquals(List.of("(none)", "DonutSMP", "(none)"), titles(out));
    }

    @Test void joiningPlayerGetsTheSidebarWithTokensAndNoNumbers() throws Exception {
        String out = run("join Alice", "tick 3", "board Alice");
        has(out, "[Alice] sidebar: DonutSMP\n[Alice] |  \n[Alice] | Player: Alice\n[Alice] | Keyall: 1h\n[Alice] | Scoreboard: ON\n");
    }

    /**
     * Carol is op but holds no group permission, so she gets the default board. Alice holds both
     * group permissions and gets mvp because 20 > 10.
     */
    @Test void groupBoardNeedsTheExplicitPermissionAndTheHighestPriorityWins() throws Exception {
        write("groups.yml", "groups:\n  vip: {priority: 10, title: VIP, lines: [v]}\n  mvp: {priority: 20, title: MVP, lines: [m]}\n");
        String out = run("join Alice", "join Bob", "join Carol", "perm Alice donutscoreboard.group.vip", "perm Alice donutscoreboard.group.mvp",
                "perm Bob donutscoreboard.group.vip", "op Carol", "tick 3", "board Alice", "board Bob", "board Carol");
        has(out, "[Alice] sidebar: MVP\n[Alice] | m", "[Bob] sidebar: VIP\n[Bob] | v", "[Carol] sidebar: DonutSMP");
    }

    @Test void worldWithItsOwnFileShowsItsBoard() throws Exception {
        write("custom_worlds/arena.yml", "scoreboard:\n  title: Arena\n  lines: [arena line]\n");
        String out = run("join Bob arena", "tick 3", "board Bob", "world Bob world", "tick 2", "board Bob");
        has(out, "[Bob] sidebar: Arena\n[Bob] | arena line\n", "[Bob] sidebar: DonutSMP");
    }

    /**
     * With an interval of 1 tick and two frames, each single tick moves the line from AAA to BBB.
     */
    @Test void animatedLineRefreshesAtTheAnimationRate() throws Exception {
        write("animations.yml", "animations:\n  wave: {interval: 1, frames: [AAA, BBB]}\n");
        write("config.yml", "scoreboard:\n  lines: ['{anim:wave}']\n");
        String out = run("join Alice", "tick 3", "board Alice", "tick 1", "board Alice", "tick 1", "board Alice");
        has(out, "| AAA", "| BBB");
    }

    @Test void conditionsDecidePerPlayerWhichLinesShow() throws Exception {
        write("config.yml", "scoreboard:\n  lines: [perm, alice, numtrue, numfalse, textless, plain, inworld]\n  conditions:\n"
                + "    0: 'permission:see.perm'\n    1: '%donutscoreboard_player% == Alice'\n    2: '10 > 9.5'\n    3: '3 >= 4'\n"
                + "    4: 'a < b'\n    5: 'no operator'\n    6: 'world:WORLD'\n");
        String out = run("join Alice", "join Bob", "perm Alice see.perm", "tick 3", "board Alice", "board Bob");
        has(out, "| perm\n[Alice] | alice\n[Alice] | numtrue\n[Alice] | plain\n[Alice] | inworld",
                "[Bob] sidebar: DonutSMP\n[Bob] | numtrue\n[Bob] | plain\n[Bob] | inworld");
    }

    @Test void joinRespawnWorldChangeAndQuitHandleTheBoard() throws Exception {
        // The 60 second interval keeps the periodic refresh from running within these few ticks,
        // so each title below comes from the join, respawn or world-change handling. The nether
        // becomes auto-disabled.
        String out = run("join Alice", "tick 1", "board Alice", "tick 2", "/dsb interval 60", "/dsb auto-world add nether");
        // Putting Alice back on the main scoreboard before the respawn shows that the respawn
        // reattaches the plug-in's board.
        console.server().player("Alice").setScoreboard(console.server().getScoreboardManager().getMainScoreboard());
        out += run("respawn Alice", "tick 2", "board Alice", "world Alice nether", "tick 2", "board Alice", "world Alice world", "tick 2", "board Alice",
                "quit Alice", "join Alice", "tick 3", "board Alice");
        // One tick after the join no board exists yet; the nether visit removes it and the return
        // to world restores it.
        assertEquals(List.of("(none)", "DonutSMP", "(none)", "DonutSMP", "DonutSMP"), titles(out));
    }

    @Test void configuredToggleCommandHidesAndShowsWithFeedback() throws Exception {
        // The command is renamed to hud with custom enable and disable arguments, so /sb later
        // reports an unknown command.
        write("config.yml", "toggle:\n  command-enabled: true\n  command: hud\n  args: {enable: show, disable: hide}\n  disable: {title-enabled: true, title-message: Bye}\n");
        String out = run("join Alice", "tick 3", "Alice: /hud", "tick 2", "board Alice");
        has(out, "[Alice] chat: DonutScoreboard » You have disabled scoreboard.\n[Alice] actionbar: You have disabled scoreboard.\n"
                + "[Alice] sound: ENTITY_EXPERIENCE_ORB_PICKUP\n[Alice] title: Bye /", "[Alice] sidebar: (none)");
        // "hide" while already hidden prints no disabled message; "show" then brings the board
        // back.
        out = run("Alice: /hud hide", "Alice: /hud show", "tick 2", "board Alice", "Alice: /sb");
        assertFalse(out.contains("disabled scoreboard"), out);
        has(out, "You have enabled scoreboard.", "[Alice] sidebar: DonutSMP", "Unknown command");
    }

    @Test void keyallAtZeroRunsWorldAndGlobalCommandsAndNotifies() throws Exception {
        write("config.yml", "keyall-duration: 600\nkeyall-execute:\n  enabled: true\n  commands: ['dsb toggle Alice']\n"
                + "  notify: {title-enabled: true, title-message: Keys!}\n");
        write("custom_worlds/arena.yml", "scoreboard: {lines: [arena]}\nkeyall-execute:\n  enabled: true\n  commands: ['dsb toggle Bob']\n"
                + "  notify: {actionbar-enabled: true, actionbar-message: Arena keys!}\n");
        // Setting the countdown to 1 second and running 22 ticks passes zero once. Bob in arena
        // gets the arena commands and notification, with no title, and Alice gets the global ones.
        // The countdown then restarts at the 600 second duration, which is saved.
        String out = run("join Alice", "join Bob arena", "tick 3", "/dsb keyall time set 1", "tick 22");
        has(out, "[console] DonutScoreboard » Scoreboard hidden for Bob.", "[Bob] actionbar: Arena keys!",
                "[console] DonutScoreboard » Scoreboard hidden for Alice.", "[Alice] title: Keys! /");
        assertFalse(out.contains("[Bob] title"), out);
        assertEquals("600", read("keyall.dat"));
    }

    @Test void placeholderExpansionAndToggleFormats() throws Exception {
        // An unknown placeholder such as %donutscoreboard_x% is left unchanged. The OFF format's
        // &4 colour code is absent from the placeholder output, but it is saved quoted in
        // config.yml.
        String out = run("join Alice", "tick 3", "papi Alice %donutscoreboard_keyall%|%donutscoreboard_player%|%donutscoreboard_toggle_status%|%donutscoreboard_x%",
                "/dsb toggle-placeholder set-false &4HIDDEN", "Alice: /sb", "papi Alice %donutscoreboard_toggle_status%");
        has(out, "[Alice] papi: 1h|Alice|ON|%donutscoreboard_x%", "Toggle OFF format set.", "[Alice] papi: HIDDEN");
        assertTrue(read("config.yml").contains("format-off: '&4HIDDEN'"));
    }

    @Test void lineShadowIsSavedAndReachesTheServersComponent() throws Exception {
        String out = run("join Alice", "join Bob", "op Alice", "tick 3", "Bob: /dsb line shadow disable 2", "Alice: /dsb line shadow disable 2", "tick 2");
        has(out, "[Bob] chat: DonutScoreboard » You don't have permission.", "Shadow disabled on line 2.");
        var line = console.server().player("Alice").getScoreboard().getTeam("l1").prefix();
        // A disabled shadow is a shadow colour of 0. Enabling removes the override, so the
        // component's shadow colour is null again.
        assertEquals(ShadowColor.shadowColor(0), line.shadowColor());
        assertTrue(read("config.yml").contains("shadow:\n      enabled: false"), read("config.yml"));
        run("Alice: /dsb line shadow enable 2", "tick 2");
        line = console.server().player("Alice").getScoreboard().getTeam("l1").prefix();
        assertNull(line.shadowColor());
        has(run("board Alice"), "| Player: Alice");
    }

    @Test void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        String out = run("join Alice", "join Bob", "op Alice", "tick 3", "tab Alice: /dsb t", "tab Alice: /dsb line edit 2 ",
                "tab Alice: /dsb keyall time ", "tab Alice: /dsb toggle B", "tab Bob: /dsb ", "tab Bob: /sb ");
        has(out, "[Alice] tab: title, toggle-placeholder, toggle", "[Alice] tab: &fPlayer: &b%donutscoreboard_player%",
                "[Alice] tab: set, reset", "[Alice] tab: Bob", "[Bob] tab: (none)", "[Bob] tab: enable, disable");
    }

    @Test void helpShowsAdminLinesOnlyToAdmins() throws Exception {
        // Bob's help lacks the admin lines until he is op, when even an unknown subcommand prints
        // the full help.
        String out = run("join Bob", "Bob: /dsb", "Bob: /dsb reload");
        has(out, "[Bob] chat: /sb enable - Show scoreboard", "[Bob] chat: DonutScoreboard » You don't have permission.");
        assertFalse(out.contains("/dsb reload - Reload config"), out);
        has(run("op Bob", "Bob: /dsb nothing"), "/dsb reload - Reload config", "/dsb import <filename> - Import backup");
    }

    @Test void lineEditsChangeTheGlobalLines() throws Exception {
        write("config.yml", "scoreboard:\n  lines: [a, b, c]\n");
        // Trace: [a,b,c] becomes [a,b,c,d], then [A,b,c,d], then after the swap [b,A,c,d].
        // Deleting 3 gives [b,A,d], clearing 1 gives ['',A,d], and resetting 2 restores the
        // bundled second line. The remaining commands are all rejected, so the final board is
        // blank, Player: Alice, d.
        String out = run("join Alice", "tick 3", "/dsb line add d", "/dsb line edit 1 A", "/dsb line swap 1 with 2", "/dsb line delete 3",
                "/dsb line empty 1", "/dsb line reset 2", "/dsb line edit 9 x", "/dsb line swap 1 with 1", "/dsb line delete x",
                "/dsb line swap 1 2", "tick 2", "board Alice");
        has(out, "Line added.", "Line 1 updated.", "Swapped line 1 with 2.", "Line 3 removed.", "Line 1 cleared.", "Line 2 reset to default.",
                "Line 9 doesn't exist.", "Same line.", "Not a number.", "Usage: /dsb line swap <n> with <n>",
                "[Alice] | \n[Alice] | Player: Alice\n[Alice] | d");
        assertTrue(read("config.yml").contains("lines:\n  - ''\n  - '&fPlayer: &b%donutscoreboard_player%'\n  - d\n"), read("config.yml"));
    }

    @Test void titleEditAndReset() throws Exception {
        String out = run("join Alice", "tick 3", "/dsb title edit &cMy Title", "tick 2", "board Alice", "/dsb title reset", "tick 2", "board Alice");
        has(out, "Title updated.", "[Alice] sidebar: My Title", "Title reset.", "[Alice] sidebar: Donut SMP");
    }

    @Test void intervalIsSavedAndChecked() throws Exception {
        String out = run("/dsb interval 5", "/dsb interval 61", "/dsb interval x");
        has(out, "Refresh rate set to 5s.", "Must be 1-60.", "Not a number.");
        assertTrue(read("config.yml").contains("update-interval: 5"));
    }

    @Test void worldDisableAndEnable() throws Exception {
        // Disabling arena twice and an unknown world are both refused. Re-enabling leaves
        // disabled-worlds as an empty list.
        String out = run("join Bob arena", "tick 3", "/dsb world disable arena", "tick 2", "board Bob", "/dsb world list", "/dsb world disable arena",
                "/dsb world disable nowhere", "/dsb world enable arena", "tick 2", "board Bob", "/dsb world enable arena");
        has(out, "Disabled in arena.", "[Bob] sidebar: (none)", "- arena [disabled]", "Already disabled.", "Not found.", "Enabled in arena.",
                "[Bob] sidebar: DonutSMP", "Already enabled.");
        assertTrue(read("config.yml").contains("disabled-worlds: []"));
    }

    @Test void autoWorldPatternsMatchPrefixSuffixOrWholeName() throws Exception {
        // "lob*" matches by prefix, "*_end" by suffix and "pvp" only the whole name, so D in pvp2
        // keeps the board and A cannot turn it back on.
        String out = run("join A lobby1", "join B x_end", "join C pvp", "join D pvp2", "tick 3", "/dsb auto-world add lob*", "/dsb auto-world add *_end",
                "/dsb auto-world add pvp", "tick 2", "board A", "board B", "board C", "board D", "A: /sb enable", "/dsb auto-world list");
        has(out, "[A] sidebar: (none)", "[B] sidebar: (none)", "[C] sidebar: (none)", "[D] sidebar: DonutSMP",
                "Scoreboard is auto-disabled in this world.", "- lob*\n[console] - *_end\n[console] - pvp");
        has(run("/dsb auto-world remove lob*", "/dsb auto-world remove lob*", "tick 2", "board A"), "Pattern 'lob*' removed.", "Pattern not found.", "[A] sidebar: DonutSMP");
    }

    @Test void animationPreviewIntervalAndDelete() throws Exception {
        // Running no lines only starts the server, so the bundled animations.yml exists to be
        // read.
        run();
        // An unclosed list makes the file unparsable; the interval change and the delete must both
        // fail and leave the file byte-for-byte as it was.
        String broken = read("animations.yml") + "  broken: [\n";
        write("animations.yml", broken);
        has(run("/dsb animation interval blink 4", "/dsb animation delete blink"), "Failed to save.", "Failed to delete.");
        assertEquals(broken, read("animations.yml"));
        write("animations.yml", broken.replace("  broken: [\n", ""));
        // Once the file parses again, blink shows its 10 tick default and an interval of 0 is
        // refused. Deleting blink leaves an empty animations map, because it was the only
        // animation in the bundled file.
        String out = run("/dsb animation preview blink", "/dsb animation interval blink 0", "/dsb animation interval blink 4",
                "/dsb animation delete blink", "/dsb animation preview blink");
        has(out, "Animation: blink | Interval: 10t | Frame: \n[console] DonutSMP", "Must be at least 1.", "Interval for 'blink' set to 4 ticks.",
                "Animation 'blink' deleted.", "Animation 'blink' not found.");
        assertEquals("animations: {}\n", read("animations.yml"));
    }

    @Test void styleReplacesTitleAndLines() throws Exception {
        String out = run("join Alice", "tick 3", "/dsb style new", "tick 2", "board Alice", "/dsb style odd");
        has(out, "Style set to new.", "[Alice] sidebar: Alice\n[Alice] | $ 0", "Usage: /dsb style <new|old>");
    }

    @Test void toggleOthersFlipsAnotherPlayersBoard() throws Exception {
        // After hiding and showing Bob again, toggles.dat is empty, so showing removes the id from
        // the file.
        String out = run("join Bob", "tick 3", "/dsb toggle Bob", "tick 2", "board Bob", "/dsb toggle Bob", "tick 2", "board Bob", "/dsb toggle Nobody");
        has(out, "Scoreboard hidden for Bob.", "[Bob] sidebar: (none)", "Scoreboard shown for Bob.", "[Bob] sidebar: DonutSMP", "Player not found.");
        assertEquals("", read("toggles.dat"));
    }

    @Test void scoreboardNumbersShowAndHide() throws Exception {
        String out = run("join Alice", "tick 3", "/dsb scoreboard-numbers enable", "tick 2", "board Alice");
        has(out, "Scoreboard numbers enabled.", "| Player: Alice | 4");
        has(run("/dsb scoreboard-numbers disable", "tick 2", "board Alice"), "| Player: Alice\n");
        assertTrue(read("config.yml").contains("numbers-visible: false"));
    }

    @Test void reloadAppliesEditedFilesAndNewlyAutoDisabledWorlds() throws Exception {
        run("join Alice", "join Bob lobby", "tick 3");
        // The edited title and the new auto-disabled world apply only once /dsb reload runs; the
        // ticks that follow let the boards refresh.
        write("config.yml", read("config.yml").replace("title: \"&b&lDonutSMP\"", "title: Reloaded") + "auto-disable-worlds: [lobby]\n");
        String out = run("/dsb reload", "tick 21", "board Alice", "board Bob");
        has(out, "Config reloaded.", "[Alice] sidebar: Reloaded", "[Bob] sidebar: (none)");
    }

    @Test void resetRestoresTheBundledConfig() throws Exception {
        String out = run("join Alice", "tick 3", "/dsb title edit Changed", "/dsb reset", "tick 2", "board Alice");
        has(out, "Config has been reset.", "[Alice] sidebar: DonutSMP");
    }

    @Test void keyallSubcommandsParseDurations() throws Exception {
        // Both "abc" and "0" are refused with the same message. "2d" exceeds the 1d 2h duration,
        // and a bare 90 is read as seconds (1m 30s). The final 30m is stored as 1800 seconds.
        String out = run("/dsb keyall duration 1d 2h", "/dsb keyall duration abc", "/dsb keyall duration 0", "/dsb keyall time set 2d",
                "/dsb keyall time set 90", "/dsb keyall time reset", "/dsb keyall duration", "/dsb keyall duration 30m");
        has(out, "Duration set to 1d 2h.", "Not valid. Use: 30m, 2h, 1d, etc.\n[console] DonutScoreboard » Not valid. Use", "More than duration.",
                "Time set to 1m 30s.", "Time reset.", "Current: 1d 2h", "Duration set to 30m.");
        assertTrue(read("config.yml").contains("keyall-duration: 1800"));
        assertEquals("1800", read("keyall.dat"));
        // Triggering the keyall restarts the countdown at the full duration, so the placeholder
        // reads 30m.
        has(run("join Alice", "/dsb keyall time set 10", "/dsb keyall trigger", "papi Alice %donutscoreboard_keyall%"), "Keyall triggered.", "papi: 30m");
    }

    @Test void exportThenImportRestoresFilesTogglesAndCountdown() throws Exception {
        // After the export Alice hides her board, the countdown changes and a line is added; the
        // import must undo all three.
        String out = run("join Alice", "tick 3", "/dsb export list", "/dsb export create", "Alice: /sb", "/dsb keyall time set 5m", "/dsb line add extra");
        has(out, "No exports found.", "Export created: export-");
        // The regex keeps the token after "Export created: ", which is the export's name as it is
        // listed and tab-completed.
        String name = out.replaceAll("(?s).*Export created: (\\S+).*", "$1");
        has(run("/dsb export list", "tab /dsb import "), "- " + name, "tab: " + name);
        out = run("/dsb import " + name, "tick 3", "board Alice", "papi Alice %donutscoreboard_keyall%");
        has(out, "Import successful. Reloading...", "Config reloaded.", "[Alice] sidebar: DonutSMP", "papi: 1h");
        assertFalse(out.contains("extra"), out);
        assertEquals("", read("toggles.dat"));
    }

    /**
     * The first entry is not a known file, and the second holds ".." so it fails the world-entry
     * pattern. Each zip is refused before anything is written, so config.yml keeps its contents.
     */
    @Test void importRefusesUnknownEntriesAndPathsOutsideExports() throws Exception {
        run("/dsb export list");
        Files.createDirectories(data("exports"));
        for (String entry : new String[] {"evil.sh", "custom_worlds/../config.yml"}) {
            try (OutputStream file = Files.newOutputStream(data("exports/bad.zip")); ZipOutputStream zip = new ZipOutputStream(file)) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write("x".getBytes());
            }
            has(run("/dsb import bad.zip"), "Unknown entry in bad.zip: " + entry);
        }
        // A name reaching outside exports is refused before any lookup; a name without ".zip" gets
        // the extension added in the not-found message.
        has(run("/dsb import ../config.yml", "/dsb import missing"), "Invalid file name: ../config.yml", "Export missing.zip not found.");
        assertTrue(read("config.yml").contains("scoreboard:"));
    }

    @Test void anOpWhoJoinsIsToldOfANewerReleaseOnlyWhileOutdated() throws Exception {
        // Each pass serves a local release listing while a fresh server starts, so the update
        // check made at enable reads it. Only the "1.1" listing makes the check report a newer
        // release.
        for (String listed : new String[] {"1.1", "1.0"}) {
            Path listing = dir.resolve("releases.json");
            Files.writeString(listing, "[{\"version_number\": \"" + listed + "\", \"version_type\": \"release\", \"game_versions\": [\"1.21.8\"], \"loaders\": [\"paper\"]}]");
            try (ReleaseListing served = ReleaseListing.serve(listing)) { console = Console.fromClasspath(dir); }
            // Alice joins once before being made op and once after; Bob is not op. So the notice
            // appears at most once, for Alice's second join.
            String out = run("join Alice", "op Alice", "quit Alice", "join Alice", "join Bob", "tick 61");
            assertEquals(listed.equals("1.1") ? List.of("[Alice] chat: DonutScoreboard » New version available!", "[Alice] chat: modrinth.com/plugin/donutscoreboard") : List.of(),
                    out.lines().filter(l -> l.contains("chat:")).toList());
            console.close();
            // Clearing the field stops the next pass and the after-each hook from reusing or
            // reclosing the stopped console.
            console = null;
        }
    }


    @Test void titleEditInAWorldWithItsOwnFileShowsWithoutReload() throws Exception {
        write("custom_worlds/arena.yml", "scoreboard:\n  title: Arena\n  lines: [arena line]\n");
        // The edit in a world with its own file goes into that file and shows without a reload.
        // Resetting sets the title to the world's name, "arena".
        String out = run("join Bob arena", "op Bob", "tick 3", "Bob: /dsb title edit New Arena", "tick 2", "board Bob", "Bob: /dsb title reset", "tick 2", "board Bob");
        has(out, "[Bob] sidebar: New Arena", "[Bob] sidebar: arena");
        assertTrue(read("custom_worlds/arena.yml").contains("title: arena"));
    }

    @Test void brokenConfigReportsTheExactLineAndColumnAndRemovesBoards() throws Exception {
        run("join Alice", "op Alice", "tick 3");
        write("config.yml", "enabled: true\nscoreboard:\n  title: \"open\n");
        String out = run("Alice: /dsb reload", "tick 2", "board Alice");
        has(out, "Config error: Invalid syntax near line 4, column 1 (", "Scoreboards disabled for all players until fixed.", "[Alice] sidebar: (none)");
    }
}
