package xyz.beltevio.donutscoreboard.update;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version number such as "2.1", "2.1.1" or "2.2-beta.1". Missing parts count as 0, so "2.1"
 * equals "2.1.0", and a pre-release sorts before its release ("2.2-beta.1" < "2.2").
 */
public final class ReleaseVersion implements Comparable<ReleaseVersion> {
    private static final Pattern FORM = Pattern.compile("(\\d+(?:\\.\\d+)*)(?:-([0-9A-Za-z]+(?:[.-][0-9A-Za-z]+)*))?");
    private final int[] numbers; private final String[] preRelease;
    private ReleaseVersion(int[] numbers, String[] preRelease) { this.numbers=numbers; this.preRelease=preRelease; }

    /** Throws IllegalArgumentException for null or any other form (a too large part included). */
    public static ReleaseVersion parse(String text) {
        Matcher m = text == null ? null : FORM.matcher(text.trim());
        if (m == null || !m.matches()) throw new IllegalArgumentException("Malformed version: " + text);
        String[] parts = m.group(1).split("\\."); int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) numbers[i] = Integer.parseInt(parts[i]);
        return new ReleaseVersion(numbers, m.group(2) == null ? new String[0] : m.group(2).split("[.-]"));
    }

    /** Pre-release parts compare as numbers when both are digits, else as text; digits sort first. */
    @Override public int compareTo(ReleaseVersion other) {
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int c = Integer.compare(i < numbers.length ? numbers[i] : 0, i < other.numbers.length ? other.numbers[i] : 0);
            if (c != 0) return c;
        }
        if (preRelease.length == 0 || other.preRelease.length == 0) return Boolean.compare(preRelease.length == 0, other.preRelease.length == 0);
        for (int i = 0; i < Math.min(preRelease.length, other.preRelease.length); i++) {
            String a = preRelease[i], b = other.preRelease[i];
            boolean numericA = a.matches("\\d+"), numericB = b.matches("\\d+");
            int c = numericA && numericB ? new BigInteger(a).compareTo(new BigInteger(b)) : numericA != numericB ? (numericA ? -1 : 1) : a.compareTo(b);
            if (c != 0) return c;
        }
        return Integer.compare(preRelease.length, other.preRelease.length);
    }
}
