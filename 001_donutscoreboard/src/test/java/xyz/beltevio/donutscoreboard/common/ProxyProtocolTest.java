/*
 * Tests ProxyProtocol: encode then decode gives an equal Message, and a null server comes back as
 * "". decode returns null for null input, for a payload one byte short or long, and for one whose
 * first byte is changed.
 */
package xyz.beltevio.donutscoreboard.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ProxyProtocolTest {
    static final ProxyProtocol.Message SET = new ProxyProtocol.Message("SET", UUID.randomUUID(), true, "lobby", 3, 42, 2);

    @Test void messagesSurviveTheRoundTrip() {
        assertEquals(SET, ProxyProtocol.decode(ProxyProtocol.encode(SET)));
        ProxyProtocol.Message query = new ProxyProtocol.Message("QUERY", SET.player(), false, null, 0, 0, 0);
        assertEquals(new ProxyProtocol.Message("QUERY", SET.player(), false, "", 0, 0, 0), ProxyProtocol.decode(ProxyProtocol.encode(query)));
    }

    @Test void badPayloadsDecodeToNull() {
        byte[] good = ProxyProtocol.encode(SET), otherVersion = good.clone();
        otherVersion[0] = 2;
        for (byte[] bad : new byte[][] {null, Arrays.copyOf(good, good.length - 1), Arrays.copyOf(good, good.length + 1), otherVersion})
            assertNull(ProxyProtocol.decode(bad));
    }
}
