/*
 * Checks the player toggle command end to end: boards start hidden with default-on false, a custom
 * command name works beside /sb, and each toggle gives configurable feedback. It also covers usage
 * errors, tab completion, refusals for the console and for players without permission, state kept
 * across a restart, and turning the command off through config.
 */
package xyz.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ToggleTest extends ServerTest {
    /**
     * Enable leaves chat on and adds actionbar, title and sound; disable turns chat off and keeps
     * only a sound. Both spellings of a sound, namespaced with dots or lower-case with
     * underscores, print as upper-case names joined by underscores.
     */
    static final String FEEDBACK = """
        toggle:
          default-on: false
          command: hud
          enable: {actionbar-enabled: true, actionbar-message: <aqua>On, title-enabled: true, title-message: Hello, subtitle-message: there, sound-enabled: true, sound: 'minecraft:block.note_block.pling'}
          disable: {chat-enabled: false, sound-enabled: true, sound: entity_experience_orb_pickup}
        """;

    @Test void playersToggleTheirBoardWithFeedbackAndBoardsStartOff() throws Exception {
        start(FEEDBACK);
        run("join Bob", "tick 3");
        assertTrue(run("board Bob").endsWith("sidebar: (none)"));
        assertEquals("""
            [Bob] chat: Scoreboard enabled.
            [Bob] actionbar: On
            [Bob] title: Hello / there
            [Bob] sound: BLOCK_NOTE_BLOCK_PLING""", run("Bob: /sb"));
        assertTrue(run("board Bob").startsWith("[Bob] sidebar: DonutScoreboard"));
        assertEquals("[Bob] sound: ENTITY_EXPERIENCE_ORB_PICKUP", run("Bob: /hud disable"));
        assertTrue(run("board Bob").endsWith("sidebar: (none)"));
        // Only a single enable or disable argument is accepted, and the usage names hud even when
        // /sb was typed.
        assertEquals("[Bob] chat: Usage: /hud [enable|disable]\n[Bob] chat: Usage: /hud [enable|disable]", run("Bob: /hud on", "Bob: /sb enable now"));
        // Completion filters by prefix and ignores case, so "D" offers disable.
        assertEquals("[Bob] tab: enable, disable\n[Bob] tab: disable", run("tab Bob: /hud ", "tab Bob: /sb D"));
        assertEquals("[console] Only players can toggle their scoreboard.", run("/sb"));
        assertEquals("[Bob] chat: No permission.", run("perm Bob donutscoreboard.toggle false", "Bob: /hud"));
        // Bob leaves the board enabled before stop, and after a restart with the bundled config
        // his board shows again.
        run("perm Bob donutscoreboard.toggle true", "Bob: /hud enable", "stop");
        start();
        run("join Bob", "tick 3");
        assertTrue(run("board Bob").startsWith("[Bob] sidebar: DonutScoreboard"));
        // command-enabled false leaves /hud unknown, while /sb stays and explains that toggling is
        // off.
        config(FEEDBACK + "  command-enabled: false\n");
        run("/dsb reload", "tick 2");
        assertEquals("[Bob] chat: Unknown command. Type \"/help\" for help.\n[Bob] chat: The scoreboard toggle command is disabled.", run("Bob: /hud", "Bob: /sb"));
    }
}
