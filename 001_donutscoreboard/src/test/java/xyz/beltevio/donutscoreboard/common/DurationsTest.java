/*
 * Tests Durations: parseSeconds reads joined d/h/m/s parts in any case, or plain digits as
 * seconds, and returns -1 on bad or overflowing input; format leaves out zero units.
 */
package xyz.beltevio.donutscoreboard.common;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DurationsTest {
    @Test void partsAreJoinedWithoutGapsAndPlainDigitsAreSeconds() {
        assertEquals(5400, Durations.parseSeconds("1h30m"));
        assertEquals(93784, Durations.parseSeconds(" 1D2h3m4S "));
        assertEquals(90, Durations.parseSeconds("90"));
        assertEquals(0, Durations.parseSeconds("0"));
        for (String bad : new String[] {null, "", "1h 30m", "1h30", "x", "99999999999999999999", "106751991167301d"})
            assertEquals(-1, Durations.parseSeconds(bad), bad);
    }

    @Test void formattingLeavesOutZeroUnits() {
        assertEquals("0s", Durations.format(-5));
        assertEquals("0s", Durations.format(0));
        assertEquals("1h", Durations.format(3600));
        assertEquals("1h 1m 1s", Durations.format(3661));
        // 172860 = 2 × 86400 + 60, so the hours and seconds are omitted.
        assertEquals("2d 1m", Durations.format(172860));
    }
}
