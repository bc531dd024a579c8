/*
 * Holds named, immutable frame animations and picks the frame to show for a given tick.
 * fastestInterval scans text for animation tokens to find the shortest interval among the
 * animations it uses.
 */
package xyz.beltevio.donutscoreboard.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Animations {
    public record Animation(long interval, List<String> frames) {
        public Animation {
            // The interval is clamped to at least 1 so floorDiv below never divides by zero.
            // Frames are copied so later edits to the source list have no effect.
            interval = Math.max(1L, interval); frames = List.copyOf(frames);
            if (frames.isEmpty()) throw new IllegalArgumentException("Animation needs at least one frame");
        }
        public String frame(long tick) {
            // Each frame lasts interval ticks and the sequence wraps. With interval 5 and 3
            // frames, tick 17 gives 17/5 = 3, and 3 mod 3 = 0, so the first frame shows. Negative
            // ticks wrap too: -1 gives floorDiv -1 and floorMod 2, the last frame.
            return frames.get((int) Math.floorMod(Math.floorDiv(tick, interval), (long) frames.size()));
        }
    }

    /**
     * Matches both %animation:name% and {anim:name}; group 1 or group 2 holds the name.
     */
    private static final Pattern TOKEN = Pattern.compile("(?:%animation:([^%]+)%|\\{anim:([^}]+)})");
    private final Map<String, Animation> animations;

    public Animations(Map<String, Animation> animations) {
        this.animations = Collections.unmodifiableMap(new LinkedHashMap<>(animations));
    }
    public Map<String, Animation> all() { return animations; }
    public String frame(String name, long tick) {
        Animation a = animations.get(name); return a == null ? null : a.frame(tick);
    }

    public long fastestInterval(String input) {
        if (input == null) return -1L;
        Matcher m = TOKEN.matcher(input); long fastest = Long.MAX_VALUE;
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            Animation a = animations.get(name.trim()); if (a == null) continue;
            fastest = Math.min(fastest, a.interval());
        }
        // Unknown names are skipped. Returns -1 when the text holds no token naming a known
        // animation.
        return fastest == Long.MAX_VALUE ? -1L : fastest;
    }
}
