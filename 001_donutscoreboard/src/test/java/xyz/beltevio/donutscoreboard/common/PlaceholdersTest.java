/*
 * Tests Placeholders.apply. Aliases expand in place, matched while ignoring case and the spaces
 * around a key, and other %key% or {key} tokens go to the Resolver; a token the resolver returns
 * null for stays as written.
 */
package xyz.beltevio.donutscoreboard.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PlaceholdersTest {
    static final Placeholders.Resolver RESOLVER = key -> switch (key) {
        case "known" -> "K";
        case "raw" -> "%known%";
        default -> key.startsWith("anim:") ? "[" + key + "]" : null;
    };

    @Test void aliasesExpandInPlaceAndOtherKeysGoToTheResolver() {
        Placeholders placeholders = new Placeholders(Map.of("%Title%", "Hi %name%", " name ", "%known%!"));
        assertEquals("Hi K! K %unknown% [anim:spin] %raw 100%", placeholders.apply("%TITLE% %known% %unknown% {anim:spin} %raw 100%", RESOLVER));
        // A resolver result is not expanded again, and a lone "%" passes through.
        assertEquals("%known% %", placeholders.apply("%raw% %", RESOLVER));
    }

    @Test void aliasesExpandNineLevelsAndNoDeeper() {
        Map<String, String> chain = new HashMap<>();
        for (int i = 0; i < 10; i++) chain.put("a" + i, "%a" + (i + 1) + "%");
        chain.put("a10", "end");
        // Reaching %a10% from a0 needs eleven expansions, so expansion stops at %a9% after nine.
        // From a2, nine expansions reach "end".
        assertEquals("%a9%", new Placeholders(chain).apply("%a0%", RESOLVER));
        assertEquals("end", new Placeholders(chain).apply("%a2%", RESOLVER));
        assertEquals("%b%", new Placeholders(Map.of("a", "%b%", "b", "%a%")).apply("%a%", RESOLVER));
    }
}
