/*
 * Checks how the plug-in picks and draws each player's sidebar, driven entirely through console
 * lines. Each test starts the server with a YAML overlay, moves players with join, perm, world,
 * respawn and tick, and compares "board <player>" with the text that board builds. The features
 * covered are the first matching board, line conditions, aliases and tokens, animation and refresh
 * intervals, placeholder caching, disabled worlds, redraw delays and the PlaceholderAPI
 * identifiers. Tests that change settings rewrite config.yml with config, then send "/dsb reload"
 * and a few ticks before reading the board again.
 */
package xyz.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SidebarTest extends ServerTest {
    /**
     * The printed line carries a "[player] " prefix, so tests match this text with endsWith.
     */
    static final String NONE = "sidebar: (none)";

    /**
     * Eve holds rank.vip and gets the vip board, while Alice falls through to default. The alias
     * who expands to %Rank%, which reaches the rank alias even though the case differs, giving
     * "Knight".
     */
    @Test void eachPlayerSeesTheFirstMatchingBoardWithItsTokens() throws Exception {
        start("""
            placeholders: {who: '%Rank%', rank: Knight}
            scoreboards:
              vip:
                condition: permission:rank.vip
                title: <gold>VIP
                numbers-visible: true
                lines:
                - Hi %who%, %player_name%
                - {text: In the nether, condition: 'world:nether'}
                - {text: Low ping, condition: '%ping% < 50 && !permission:rank.quiet'}
              default:
                title: Board
                lines: ['Keyall %donutscoreboard_keyall_countdown%', 'Ping %ping%ms', 'World %player_world%', 'Unknown %nobody_knows%']
            """);
        run("join Alice", "join Eve nether", "perm Eve rank.vip", "tick 3");
        // On the default board, unknown tokens print "0", ping prints 0 and the keyall countdown
        // prints 1h.
        assertEquals(board("Alice", "Board", "Keyall 1h", "Ping 0ms", "World world", "Unknown 0"), run("board Alice"));
        // With numbers-visible set, each line gets " | score", and the score counts down from 15.
        assertEquals(board("Eve", "VIP", "Hi Knight, Eve | 15", "In the nether | 14", "Low ping | 13"), run("board Eve"));
        // Leaving the nether fails the world condition and rank.quiet fails the ping line, so
        // after one tick only the first line remains.
        run("world Eve world", "perm Eve rank.quiet", "tick 1");
        assertEquals(board("Eve", "VIP", "Hi Knight, Eve | 15"), run("board Eve"));
    }

    @Test void theBoardFollowsAnimationsAndTheBoardAndAdaptiveIntervals() throws Exception {
        // clock advances one frame per tick over ten distinct frames, so the number of distinct
        // titles seen counts the redraws.
        write("animations.yml", "config-version: '2.1'\nconfig-revision: 1\nanimations: {clock: {interval: 1, frames: ['0', '1', '2', '3', '4', '5', '6', '7', '8', '9']}}\n");
        String boards = """
            update-interval: 2.0
            scoreboards: {quick: {condition: 'permission:quick', update-interval-ticks: 1, title: '{anim:clock}'}, default: {title: '{anim:clock}'}}
            adaptive-refresh: {enabled: %s}
            """;
        // Without adaptive refresh, Alice's quick board redraws every tick, giving 3 titles in 3
        // ticks. Bob's default board keeps the 2-second interval, so it shows one title across 10
        // ticks.
        start(boards.formatted(false));
        run("join Alice", "perm Alice quick", "join Bob", "tick 3");
        assertEquals(3, titles("Alice", 3).size());
        assertEquals(1, titles("Bob", 10).size());
        // With adaptive refresh on, Bob's board changes title on each of 3 ticks.
        config(boards.formatted(true));
        run("/dsb reload", "tick 2");
        assertEquals(3, titles("Bob", 3).size());
    }
    /**
     * Runs one tick and then reads the board, ticks times; the set size is the number of distinct
     * outputs.
     */
    private Set<String> titles(String player, int ticks) {
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < ticks; i++) seen.add(run("tick 1", "board " + player));
        return seen;
    }

    @Test void placeholderValuesAreCachedForTheirInterval() throws Exception {
        String cached = "placeholder-settings: {cache-interval-ticks: 200}\nscoreboards: {default: {title: '%player_world%'}}\n";
        start(cached);
        // The 200-tick cache keeps showing "world" after Alice moves to the nether.
        run("join Alice", "tick 3", "world Alice nether", "tick 1");
        assertEquals(board("Alice", "world"), run("board Alice"));
        // A per-token interval of 1, written in mixed case, overrides the cache for
        // %player_world%, so the move to end shows within two ticks.
        config(cached + "adaptive-refresh: {placeholder-intervals: {'Player_World': 1}}");
        run("/dsb reload", "tick 2", "world Alice end", "tick 2");
        assertEquals(board("Alice", "end"), run("board Alice"));
    }

    @Test void disabledWorldsAndTheViewPermissionRemoveTheBoard() throws Exception {
        // The auto-disable pattern 'event_*' also matches "Event_7", so the match ignores case.
        start("disabled-worlds: [nether]\nauto-disable-worlds: ['event_*']");
        run("join Alice nether", "tick 3");
        assertTrue(run("board Alice").endsWith(NONE));
        run("world Alice world", "tick 1");
        assertTrue(run("board Alice").startsWith("[Alice] sidebar: DonutScoreboard"));
        run("world Alice Event_7", "tick 1");
        assertTrue(run("board Alice").endsWith(NONE));
        // Denying donutscoreboard.view removes the board even in an allowed world.
        run("perm Alice donutscoreboard.view false", "world Alice world", "tick 1");
        assertTrue(run("board Alice").endsWith(NONE));
    }

    @Test void joinWorldChangeAndRespawnRedrawAtTheirOwnDelay() throws Exception {
        // A 60-second update interval keeps periodic redraws out of the way, so only event-driven
        // redraws are seen.
        start("update-interval: 60\nscoreboards: {vip: {condition: 'permission:rank.vip', title: VIP}, default: {title: Board, lines: [{text: Nether, condition: 'world:nether'}]}}");
        // After a join, the board is absent after one tick and drawn after the second.
        run("join Alice", "tick 1");
        assertTrue(run("board Alice").endsWith(NONE));
        run("tick 1");
        assertEquals(board("Alice", "Board"), run("board Alice"));
        run("world Alice nether", "tick 1");
        assertEquals(board("Alice", "Board", "Nether"), run("board Alice"));
        // A respawn also waits two ticks: the old board stays after one tick, and the vip board
        // appears after the next.
        run("perm Alice rank.vip", "respawn Alice", "tick 1");
        assertEquals(board("Alice", "Board", "Nether"), run("board Alice"));
        run("tick 1");
        assertEquals(board("Alice", "VIP"), run("board Alice"));
        assertTrue(run("/dsb status").contains("Active boards: 1"));
        run("quit Alice");
        assertTrue(run("/dsb status").contains("Active boards: 0"));
    }

    @Test void placeholderApiServesBothIdentifiers() throws Exception {
        start();
        // 3661 seconds formats as "1h 1m 1s", and the same value is served under both identifier
        // spellings.
        run("join Alice", "tick 3", "/dsb keyall time set 3661");
        assertEquals("[Alice] papi: 1h 1m 1s, 1h 1m 1s, default, Enabled",
            run("papi Alice %donutscoreboard_keyall_countdown%, %dountscoreboard_keyall_countdown%, %donutscoreboard_scoreboard_name%, %dountscoreboard_scoreboard_visible%"));
    }
}
