/*
 * Checks placeholder alias definitions for cycles and over-deep nesting, and throws
 * IllegalArgumentException on the first problem found. After key normalization, each alias is
 * walked depth-first through the %name% tokens in its value, following only tokens that name
 * another defined alias.
 */
package xyz.beltevio.donutscoreboard.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.beltevio.donutscoreboard.common.Placeholders;

final class AliasValidation {

    private static final Pattern TOKEN = Pattern.compile("%([^%\\r\\n]+)%");

    private AliasValidation() {
    }

    static void validate(Map<String, String> definitions) {
        Map<String, String> normalized = new HashMap<>();
        // References are lowercased before lookup too, so aliases that differ only in case still
        // link.
        definitions.forEach((key, value) -> normalized.put(Placeholders.strip(key).toLowerCase(Locale.ROOT), value));

        Map<String, Integer> complete = new HashMap<>();
        for (String key : normalized.keySet()) {
            // Each root gets a fresh path, but the depths recorded in complete are shared across
            // roots.
            visit(key, normalized, new HashSet<>(), complete, 0);
        }
    }

    private static void visit(String key, Map<String, String> definitions, Set<String> path, Map<String, Integer> complete, int depth) {
        // Keys already fully checked at this depth or deeper are skipped: their chains fit below
        // it. Met deeper than before, a key is walked again, since its chain may now be too deep.
        if (complete.getOrDefault(key, -1) >= depth) {
            return;
        }
        if (!path.add(key)) {
            throw new IllegalArgumentException("Cyclic placeholder alias: " + key);
        }
        // Roots sit at depth 0, so eight nested aliases pass and a ninth throws.
        if (depth > 8) {
            throw new IllegalArgumentException("Placeholder alias nesting exceeds eight levels: " + key);
        }

        Matcher matcher = TOKEN.matcher(definitions.get(key));
        while (matcher.find()) {
            String nested = matcher.group(1).trim().toLowerCase(Locale.ROOT);
            if (definitions.containsKey(nested)) {
                visit(nested, definitions, path, complete, depth + 1);
            }
        }

        // Leaving the path on return lets a sibling token reach the same key without counting as a
        // cycle.
        path.remove(key);
        complete.put(key, depth);
    }
}
