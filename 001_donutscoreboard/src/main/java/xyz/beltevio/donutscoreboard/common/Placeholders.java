package xyz.beltevio.donutscoreboard.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces %key% and {anim:name} tokens. Aliases from the placeholders section are expanded in
 * place, as deep as config AliasValidation allows; every other key goes to the Resolver.
 */
public final class Placeholders {
    /** Gets the key without its % signs; null means unresolved, and the token stays as written. */
    public interface Resolver { String get(String rawKey); }

    private static final Pattern TOKEN = Pattern.compile("%([^%\\r\\n]+)%|\\{anim:([^}]+)}");
    private final Map<String, String> aliases = new HashMap<>();

    /** Keys are normalised as AliasValidation does: % signs stripped, lower-cased. */
    public Placeholders(Map<String, String> aliases) {
        aliases.forEach((key, value) -> this.aliases.put(strip(key).toLowerCase(Locale.ROOT), value));
    }

    public String apply(String input, Resolver resolver) { return apply(input, resolver, 0); }

    /**
     * The line itself is depth 0, so an alias met at depth 8 is still expanded (nine levels, as
     * AliasValidation accepts) and one met deeper stays as written. Resolved values are inserted
     * as they are and not scanned again.
     */
    private String apply(String input, Resolver resolver, int depth) {
        Matcher m = TOKEN.matcher(input); StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value;
            if (m.group(2) != null) value = resolver.get("anim:" + m.group(2));
            else {
                String alias = aliases.get(m.group(1).trim().toLowerCase(Locale.ROOT));
                value = alias == null ? resolver.get(m.group(1)) : depth <= 8 ? apply(alias, resolver, depth + 1) : null;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }

    /** "%rank%" and " rank " both give "rank". */
    public static String strip(String key) {
        String s = key.trim();
        if (s.startsWith("%")) s = s.substring(1);
        if (s.endsWith("%")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
