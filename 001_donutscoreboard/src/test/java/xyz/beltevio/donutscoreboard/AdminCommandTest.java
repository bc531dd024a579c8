/*
 * Drives the /dsb admin commands through scripted lines: joins, player or console commands, tab
 * requests, permission grants and ticks. Each test checks the collected chat, tab and sidebar
 * output and the files written. Each test starts its own server, and several replies are read only
 * after a tick step.
 */
package xyz.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AdminCommandTest extends ServerTest {
    /**
     * Permissions decide both help and completion. With none, Carol gets the info text and only
     * help; donutscoreboard.title adds title; as operator she gets 11 help lines and all 18
     * subcommands.
     */
    @Test void helpAndTabCompletionFollowThePermissions() throws Exception {
        start();
        run("join Carol");
        String info = "[Carol] chat: DonutScoreboard 2.1\n[Carol] chat: /sb [enable|disable] Toggle your scoreboard";
        // The bare command and /dscoreboard help at the end give the same two info lines.
        assertEquals(info, run("Carol: /dsb"));
        assertEquals("[Carol] chat: No permission.\n[Carol] tab: help", run("Carol: /dsb status", "tab Carol: /dsb "));
        run("perm Carol donutscoreboard.title");
        assertEquals("[Carol] tab: help, title\n[Carol] tab: edit, reset", run("tab Carol: /dsb ", "tab Carol: /dsb title "));
        assertEquals("[Carol] chat: Title updated.", run("Carol: /dsb title edit Carol's", "tick 2"));
        assertEquals(info, run("Carol: /dscoreboard help"));
        run("op Carol");
        assertEquals(11, run("Carol: /donutscoreboard help").lines().count());
        assertEquals("[Carol] tab: help, reload, reset, interval, title, line, keyall, world, auto-world, animation, style, scoreboard-numbers, export, import, toggle, board, debug, status",
            run("tab Carol: /dsb "));
    }

    @Test void titleAndLineEditsOnTheDefaultAndOtherBoards() throws Exception {
        // Two boards, where extra needs permission x, so Alice first sees default.
        start("scoreboards: {extra: {condition: 'permission:x', title: X, lines: [x]}, default: {title: Board, lines: [one, two, three]}}");
        run("join Alice", "tick 3");
        // Line numbers are 1-based. Trace: add four gives one,two,three,four; edit 1 gives
        // first,two,three,four; swap 2 3 gives first,three,two,four; delete 4 drops four; empty 2
        // blanks three, leaving first, blank, two.
        run("/dsb title edit <red>My board", "/dsb line add four", "/dsb line edit 1 first", "/dsb line swap 2 3", "/dsb line delete 4", "/dsb line empty 2", "tick 3");
        assertEquals(board("Alice", "My board", "first", "", "two"), run("board Alice"));
        assertEquals("""
            [console] Invalid line number or arguments.
            [console] Unknown line action.
            [console] Usage: title edit <text> | title reset
            [console] Unknown board: nope
            [console] Usage: board list | board <id> title|line ...""", run("/dsb line edit 9 x", "/dsb line frob", "/dsb title edit", "/dsb board nope line add x", "/dsb board extra"));
        // Three lines plus these twelve make fifteen, the limit, so a sixteenth is refused.
        for (int i = 4; i <= 15; i++) run("/dsb line add " + i);
        assertEquals("[console] A scoreboard can have at most 15 lines.", run("/dsb line add 16"));
        // Alice gains x and so sees extra with its edited title and added line, while the resets
        // put default back to its animated title.
        run("/dsb board extra title edit Y", "/dsb board extra line add y", "perm Alice x", "/dsb title reset", "/dsb line reset", "tick 3");
        assertEquals("[console] extra: permission:x\n[console] default:", run("/dsb board list"));
        assertEquals(board("Alice", "Y", "x", "y"), run("board Alice"));
        run("op Alice");
        // Board ids complete in list order, followed by list.
        assertEquals("[Alice] tab: extra, default, list\n[Alice] tab: title, line", run("tab Alice: /dsb board ", "tab Alice: /dsb board extra "));
        assertTrue(read("config.yml").contains("title: '{anim:title}'"));
    }

    @Test void intervalStyleAndNumbersChangeEveryBoard() throws Exception {
        start();
        run("join Alice", "tick 3");
        // 0.01 is under the 0.05 lower bound, and with no value only the usage is printed.
        assertEquals("[console] Interval must be 0.05-60 seconds.\n[console] Usage: /dsb interval <seconds>", run("/dsb interval 0.01", "/dsb interval"));
        run("/dsb interval 0.5", "/dsb style new", "/dsb scoreboard-numbers enable", "tick 3");
        assertTrue(read("config.yml").contains("update-interval: 0.5"));
        assertEquals(board("Alice", "DonutScoreboard", "$ 0 | 15", "★ 0 | 14", "⚔ 0 | 13", "☠ 0 | 12", "⌚ 0 | 11"), run("board Alice"));
        run("/dsb style old", "/dsb scoreboard-numbers disable", "tick 3");
        // Only the start of the old-style board is compared.
        assertTrue(run("board Alice").startsWith(board("Alice", "DonutSMP", " ", "$ Money 0")));
        assertEquals("[console] Usage: /dsb style <new|old>\n[console] Usage: scoreboard-numbers <enable|disable>", run("/dsb style fancy", "/dsb scoreboard-numbers"));
    }

    @Test void worldAndAutoWorldListsTurnTheBoardOff() throws Exception {
        start();
        // Alice joins in nether, so disabling that world takes her board away.
        run("join Alice nether", "tick 3", "/dsb world disable nether", "tick 2");
        assertEquals("[console] world: enabled\n[console] nether: disabled", run("/dsb world list"));
        run("/dsb world enable nether", "/dsb auto-world add neth*", "tick 2");
        // The pattern neth* matches nether, so the board stays off although the world itself is
        // enabled again.
        assertEquals("[console] neth*\n[Alice] sidebar: (none)", run("/dsb auto-world list", "board Alice"));
        run("/dsb auto-world remove neth*", "tick 2");
        // An empty auto-world list prints a bare console line.
        assertEquals("[console] world: enabled\n[console] nether: enabled\n[console]", run("/dsb world list", "/dsb auto-world list"));
        run("op Alice");
        assertEquals("[Alice] tab: world, nether\n[console] Usage: world list|enable|disable <world>", run("tab Alice: /dsb world enable ", "/dsb world frob x"));
    }

    @Test void animationsArePreviewedRetimedAndDeleted() throws Exception {
        start();
        // Preview prints the title animation's text, and an unknown name is refused at once.
        assertEquals("[console] DonutScoreboard\n[console] Unknown animation.", run("/dsb animation preview title", "/dsb animation preview nope"));
        assertEquals("[console] Interval must be a positive number of ticks.", run("/dsb animation interval title 0"));
        // Retiming and deleting answer only after ticks, and their effect is then seen in
        // animations.yml.
        assertEquals("[console] Animation updated.", run("/dsb animation interval title 5", "tick 2"));
        assertTrue(read("animations.yml").contains("interval: 5"));
        assertEquals("[console] Could not update animation: Unknown animation", run("/dsb animation delete nope", "tick 1"));
        run("/dsb animation delete title", "tick 2");
        assertEquals("[console] Unknown animation.", run("/dsb animation preview title"));
        assertTrue(read("animations.yml").contains("animations: {}"));
    }

    @Test void exportAndImportRestoreTheData() throws Exception {
        start();
        run("join Dan", "tick 3");
        assertEquals("[console] No exports.", run("/dsb export list", "tick 1"));
        // Toggling Dan hides his sidebar, and the export taken in this state is what the import
        // restores.
        assertEquals("[console] Toggled Dan.\n[Dan] sidebar: (none)", run("/dsb toggle Dan", "board Dan"));
        String exported = run("/dsb export create", "tick 1");
        assertTrue(exported.matches("\\[console] Exported export-\\d+\\.zip"), exported);
        run("/dsb toggle Dan");
        assertTrue(run("board Dan").startsWith("[Dan] sidebar: DonutScoreboard"));
        // The file name is cut from the export reply; Dan is visible again before the import and
        // hidden after it.
        assertEquals("[console] Imported; previous data backed up.", run("/dsb import " + exported.substring(exported.indexOf("export-")), "tick 2"));
        assertEquals("[Dan] sidebar: (none)", run("tick 1", "board Dan"));
        assertEquals(2, run("/dsb export list", "tick 1").lines().count());
        assertEquals("""
            [console] Config error: Export not found (previous settings kept)
            [console] Usage: /dsb import <filename>
            [console] Usage: export create|list""", run("/dsb import nope", "tick 1", "/dsb import", "/dsb export"));
    }

    @Test void toggleOthersStatusResetAndReload() throws Exception {
        start();
        run("join Dan");
        assertEquals("[console] Player not found.\n[console] Usage: /dsb toggle <player>", run("/dsb toggle Nobody", "/dsb toggle"));
        // Dan has joined but no tick has run, and the status counts no active board.
        assertTrue(run("/dsb status").contains("[console] Active boards: 0\n[console] PlaceholderAPI: true\n[console] Configuration: 2.1"));
        String bundled = read("config.yml");
        // An out-of-range interval makes reload fail while the previous settings stay in use, and
        // debug keeps reporting the error.
        config("update-interval: 500");
        assertEquals("[console] Config error: update-interval must be 0.05-60 seconds (previous settings kept)", run("/dsb reload", "tick 2"));
        assertTrue(run("/dsb debug").contains("Configuration error: update-interval must be 0.05-60 seconds"));
        // A status request while the reset is pending is turned away, and the reset itself replies
        // after two ticks.
        assertEquals("[console] A configuration operation is running. Try again shortly.\n[console] Config reset; previous file backed up.", run("/dsb reset", "/dsb status", "tick 2"));
        // Reset writes back the bundled file that was read before the broken one was written.
        assertEquals(bundled, read("config.yml"));
        try (var backups = Files.list(data("backups"))) {
            Path backup = backups.findFirst().orElseThrow();
            // The replaced file is kept under backups with a config.yml-reset- prefix and still
            // holds the bad value.
            assertTrue(backup.getFileName().toString().startsWith("config.yml-reset-") && Files.readString(backup).contains("update-interval: 500"));
        }
        // With the bundled config back, reload succeeds.
        assertEquals("[console] Reloaded.", run("/dsb reload", "tick 2"));
    }
}
