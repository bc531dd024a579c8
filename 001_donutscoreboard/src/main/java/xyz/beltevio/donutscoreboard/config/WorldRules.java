/*
 * Matches a world name, ignoring case, against a set of exact names and a list of wildcard
 * patterns, both lower-cased once at compile time.
 */
package xyz.beltevio.donutscoreboard.config;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public record WorldRules(Set<String> disabled,List<Pattern> automatic) {
    public static WorldRules compile(List<String> disabled,List<String> patterns){
        return new WorldRules(disabled.stream().map(value->value.toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet()),
                patterns.stream().map(value->Pattern.compile(Pattern.quote(value.toLowerCase(Locale.ROOT)).replace("*","\\E.*\\Q"))).toList());
    }
    public boolean disabled(String world){
        String n=world.toLowerCase(Locale.ROOT);
        return disabled.contains(n)||automatic.stream().anyMatch(p->p.matcher(n).matches());
    }
}
