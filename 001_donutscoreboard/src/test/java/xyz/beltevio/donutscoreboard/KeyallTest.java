/*
 * Checks the keyall countdown through the /dsb keyall commands and the
 * %donutscoreboard_keyall_countdown% placeholder, including what happens when it reaches zero.
 */
package xyz.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class KeyallTest extends ServerTest {
    @Test void atZeroTheCountdownRunsItsCommandsAndNotifies() throws Exception {
        // At zero, the configured command toggles Alice, and both the chat and action-bar notices
        // are sent.
        start("keyall-execute: {enabled: true, commands: ['dsb toggle Alice'], notify: {chat-enabled: true, chat-message: <gold>Keyall!, actionbar-enabled: true, actionbar-message: Keys}}");
        run("join Alice", "tick 3", "/dsb keyall time set 1");
        String out = "";
        // Ticks in batches of five, up to 60 ticks in all, until the chat notice appears, keeping
        // all output.
        for (int i = 0; i < 12 && !out.contains("Keyall!"); i++) out += run("tick 5");
        assertEquals("[console] Toggled Alice.\n[Alice] chat: Keyall!\n[Alice] actionbar: Keys", out);
        // After firing, the placeholder reads 1h.
        assertEquals("[Alice] papi: 1h", run("papi Alice %donutscoreboard_keyall_countdown%"));
    }

    @Test void keyallSubcommandsSetResetAndTrigger() throws Exception {
        start();
        run("join Alice");
        // A time may combine units, as in 1h30m.
        assertEquals("[console] Keyall time set.\n[Alice] papi: 1h 30m", run("/dsb keyall time set 1h30m", "papi Alice %donutscoreboard_keyall_countdown%"));
        assertEquals("[console] Keyall duration set.\n[Alice] papi: 2m", run("/dsb keyall duration 120", "papi Alice %donutscoreboard_keyall_countdown%"));
        assertTrue(read("config.yml").contains("keyall-duration: 120"));
        // Reset drops the 5-second time and goes back to the 120-second duration set above, shown
        // as 2m.
        assertEquals("[console] Keyall time set.\n[console] Keyall reset.\n[Alice] papi: 2m", run("/dsb keyall time set 5", "/dsb keyall time reset", "papi Alice %donutscoreboard_keyall_countdown%"));
        assertEquals("""
            [console] Keyall triggered.
            [console] Invalid time.
            [console] Invalid duration.
            [console] Usage: keyall time set <time> | time reset | duration <time> | trigger
            [Alice] tab: time, duration, trigger
            [Alice] tab: set, reset""", run("/dsb keyall trigger", "/dsb keyall time set soon", "/dsb keyall duration 0", "/dsb keyall", "op Alice", "tab Alice: /dsb keyall ", "tab Alice: /dsb keyall time "));
    }
}
