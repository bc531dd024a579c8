/*
 * Builds and updates a sidebar scoreboard for each player. buildBoard creates a new Scoreboard
 * with one dummy objective and one team per line slot, then calls refreshBoard. On each later pass
 * refreshBoard resolves the title and lines again and rewrites a team only when its rendered text
 * or shadow setting has changed. Line text passes through a chain: resolveLines picks group, world
 * or default lines, filterConditionalLines drops lines whose condition fails, and
 * applyLineOverrides swaps in global, world and then player overrides. Boards, line caches and
 * intervals live in plugin maps keyed by player UUID. Paper-only features are found once by
 * reflection and skipped when absent.
 */
package xyz.beltevio.donutscoreboard.Managers;

import com.beltevio.donutscoreboard.libs.kyori.adventure.text.Component;
import com.beltevio.donutscoreboard.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import com.beltevio.donutscoreboard.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public class ScoreboardManager {

    /**
     * Splits resolved condition text into a left side, an operator and a right side. The lazy left
     * group and the two-character operators listed first make "a >= 5" give "a", ">=", "5" rather
     * than ">" with "= 5" left over.
     */
    private static final Pattern CONDITION_PATTERN     = Pattern.compile("(.+?)\\s*(>=|<=|!=|==|>|<)\\s*(.+)");
    private static final Pattern PERMISSION_CONDITION  = Pattern.compile("^permission:(.+)$");
    private static final Pattern WORLD_CONDITION       = Pattern.compile("^world:(.+)$");
    /**
     * Matches one %name% token, which adaptive refresh looks up in the plugin's per-placeholder
     * interval map.
     */
    private static final Pattern PLACEHOLDER_PATTERN   = Pattern.compile("%[^%]+%");
    /**
     * Throttles warnings: each player gets at most one conflict warning and one duplicate-line
     * warning per minute.
     */
    private static final long CONFLICT_WARNING_COOLDOWN_MS  = 60_000L;
    private static final long DUPLICATE_WARNING_COOLDOWN_MS = 60_000L;

    /**
     * Reads legacy section-sign text into components for the shadow path in applyLineToTeam,
     * including hex colors written in the repeated-character §x form.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.builder()
            .character('§').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    /**
     * Null when the server has no NumberFormat API. applyBlankFormat and applyBlankFormatToScore
     * then do nothing, and score numbers stay visible.
     */
    private static final Object BLANK_NUMBER_FORMAT;
    private static final Method OBJECTIVE_NUMBER_FORMAT_METHOD;
    private static final Method SCORE_NUMBER_FORMAT_METHOD;

    /**
     * Set together by the static block. SHADOW_SUPPORTED is true only when the factory, the
     * component setter and both team setters were all found, so callers check that flag alone
     * before invoking them.
     */
    private static final Class<?>  SHADOW_COLOR_CLASS;
    private static final Method    SHADOW_COLOR_FROM_INT_METHOD;
    private static final Method    COMPONENT_SHADOW_COLOR_METHOD;
    private static final Method    TEAM_PREFIX_COMPONENT_METHOD;
    private static final Method    TEAM_SUFFIX_COMPONENT_METHOD;
    private static final boolean   SHADOW_SUPPORTED;

    static {
        Object blankFormat = null;
        Method objMethod = null;
        Method scoreMethod = null;

        try {
            // Any failure here, such as the class not existing on the server, leaves all three
            // values null instead of stopping class loading.
            Class<?> nfClass = Class.forName("io.papermc.paper.scoreboard.numbers.NumberFormat");
            blankFormat = nfClass.getMethod("blank").invoke(null);
            objMethod = Objective.class.getMethod("numberFormat", nfClass);
            scoreMethod = Score.class.getMethod("numberFormat", nfClass);
        } catch (Exception ignored) {
        }

        BLANK_NUMBER_FORMAT = blankFormat;
        OBJECTIVE_NUMBER_FORMAT_METHOD = objMethod;
        SCORE_NUMBER_FORMAT_METHOD = scoreMethod;

        Class<?> shadowClass = null;
        Method fromInt = null;
        Method compSc = null;
        Method teamPfx = null;
        Method teamSfx = null;
        boolean supported = false;
        // Paper's Team takes the server's own adventure classes, not the relocated copy. The name
        // is joined at run time so that shading never rewrites it.
        String serverText = String.join(".", "net", "kyori", "adventure", "text");
        Class<?> serverComponent = null;
        String[] candidates = {
            serverText + ".format.ShadowColor"
        };
        // Uses the first candidate class that loads; with one candidate this is a single lookup.
        for (String candidate : candidates) {
            try { shadowClass = Class.forName(candidate); break; }
            catch (ClassNotFoundException ignored) {}
        }
        if (shadowClass != null) {
            // Tries shadowColor(int) first and then fromARGB(int). Either one builds a ShadowColor
            // from a single ARGB int.
            try {
                fromInt = shadowClass.getMethod("shadowColor", int.class);
            } catch (NoSuchMethodException ignored) {
                try { fromInt = shadowClass.getMethod("fromARGB", int.class); }
                catch (NoSuchMethodException ignored2) {}
            }
            try {
                serverComponent = Class.forName(serverText + ".Component");
                // Scans the public methods for a one-argument shadowColor whose parameter accepts
                // a ShadowColor, which skips the no-argument getter of the same name.
                for (Method m : serverComponent.getMethods()) {
                    if (m.getName().equals("shadowColor") && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isAssignableFrom(shadowClass)) {
                        compSc = m; break;
                    }
                }
            } catch (Exception ignored) {}
            try { teamPfx = Team.class.getMethod("prefix", serverComponent); } catch (NoSuchMethodException ignored) {}
            try { teamSfx = Team.class.getMethod("suffix", serverComponent); } catch (NoSuchMethodException ignored) {}
            supported = fromInt != null && compSc != null && teamPfx != null && teamSfx != null;
        }
        SHADOW_COLOR_CLASS = shadowClass;
        SHADOW_COLOR_FROM_INT_METHOD  = fromInt;
        COMPONENT_SHADOW_COLOR_METHOD = compSc;
        TEAM_PREFIX_COMPONENT_METHOD  = teamPfx;
        TEAM_SUFFIX_COMPONENT_METHOD  = teamSfx;
        SHADOW_SUPPORTED = supported;
    }

    /**
     * Tells other code whether per-line shadow settings can take effect on this server.
     */
    public static boolean isShadowSupported() { return SHADOW_SUPPORTED; }

    private final DonutScoreboard plugin;
    /**
     * Stores the epoch-millisecond time of the last conflict or duplicate warning for each player.
     */
    private final ConcurrentHashMap<UUID, Long> conflictWarnings  = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Long> duplicateWarnings = new ConcurrentHashMap<>();

    /**
     * Defaults to false, so score numbers are blanked wherever the API allows. Being volatile, a
     * change is seen by every thread that reads it.
     */
    private volatile boolean scoreboardNumbersVisible = false;

    public ScoreboardManager(DonutScoreboard plugin) { this.plugin = plugin; }

    public boolean isScoreboardNumbersVisible() { return scoreboardNumbersVisible; }
    /**
     * The flag is read only while a board is built, so every eligible board is rebuilt to pick up
     * the new setting.
     */
    public void setScoreboardNumbersVisible(boolean visible) {
        this.scoreboardNumbersVisible = visible;
        refreshAllBoards();
    }

    /**
     * Drops the player's warning timestamps, so the next conflict or duplicate for that UUID is
     * logged at once.
     */
    public void clearPlayerWarningState(UUID id) {
        conflictWarnings.remove(id);
        duplicateWarnings.remove(id);
    }

    /**
     * Does nothing when numbers should be visible or the NumberFormat API was not found.
     * Reflective failures are swallowed so the board still builds.
     */
    private void applyBlankFormat(Objective objective) {
        if (objective == null || scoreboardNumbersVisible
                || BLANK_NUMBER_FORMAT == null || OBJECTIVE_NUMBER_FORMAT_METHOD == null) return;
        try { OBJECTIVE_NUMBER_FORMAT_METHOD.invoke(objective, BLANK_NUMBER_FORMAT); }
        catch (Exception ignored) {}
    }

    /**
     * Does the same as applyBlankFormat, for a single line's score.
     */
    private void applyBlankFormatToScore(Score score) {
        if (score == null || scoreboardNumbersVisible
                || BLANK_NUMBER_FORMAT == null || SCORE_NUMBER_FORMAT_METHOD == null) return;
        try { SCORE_NUMBER_FORMAT_METHOD.invoke(score, BLANK_NUMBER_FORMAT); }
        catch (Exception ignored) {}
    }

    /**
     * Starts from the configured update interval. In adaptive mode it lowers that to the fastest
     * animation or placeholder interval found in the raw title template and in each line after
     * conditions and overrides. Example: base 20, a line with an animation at 5 and a placeholder
     * set to 10 gives 5, which then passes through normalizeRefreshInterval.
     */
    public long getEffectiveRefreshInterval(Player player) {
        long interval = plugin.getUpdateInterval();
        if (!plugin.isAdaptiveRefreshEnabled()) return plugin.normalizeRefreshInterval(interval);
        interval = detectFastestInterval(resolveTitleTemplate(player), interval);
        List<LineEntry> entries = applyLineOverrides(player, filterConditionalLines(player, resolveLines(player)));
        for (LineEntry e : entries) interval = detectFastestInterval(e.text, interval);
        return plugin.normalizeRefreshInterval(interval);
    }

    /**
     * Returns quietly for offline players. Any other failure is logged, and the player keeps
     * whatever scoreboard they already had.
     */
    public void buildBoard(Player player) {
        if (!player.isOnline()) return;
        UUID id = player.getUniqueId();
        try {
            String title = resolveTitle(player);
            List<LineEntry> entries = applyLineOverrides(player, filterConditionalLines(player, resolveLines(player)));

            // Each build uses a fresh scoreboard, so teams and scores from an earlier board never
            // carry over.
            Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
            // refreshBoard finds the objective again by the name "donut".
            Objective obj = board.registerNewObjective("donut", Criteria.DUMMY, title);
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);
            applyBlankFormat(obj);

            int count = Math.min(entries.size(), plugin.getSlotEntries().length);
            for (int i = 0; i < count; i++) {
                Team team = board.registerNewTeam("l" + i);
                team.addEntry(plugin.getSlotEntries()[i]);
                Score score = obj.getScore(plugin.getSlotEntries()[i]);
                score.setScore(count - i);
                applyBlankFormatToScore(score);
            }

            // Stores an empty cache of exactly count slots. Its null entries force every line to
            // be written on the first refresh, and a length mismatch later triggers a rebuild.
            plugin.getLineCache().put(id, new String[count]);
            plugin.getPlayerBoards().put(id, board);
            plugin.getPlayerEffectiveIntervals().put(id, getEffectiveRefreshInterval(player));
            // The board is stored before refreshBoard runs; otherwise refreshBoard would find no
            // board and call buildBoard again.
            player.setScoreboard(board);
            plugin.recordBoardBuild();
            refreshBoard(player);
        } catch (Exception ex) {
            plugin.getLogger().warning("Board failed for " + player.getName() + ": "
                    + ex.getClass().getSimpleName() + " - " + ex.getMessage());
        }
    }

    /**
     * The refresh time is recorded in the finally block even when the method returns early to
     * rebuild.
     */
    public void refreshBoard(Player player) {
        if (!player.isOnline()) return;
        long started = System.nanoTime();
        try {
            UUID id = player.getUniqueId();
            Scoreboard board = plugin.getPlayerBoards().get(id);
            if (board == null) { buildBoard(player); return; }

            // Another scoreboard is showing: warn and possibly re-apply ours, then keep updating
            // our own board either way.
            if (player.getScoreboard() != board) handleScoreboardConflict(player, board);

            Objective obj = board.getObjective("donut");
            if (obj == null) { buildBoard(player); return; }

            String newTitle = resolveTitle(player);
            List<LineEntry> entries = applyLineOverrides(player, filterConditionalLines(player, resolveLines(player)));

            try {
                String current;
                // Reading or setting the display name may throw. A failed read counts as empty, so
                // the title is still set, and a failed set is ignored.
                try { current = obj.getDisplayName(); } catch (Throwable t) { current = ""; }
                if (!newTitle.equals(current)) {
                    try { obj.setDisplayName(newTitle); } catch (Throwable ignored) {}
                }
            } catch (Exception ignored) {}

            int count = Math.min(entries.size(), plugin.getSlotEntries().length);
            String[] cache = plugin.getLineCache().get(id);
            // A changed line count, from conditions or config, needs new teams and scores, so the
            // board is rebuilt instead of patched.
            if (cache == null || cache.length != count) { buildBoard(player); return; }

            // All lines are rendered before any team changes, so duplicate detection sees the
            // whole board at once.
            List<String> renderedLines = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String raw = plugin.getTokenManager().applyTokens(player, entries.get(i).text);
                // Tokens are applied before colorizing, so color codes produced by tokens are
                // translated too.
                String resolved = DonutScoreboard.colorizeStatic(raw);
                renderedLines.add(resolved);
            }
            detectDuplicateRenderedLines(player, renderedLines);

            for (int i = 0; i < count; i++) {
                Team team = board.getTeam("l" + i);
                // A missing team triggers a full rebuild rather than recreating that one team.
                if (team == null) { buildBoard(player); return; }

                String resolved = renderedLines.get(i);
                LineEntry.ShadowConfig shadow = entries.get(i).shadow;
                // The key joins the text and the shadow state with a NUL character, so toggling
                // shadow alone still counts as a change. Example: "Coins: 5" with shadow off gives
                // "Coins: 5", NUL, then "0".
                String cacheKey = resolved + "\0" + shadowCacheKey(shadow);
                if (cacheKey.equals(cache[i])) continue;
                cache[i] = cacheKey;

                applyLineToTeam(team, resolved, shadow);
            }
        } finally {
            long nanos = System.nanoTime() - started;
            // A refresh counts as slow at or above the configured millisecond threshold. Integer
            // division drops the fraction, so 49.9 ms counts as 49.
            boolean slow = nanos / 1_000_000L >= plugin.getSlowRefreshWarningMs();
            plugin.recordRefresh(nanos, slow);
        }
    }

    /**
     * Returns one of three states: n for no shadow config, 1 for enabled and 0 for disabled.
     */
    private String shadowCacheKey(LineEntry.ShadowConfig s) {
        if (s == null) return "n";
        return s.enabled ? "1" : "0";
    }

    /**
     * With shadow support and a shadow setting, the line is sent as a server component through the
     * reflective team setters. If any step throws, it falls back to a plain legacy prefix. In both
     * paths the whole line goes in the prefix and the suffix is emptied.
     */
    private void applyLineToTeam(Team team, String resolved, LineEntry.ShadowConfig shadow) {
        if (SHADOW_SUPPORTED && shadow != null) {
            try {
                Object component = toServerComponent(LEGACY_SERIALIZER.deserialize(resolved));
                component = applyShadow(component, shadow);
                TEAM_PREFIX_COMPONENT_METHOD.invoke(team, component);
                TEAM_SUFFIX_COMPONENT_METHOD.invoke(team, toServerComponent(Component.empty()));
                return;
            } catch (Exception ignored) {
            }
        }
        team.setPrefix(resolved);
        team.setSuffix("");
    }

    /** The relocated component rebuilt as the server's own, through JSON. */
    private static Object toServerComponent(Component component) throws ReflectiveOperationException {
        // Finds the server's serializer class by a name built at run time, on every call rather
        // than cached. It feeds that serializer the JSON from the bundled serializer, so the
        // result is an instance of the server's Component class.
        Class<?> gson = Class.forName(String.join(".", "net", "kyori", "adventure", "text", "serializer", "gson", "GsonComponentSerializer"));
        return gson.getMethod("deserialize", Object.class).invoke(gson.getMethod("gson").invoke(null), GsonComponentSerializer.gson().serialize(component));
    }

    private Object applyShadow(Object component, LineEntry.ShadowConfig shadow) {
        if (!SHADOW_SUPPORTED) return component;
        try {
            // Enabled keeps the default shadow, so the component comes back unchanged. Only
            // disabled lines get a fully transparent shadow color, ARGB 0.
            if (shadow.enabled) return component;
            Object transparent = SHADOW_COLOR_FROM_INT_METHOD.invoke(null, 0);
            return COMPONENT_SHADOW_COLOR_METHOD.invoke(component, transparent);
        } catch (Exception ignored) {
            return component;
        }
    }

    private void handleScoreboardConflict(Player player, Scoreboard board) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long last = conflictWarnings.get(id);
        // The log message is throttled, but the re-apply below runs on every refresh that finds a
        // conflict.
        if (last == null || (now - last) >= CONFLICT_WARNING_COOLDOWN_MS) {
            conflictWarnings.put(id, now);
            plugin.recordScoreboardConflict();
            plugin.getLogger().warning("Scoreboard conflict for " + player.getName()
                    + " - " + (plugin.isScoreboardConflictAutoReapply() ? "Re-applied DonutScoreboard." : "Detected only."));
        }
        if (plugin.isScoreboardConflictAutoReapply()) {
            try { player.setScoreboard(board); } catch (Exception ignored) {}
        }
    }

    private void detectDuplicateRenderedLines(Player player, List<String> renderedLines) {
        Map<String, Integer> seen = new HashMap<>();
        for (int i = 0; i < renderedLines.size(); i++) {
            String visible = normalizeVisibleText(renderedLines.get(i));
            // Blank lines never count as duplicates.
            if (visible.isEmpty()) continue;
            Integer first = seen.putIfAbsent(visible, i);
            if (first != null) {
                UUID id = player.getUniqueId();
                long now = System.currentTimeMillis();
                Long last = duplicateWarnings.get(id);
                if (last != null && (now - last) < DUPLICATE_WARNING_COOLDOWN_MS) return;
                duplicateWarnings.put(id, now);
                plugin.recordDuplicateLineWarning();
                plugin.getLogger().warning("Duplicate scoreboard lines " + (first + 1) + " and " + (i + 1)
                        + " for " + player.getName() + ": \"" + visible + "\" - Change one of them.");
                return;
            }
        }
    }

    /**
     * Compares what the player sees: colors stripped, ends trimmed and inner whitespace runs
     * collapsed. So "§aCoins  5 " and "Coins 5" match.
     */
    private String normalizeVisibleText(String text) {
        if (text == null) return "";
        String stripped = ChatColor.stripColor(text);
        if (stripped == null) return "";
        return stripped.trim().replaceAll("\\s+", " ");
    }

    private long detectFastestInterval(String input, long current) {
        // Returns current when nothing faster is found. Non-positive animation or placeholder
        // values are ignored, so they cannot drive the interval to zero.
        if (input == null || input.isEmpty()) return current;
        long fastest = current;
        long animInterval = plugin.getAnimationManager().findFastestInterval(input);
        if (animInterval > 0L) fastest = Math.min(fastest, animInterval);
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(input);
        while (matcher.find()) {
            // Tokens are looked up lowercased, so %Player_Ping% uses the same key as
            // %player_ping%.
            String token = matcher.group().toLowerCase(Locale.ROOT);
            Long configured = plugin.getAdaptivePlaceholderIntervals().get(token);
            if (configured != null && configured > 0L) fastest = Math.min(fastest, configured);
        }
        return fastest;
    }

    /**
     * Player state is dropped at once, but the main scoreboard is restored one tick later through
     * the plugin's scheduler.
     */
    public void removeBoard(Player p) {
        UUID id = p.getUniqueId();
        plugin.cancelAndRemoveTask(id);
        plugin.getPlayerBoards().remove(id);
        plugin.getLineCache().remove(id);
        plugin.getPlayerEffectiveIntervals().remove(id);
        plugin.scheduleMain(() -> {
            try { p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard()); }
            catch (Exception ignored) {}
        }, 1L);
    }

    /**
     * Skips hidden players, disabled and auto-disabled worlds, and players who may not view the
     * board. For everyone else, a task one tick later clears the line cache, rebuilds the board
     * and reschedules the player's updater.
     */
    public void refreshAllBoards() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.getHiddenPlayers().contains(p.getUniqueId())) continue;
            if (plugin.getSettingsManager().isWorldDisabled(p.getWorld())) continue;
            if (plugin.getAutoWorldManager().isAutoDisabled(p.getWorld())) continue;
            if (!plugin.getSettingsManager().canView(p)) continue;
            plugin.scheduleMain(() -> {
                plugin.getLineCache().remove(p.getUniqueId());
                buildBoard(p);
                plugin.schedulePlayerUpdater(p);
            }, 1L);
        }
    }

    public String resolveTitle(Player player) {
        return DonutScoreboard.colorizeStatic(plugin.getTokenManager().applyTokens(player, resolveTitleTemplate(player)));
    }

    /**
     * Picks the first match in this order: player override, runtime world override, global
     * override, group, world config, and finally the config's scoreboard.title with a built-in
     * fallback.
     */
    public String resolveTitleTemplate(Player player) {
        UUID id = player.getUniqueId();
        String playerOverride = plugin.getPlayerTitleOverrides().get(id);
        if (playerOverride != null) return playerOverride;
        String worldName = player.getWorld().getName();
        String worldApiOverride = plugin.getWorldTitleOverrides().get(worldName);
        if (worldApiOverride != null) return worldApiOverride;
        if (plugin.getGlobalTitleOverride() != null) return plugin.getGlobalTitleOverride();
        GroupConfigLoader.GroupOverride group = plugin.getGroupConfigLoader().resolveGroup(player);
        if (group != null) return group.title;
        WorldConfigLoader.WorldOverride worldOverride = plugin.getWorldConfigLoader().getOverride(worldName);
        return worldOverride != null ? worldOverride.title : plugin.getConfig().getString("scoreboard.title", "DonutSMP");
    }

    /**
     * Group lines beat world config, which beats the cached default lines. Runtime line overrides
     * are not applied here; applyLineOverrides adds them later.
     */
    public List<LineEntry> resolveLines(Player player) {
        GroupConfigLoader.GroupOverride group = plugin.getGroupConfigLoader().resolveGroup(player);
        if (group != null) return group.lines;
        WorldConfigLoader.WorldOverride worldOverride = plugin.getWorldConfigLoader().getOverride(player.getWorld().getName());
        return worldOverride != null ? worldOverride.lines : plugin.getCachedLines();
    }

    /**
     * Follows the same group, world and default order as resolveLines and never returns null. Keys
     * are indexes into the unfiltered line list.
     */
    public Map<Integer, String> resolveConditions(Player player) {
        GroupConfigLoader.GroupOverride group = plugin.getGroupConfigLoader().resolveGroup(player);
        if (group != null) return group.conditions != null ? group.conditions : Collections.emptyMap();
        WorldConfigLoader.WorldOverride worldOverride = plugin.getWorldConfigLoader().getOverride(player.getWorld().getName());
        if (worldOverride != null) return worldOverride.conditions != null ? worldOverride.conditions : Collections.emptyMap();
        Map<Integer, String> cached = plugin.getCachedConditions();
        return cached != null ? cached : Collections.emptyMap();
    }

    public List<LineEntry> filterConditionalLines(Player player, List<LineEntry> lines) {
        Map<Integer, String> conds = resolveConditions(player);
        if (conds == null || conds.isEmpty()) return lines;
        List<LineEntry> filtered = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String cond = conds.get(i);
            // Keeps a line when it has no condition or its condition passes. Indexes are positions
            // before filtering, so condition 3 always guards the fourth configured line.
            if (cond == null || cond.isEmpty() || evaluateCondition(player, cond)) filtered.add(lines.get(i));
        }
        return filtered;
    }

    /**
     * Applies global, world and then player overrides, so a player override wins. Only the text is
     * replaced; the line keeps its shadow setting. Indexes refer to the already filtered list, and
     * keys outside it are ignored.
     */
    public List<LineEntry> applyLineOverrides(Player player, List<LineEntry> lines) {
        if (lines == null || lines.isEmpty()) return Collections.emptyList();
        String worldName = player.getWorld().getName();
        List<LineEntry> result = new ArrayList<>(lines);
        ConcurrentHashMap<Integer, String> gOverrides = plugin.getGlobalLineOverrides();
        if (!gOverrides.isEmpty()) {
            for (Map.Entry<Integer, String> e : gOverrides.entrySet()) {
                if (e.getKey() >= 0 && e.getKey() < result.size())
                    result.set(e.getKey(), new LineEntry(e.getValue(), result.get(e.getKey()).shadow));
            }
        }
        ConcurrentHashMap<Integer, String> wOverrides = plugin.getWorldLineOverrides().get(worldName);
        if (wOverrides != null && !wOverrides.isEmpty()) {
            for (Map.Entry<Integer, String> e : wOverrides.entrySet()) {
                if (e.getKey() >= 0 && e.getKey() < result.size())
                    result.set(e.getKey(), new LineEntry(e.getValue(), result.get(e.getKey()).shadow));
            }
        }
        ConcurrentHashMap<Integer, String> pOverrides = plugin.getPlayerLineOverrides().get(player.getUniqueId());
        if (pOverrides != null && !pOverrides.isEmpty()) {
            for (Map.Entry<Integer, String> e : pOverrides.entrySet()) {
                if (e.getKey() >= 0 && e.getKey() < result.size())
                    result.set(e.getKey(), new LineEntry(e.getValue(), result.get(e.getKey()).shadow));
            }
        }
        return result;
    }

    /**
     * Checks permission: and world: prefixes on the raw text. Anything else has tokens applied and
     * is parsed as left, operator, right, and text with no operator passes. When both sides are
     * numeric they compare as doubles, so "12.5 >= 10" is true.
     */
    public boolean evaluateCondition(Player player, String condition) {
        if (condition == null || condition.isEmpty()) return true;
        Matcher permMatcher = PERMISSION_CONDITION.matcher(condition.trim());
        if (permMatcher.matches()) return player.hasPermission(permMatcher.group(1).trim());
        Matcher worldMatcher = WORLD_CONDITION.matcher(condition.trim());
        if (worldMatcher.matches()) return player.getWorld().getName().equalsIgnoreCase(worldMatcher.group(1).trim());
        String resolved = plugin.getTokenManager().applyTokens(player, condition);
        Matcher m = CONDITION_PATTERN.matcher(resolved.trim());
        if (!m.matches()) return true;
        String leftText  = m.group(1).trim();
        String op        = m.group(2).trim();
        String rightText = m.group(3).trim();
        try {
            double leftValue  = Double.parseDouble(leftText);
            double rightValue = Double.parseDouble(rightText);
            switch (op) {
                case ">":  return leftValue >  rightValue;
                case "<":  return leftValue <  rightValue;
                case ">=": return leftValue >= rightValue;
                case "<=": return leftValue <= rightValue;
                case "==": return leftValue == rightValue;
                case "!=": return leftValue != rightValue;
                default:   return true;
            }
        } catch (NumberFormatException ex) {
            // Non-numeric sides fall back to exact string comparison for == and !=: "nether ==
            // nether" is true, while "abc > 5" is false.
            if (op.equals("==")) return leftText.equals(rightText);
            if (op.equals("!=")) return !leftText.equals(rightText);
            return false;
        }
    }
}
