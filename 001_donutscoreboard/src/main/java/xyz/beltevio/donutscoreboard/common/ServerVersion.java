package xyz.beltevio.donutscoreboard.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Game version read from Bukkit.getBukkitVersion(), e.g. "1.21.4-R0.1-SNAPSHOT". Text that does not
 * start with major.minor reads as 0.0, so it is unsupported.
 */
public final class ServerVersion {
    private static final Pattern FORM = Pattern.compile("(\\d{1,9})\\.(\\d{1,9})(?:\\.(\\d{1,9}))?(.*)");
    private final int major, minor, patch; private final boolean preRelease;
    private ServerVersion(int major, int minor, int patch, boolean preRelease) { this.major=major; this.minor=minor; this.patch=patch; this.preRelease=preRelease; }

    public static ServerVersion parse(String bukkitVersion) {
        Matcher m = FORM.matcher(bukkitVersion == null ? "" : bukkitVersion.trim());
        if (!m.matches()) return new ServerVersion(0, 0, 0, true);
        // A release is followed by nothing or the API suffix "-R0.1-SNAPSHOT"; "-pre1" or "-rc1"
        // before it marks a pre-release.
        boolean preRelease = !m.group(4).matches("(-R[0-9.]+(-SNAPSHOT)?)?");
        return new ServerVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3) == null ? 0 : Integer.parseInt(m.group(3)), preRelease);
    }

    public boolean supported() { return atLeast(1, 21, 4); }
    /** Object components (sprite, head) exist from 1.21.9. */
    public boolean objects() { return atLeast(1, 21, 9); }
    /** A pre-release, or a line past 1.21 that this version of the plug-in was not made for. */
    public boolean experimental() { return preRelease || major > 1 || minor > 21; }

    private boolean atLeast(int major, int minor, int patch) {
        if (this.major != major) return this.major > major;
        return this.minor != minor ? this.minor > minor : this.patch >= patch;
    }
}
