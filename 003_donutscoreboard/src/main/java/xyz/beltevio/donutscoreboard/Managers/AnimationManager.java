package xyz.beltevio.donutscoreboard.Managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.Utils.ConfigErrorUtil;

/**
 * Loads and ticks animations defined in {@code animations.yml}.
 *
 * <p>Animations referenced as {@code {anim:name}} tokens in any text field are resolved by
 * {@link #resolve(String)}.
 */
public class AnimationManager {

    /**
     * Group 1 is the animation name between "{anim:" and the closing brace, for example "wave" in
     * "{anim:wave}". It is trimmed before lookup.
     */
    private static final Pattern ANIM_PATTERN = Pattern.compile("\\{anim:([^}]+)\\}");

    /**
     * One loaded animation. It is immutable and shared between the async ticker and the threads
     * that render text.
     */
    static class Animation {
        final long intervalTicks;
        final List<String> frames;

        Animation(long intervalTicks, List<String> frames) {
            // An interval below 1 is raised to 1. This keeps the division in currentFrame from
            // hitting zero.
            this.intervalTicks = Math.max(1, intervalTicks);
            this.frames = Collections.unmodifiableList(frames);
        }

        /**
         * Example: with an interval of 10, three frames and tick 25, the index is (25 / 10) % 3 =
         * 2, so the third frame shows. At tick 35 it is 3 % 3 = 0, which wraps back to the first
         * frame.
         */
        String currentFrame(long tick) {
            if (frames.isEmpty()) return "";
            int idx = (int) ((tick / intervalTicks) % frames.size());
            return frames.get(idx);
        }
    }

    private final DonutScoreboard plugin;
    private final ConcurrentHashMap<String, Animation> animations = new ConcurrentHashMap<>();
    /**
     * This counter is incremented once per server tick by an async timer and read from other
     * threads, so it is atomic. All animations share it, which keeps ones with the same interval
     * in step.
     */
    private final AtomicLong tick = new AtomicLong(0L);
    private volatile BukkitTask tickerTask;

    public AnimationManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    /**
     * (Re)loads {@code animations.yml} from the plugin data folder, saving the default file from
     * the JAR if it is missing. Returns a human-readable error message if the file cannot be
     * created, read or parsed, otherwise null. Animations without frames are logged and skipped.
     */
    public String load() {
        // Clearing here while the ticker keeps running is harmless, because the ticker only counts
        // ticks. load never starts the ticker, so call startTicker afterwards.
        animations.clear();
        File file = new File(plugin.getDataFolder(), "animations.yml");
        if (!file.exists()) {
            try {
                plugin.saveResource("animations.yml", false);
            } catch (Exception e) {
                return "animations.yml is missing and could not be created.";
            }
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (InvalidConfigurationException e) {
            return "Error in animations.yml: " + ConfigErrorUtil.friendlyYamlError(e);
        } catch (Exception e) {
            return "animations.yml could not be read: " + e.getMessage();
        }
        ConfigurationSection root = yaml.getConfigurationSection("animations");
        // With no "animations" section the map stays empty, so the ticker is stopped rather than
        // left counting.
        if (root == null) {
            stopTicker();
            return null;
        }
        for (String name : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(name);
            if (sec == null) continue;
            long interval = Math.max(1L, sec.getLong("interval", 10L));
            List<String> rawFrames = sec.getStringList("frames");
            if (rawFrames.isEmpty()) {
                plugin.getLogger().warning("Animation '" + name + "' has no frames and was skipped.");
                continue;
            }
            animations.put(name, new Animation(interval, new ArrayList<>(rawFrames)));
        }
        return null;
    }

    /**
     * Cancels any existing timer first, so calling this repeatedly never leaves two tasks
     * incrementing the counter. With no animations loaded, no timer runs.
     */
    public void startTicker() {
        stopTicker();
        if (animations.isEmpty()) return;
        tickerTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
            plugin, tick::incrementAndGet, 1L, 1L
        );
    }

    public void stopTicker() {
        // The field is cleared before cancel, so later callers never see a task that is already
        // cancelled.
        BukkitTask task = tickerTask;
        tickerTask = null;
        if (task != null) task.cancel();
    }

    /**
     * Replaces every {@code {anim:name}} token in {@code input} with the current frame of the
     * named animation. Unknown animation names render as the literal token plus a {@code ?}
     * suffix.
     */
    public String resolve(String input) {
        // This is a quick exit for text without tokens, which is the common case. A null input is
        // returned unchanged.
        if (input == null || !input.contains("{anim:")) return input;
        Matcher m = ANIM_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();
        // The tick is read once, so every token in one string uses the same tick.
        long currentTick = tick.get();
        while (m.find()) {
            String name = m.group(1).trim();
            Animation anim = animations.get(name);
            String replacement = (anim != null)
                ? anim.currentFrame(currentTick)
                : "{anim:" + name + "?}";
            // Frames may contain '$' or '\', which appendReplacement would otherwise treat as
            // group references or escapes.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Returns the smallest animation interval (in ticks) referenced by the given input, or -1 if
     * no loaded animations are used.
     */
    public long findFastestInterval(String input) {
        if (input == null || !input.contains("{anim:")) return -1L;
        Matcher m = ANIM_PATTERN.matcher(input);
        // Long.MAX_VALUE marks that no known animation was seen. Unknown names are skipped, so
        // text using only unknown names returns -1.
        long fastest = Long.MAX_VALUE;
        while (m.find()) {
            Animation a = animations.get(m.group(1).trim());
            if (a == null) continue;
            fastest = Math.min(fastest, a.intervalTicks);
        }
        return fastest == Long.MAX_VALUE ? -1L : fastest;
    }

    public int getLoadedCount() {
        return animations.size();
    }

    public boolean exists(String name) {
        return animations.containsKey(name);
    }

    /**
     * This is the map's live key view. It reflects later loads and deletes, and removing a name
     * through it removes the animation.
     */
    public Set<String> getAnimationNames() {
        return animations.keySet();
    }

    /** Returns the current frame of {@code name} at the ticker's current tick, or null if unknown. */
    public String previewCurrentFrame(String name) {
        Animation a = animations.get(name);
        return a != null ? a.currentFrame(tick.get()) : null;
    }

    public long getInterval(String name) {
        Animation a = animations.get(name);
        return a != null ? a.intervalTicks : -1L;
    }

    /**
     * Deletes {@code name} from {@code animations.yml} on disk and from the live animation map,
     * then restarts the ticker. Returns false if the animation isn't loaded or the file could
     * not be loaded or saved.
     */
    public boolean deleteAnimation(String name) {
        if (!animations.containsKey(name)) return false;
        File file = new File(plugin.getDataFolder(), "animations.yml");
        if (!file.exists()) return false;
        YamlConfiguration yaml;
        try {
            // The file is reread rather than rebuilt from the map, so other entries in it are
            // written back unchanged. A file that no longer parses is left as it is.
            yaml = new YamlConfiguration();
            yaml.load(file);
        } catch (Exception e) {
            return false;
        }
        yaml.set("animations." + name, null);
        try {
            yaml.save(file);
        } catch (IOException e) {
            return false;
        }
        // The live map is changed only after the save succeeds, so a failed save leaves the map
        // and the file in agreement.
        animations.remove(name);
        // Restarting also stops the ticker if this was the last animation.
        startTicker();
        return true;
    }

    /**
     * Updates {@code name}'s interval in both {@code animations.yml} and the live map. The
     * existing frame list is preserved. Returns false if the animation isn't loaded or the file
     * could not be loaded or saved.
     */
    public boolean setInterval(String name, long intervalTicks) {
        Animation a = animations.get(name);
        if (a == null) return false;
        File file = new File(plugin.getDataFolder(), "animations.yml");
        if (!file.exists()) return false;
        YamlConfiguration yaml;
        try {
            yaml = new YamlConfiguration();
            yaml.load(file);
        } catch (Exception e) {
            return false;
        }
        // The raw value is written to the file, while the in-memory Animation clamps it to at
        // least 1. load applies the same clamp when the file is read back.
        yaml.set("animations." + name + ".interval", intervalTicks);
        try {
            yaml.save(file);
        } catch (IOException e) {
            return false;
        }
        animations.put(name, new Animation(intervalTicks, a.frames));
        startTicker();
        return true;
    }
}
