/*
 * Tests the condition language through Conditions.parse against PLAYER, a fixed context. PLAYER
 * maps a few tokens to values, returns any other key unchanged, grants only permission a.b and is
 * only in world nether. The tests cover operator precedence, the alternative operator spellings,
 * numeric versus text comparison, which values count as false, and which inputs are rejected.
 */
package xyz.beltevio.donutscoreboard.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConditionsTest {
    static final Conditions.Context PLAYER = new Conditions.Context() {
        // Keys not in the map come back unchanged, so literals such as vip, 10 or NaN are compared
        // as their own text.
        @Override public String value(String key) { return Map.of("%rank%", "vip", "%kills%", "10", "%zero%", "0", "%off%", "False", "%empty%", "").getOrDefault(key, key); }
        @Override public boolean permission(String node) { return node.equals("a.b"); }
        @Override public boolean world(String name) { return name.equals("nether"); }
    };
    static boolean holds(String condition) { return Conditions.parse(condition).test(PLAYER); }

    @Test void notBindsTighterThanAndThanOr() {
        assertTrue(holds(" "));
        // ";" is accepted for && and "|" for ||.
        assertTrue(holds("permission:a.b && world:nether") && holds("permission:a.b ; world:nether"));
        assertTrue(holds("permission:x || world:nether") && holds("permission:x | world:nether"));
        // This holds only if && binds tighter, as true || (false && false).
        assertTrue(holds("world:nether || permission:x && permission:x"));
        // ! applies to the permission alone, giving true && false.
        assertFalse(holds("!permission:x && world:end"));
        assertFalse(holds("!(permission:a.b || world:end)"));
        assertTrue(holds("!!permission:a.b"));
    }

    @Test void comparisonsAreNumericOnlyWhenBothSidesAreNumbers() {
        assertTrue(holds("%kills% >= 10 && %kills% < 10.5 && %kills% == 10.0 && %kills% <= 10 && %kills% > 9 && %kills% != 11"));
        assertTrue(holds("%rank% == vip && %rank% != 'VIP' && 'a b' == \"a b\" && 'it\\'s' == \"it's\""));
        assertFalse(holds("%rank% > 1") || holds("%rank% <= zzz") || holds("NaN == NaN && NaN < 1"));
    }

    @Test void aValueIsFalseWhenEmptyZeroOrFalse() {
        assertFalse(holds("%zero%") || holds("%off%") || holds("%empty%"));
        // "0.0" is true, so only the exact text "0", "false" in any case and empty count as false.
        assertTrue(holds("%rank%") && holds("0.0"));
    }

    @Test void malformedConditionsAreRejected() {
        // Covers single & and =, an unclosed parenthesis, two bare terms, a lone !, an open quote,
        // a trailing backslash, missing or leading operands, 8193 characters and 70 levels of
        // nesting.
        for (String bad : List.of("a & b", "a = b", "(a", "a b", "!", "'open", "'a\\", "a ==", "&& a", "x".repeat(8193), "(".repeat(70) + "a" + ")".repeat(70)))
            assertThrows(IllegalArgumentException.class, () -> Conditions.parse(bad), bad);
    }
}
