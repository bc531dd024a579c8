/*
 * Keeps one sidebar per player, keyed by UUID, and updates it on each refresh call. refresh picks
 * the first configured board whose condition passes and renders a title and up to 15 lines through
 * Tokens. It then either builds a new board or sends only the title and lines whose text changed
 * since the cached copy. When plugin.folia() is true at construction, boards go through
 * PacketBoards; otherwise each player gets a Bukkit Scoreboard with one team per line, whose
 * prefix carries the text.
 */
package xyz.beltevio.donutscoreboard.manager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.common.TextFormat;
import xyz.beltevio.donutscoreboard.platform.PacketBoards;
import xyz.beltevio.donutscoreboard.platform.Settings;
import xyz.beltevio.donutscoreboard.scoreboard.packet.BoardEntries;

public final class BoardManager {

    /**
     * Objective name used for every board; remove checks for it to recognise this plugin's
     * scoreboard.
     */
    private static final String OBJECTIVE = "donut";
    /**
     * Matches a %name% placeholder with no percent sign or line break inside; group 1 is the bare
     * name, e.g. "player_ping" from "%player_ping%".
     */
    private static final Pattern TOKEN = Pattern.compile("%([^%\\r\\n]+)%");
    private static final Object BLANK_NUMBER;
    private static final Method OBJECTIVE_NUMBER;

    static {
        // Finds a blank number format and the Objective method taking it by reflection; on failure
        // the unreached values stay null, and numbers() acts only when both exist.
        Object n = null;
        Method m = null;
        try {
            Class<?> format = Class.forName("io.papermc.paper.scoreboard.numbers.NumberFormat");
            n = format.getMethod("blank").invoke(null);
            m = Objective.class.getMethod("numberFormat", format);
        } catch (Exception ignored) {
        }
        BLANK_NUMBER = n;
        OBJECTIVE_NUMBER = m;
    }

    private final DonutScoreboard plugin;
    private final Map<UUID, PlayerBoard> boards = new ConcurrentHashMap<>();
    private final boolean packetMode;

    public BoardManager(DonutScoreboard plugin) {
        this.plugin = plugin;
        this.packetMode = plugin.folia();
    }

    public boolean packetMode() {
        return packetMode;
    }

    public String activeBoard(UUID id) {
        PlayerBoard b = boards.get(id);
        return b == null ? "" : b.id;
    }

    public long interval(UUID id) {
        PlayerBoard b = boards.get(id);
        return b == null ? plugin.settings().updateTicks() : b.interval;
    }

    public int activeCount() {
        return boards.size();
    }

    public void refresh(Player player) {
        if (!player.isOnline()) {
            return;
        }

        // Packet mode on an unsupported platform returns without removing anything, so stored
        // state stays.
        if (packetMode && !PacketBoards.supported()) {
            return;
        }

        Settings.Snapshot s = plugin.settings();
        UUID id = player.getUniqueId();
        if (!s.enabled() || plugin.isHidden(id) || worldDisabled(player.getWorld().getName())
                || !player.hasPermission("donutscoreboard.view")) {
            remove(player);
            return;
        }

        Tokens tokens = new Tokens(plugin, player, s);
        Settings.Board definition = select(tokens);
        if (definition == null) {
            remove(player);
            return;
        }

        List<String> raw = new ArrayList<>();
        for (Settings.Line line : definition.lines()) {
            // Lines whose condition fails are skipped and not counted; rendering stops once 15
            // lines are kept.
            if (!line.condition().test(tokens)) {
                continue;
            }

            raw.add(tokens.apply(line.text()));
            if (raw.size() == 15) {
                break;
            }
        }

        String title = tokens.apply(definition.title());
        long interval = effectiveInterval(s, definition, tokens);
        PlayerBoard current = boards.get(id);

        // A missing board, another definition or a changed line count forces a full build, since
        // the loop below assumes cache and rendered list have equal length.
        if (current == null
                || !current.id.equals(definition.id())
                || current.cache.length != raw.size()) {
            build(player, definition, title, raw, interval);
            return;
        }

        if (!packetMode && s.conflictAutoReapply() && player.getScoreboard() != current.board) {
            player.setScoreboard(current.board);
        }

        if (!title.equals(current.title)) {
            if (packetMode) {
                PacketBoards.title(player, current.packet, TextFormat.legacy(title));
            } else {
                title(current.objective, TextFormat.legacy(title));
            }
            current.title = title;
        }

        // Only lines whose raw text differs from the cache are sent, converted to legacy form at
        // send time; the stored interval changes only on a full build.
        for (int i = 0; i < raw.size(); i++) {
            if (raw.get(i).equals(current.cache[i])) {
                continue;
            }

            if (packetMode) {
                PacketBoards.line(player, current.packet, i, TextFormat.legacy(raw.get(i)));
            } else {
                // Team names follow build's "l" + index scheme; if one is gone, the whole board is
                // rebuilt and this pass ends.
                Team team = current.board.getTeam("l" + i);
                if (team == null) {
                    build(player, definition, title, raw, interval);
                    return;
                }
                text(team, TextFormat.legacy(raw.get(i)));
            }
            current.cache[i] = raw.get(i);
        }
    }

    /**
     * Boards are tried in configured order and the first whose condition passes wins; null means
     * none applies.
     */
    private Settings.Board select(Tokens tokens) {
        for (Settings.Board board : plugin.settings().boards()) {
            if (board.condition().test(tokens)) {
                return board;
            }
        }

        return null;
    }

    private void build(Player player, Settings.Board definition, String title, List<String> raw, long interval) {
        String[] cache = raw.toArray(new String[0]);

        if (packetMode) {

            List<String> legacy = new ArrayList<>(raw.size());
            for (String line : raw) {
                legacy.add(TextFormat.legacy(line));
            }

            PacketBoards.Board packet = PacketBoards.create(OBJECTIVE, TextFormat.legacy(title), legacy,
                    definition.numbersVisible());
            // When PacketBoards returns null, nothing is shown or stored for the player.
            if (packet == null) {
                return;
            }

            PacketBoards.show(player, packet);
            boards.put(player.getUniqueId(),
                    new PlayerBoard(definition.id(), null, null, packet, cache, title, interval));
            return;
        }

        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective objective = board.registerNewObjective(OBJECTIVE, Criteria.DUMMY, title);
        title(objective, TextFormat.legacy(title));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        numbers(objective, definition.numbersVisible());

        for (int i = 0; i < raw.size(); i++) {
            Team team = board.registerNewTeam("l" + i);
            team.addEntry(BoardEntries.at(i));
            Score score = objective.getScore(BoardEntries.at(i));
            score.setScore(raw.size() - i);
            text(team, TextFormat.legacy(raw.get(i)));
        }

        player.setScoreboard(board);
        boards.put(player.getUniqueId(),
                new PlayerBoard(definition.id(), board, objective, null, cache, title, interval));
    }

    /**
     * Packet mode clears only a board that was tracked; Bukkit mode switches to the main
     * scoreboard only if the current one is not main and holds the "donut" objective.
     */
    public void remove(Player player) {
        PlayerBoard previous = boards.remove(player.getUniqueId());

        if (packetMode) {
            if (previous != null) {
                PacketBoards.clear(player, previous.packet);
            }
            return;
        }

        Scoreboard main = Bukkit.getScoreboardManager().getMainScoreboard();
        Scoreboard current = player.getScoreboard();
        if (current != main && current.getObjective(OBJECTIVE) != null) {
            player.setScoreboard(main);
        }
    }

    /**
     * Bukkit-mode removals run later through the player scheduler, after the map is cleared; they
     * still work because that branch of remove checks the player's scoreboard, not the map.
     */
    public void clear() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (packetMode) {
                remove(player);
            } else {
                plugin.scheduler().player(player, () -> remove(player));
            }
        }
        boards.clear();
    }

    public void forget(UUID id) {
        boards.remove(id);
    }

    /**
     * Exact, case-sensitive match against the disabled list first; auto-disable patterns then
     * match the whole name case-insensitively with * as wildcard, so "event_*" becomes
     * \Qevent_\E.*\Q\E and matches "event_7" but not "my_event_7".
     */
    public boolean worldDisabled(String world) {
        Settings.Snapshot s = plugin.settings();
        if (s.disabledWorlds().contains(world)) {
            return true;
        }

        String lower = world.toLowerCase(Locale.ROOT);
        for (String pattern : s.autoDisableWorlds()) {
            String p = pattern.toLowerCase(Locale.ROOT);
            String regex = Pattern.quote(p).replace("*", "\\E.*\\Q");
            if (lower.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Base is the board's interval, or the global one when it is zero or less. With adaptive
     * refresh, positive line intervals, animations and configured placeholder intervals in title
     * and lines can lower it, including lines whose condition fails; the adaptive minimum is the
     * floor. Example: base 20, a line at 10, a placeholder at 5, minimum 2 gives 5.
     */
    private long effectiveInterval(Settings.Snapshot s, Settings.Board board, Tokens tokens) {
        long interval = board.intervalTicks() > 0 ? board.intervalTicks() : s.updateTicks();

        if (!s.adaptiveRefresh()) {
            return Math.max(s.adaptiveMinimumTicks(), interval);
        }

        for (Settings.Line line : board.lines()) {
            if (line.intervalTicks() > 0) {
                interval = Math.min(interval, line.intervalTicks());
            }
            interval = fastest(line.text(), interval, s);
        }
        interval = fastest(board.title(), interval, s);
        return Math.max(s.adaptiveMinimumTicks(), interval);
    }

    /**
     * Lowers current to the input's fastest animation interval if positive, then to any configured
     * placeholder interval, looked up lowercased with percent signs, e.g. "%Player_Ping%" as
     * "%player_ping%".
     */
    private long fastest(String input, long current, Settings.Snapshot s) {

        long anim = plugin.animations().fastestInterval(input);
        long fastest = anim > 0 ? Math.min(current, anim) : current;

        Matcher m = TOKEN.matcher(input);
        while (m.find()) {
            Long configured = s.placeholderIntervals().get("%" + m.group(1).toLowerCase(Locale.ROOT) + "%");
            if (configured != null) {
                fastest = Math.min(fastest, configured);
            }
        }
        return fastest;
    }

    /**
     * Numbers are hidden only when not visible and both reflective handles exist; if the call
     * fails they stay shown.
     */
    private static void numbers(Objective objective, boolean visible) {
        if (!visible && BLANK_NUMBER != null && OBJECTIVE_NUMBER != null) {
            try {
                OBJECTIVE_NUMBER.invoke(objective, BLANK_NUMBER);
            } catch (Exception ignored) {
            }
        }
    }

    private static void text(Team team, String legacy) {
        team.setPrefix(legacy);
    }

    private static void title(Objective objective, String legacy) {
        objective.setDisplayName(legacy);
    }

    /**
     * Bukkit-mode entries carry board and objective with packet null, packet-mode entries the
     * reverse; cache holds one raw line per shown line, and title is the only field changed after
     * build.
     */
    private static final class PlayerBoard {
        final String id;
        final Scoreboard board;
        final Objective objective;
        final PacketBoards.Board packet;
        final String[] cache;
        String title;
        final long interval;

        PlayerBoard(String id, Scoreboard board, Objective objective, PacketBoards.Board packet, String[] cache,
                    String title, long interval) {
            this.id = id;
            this.board = board;
            this.objective = objective;
            this.packet = packet;
            this.cache = cache;
            this.title = title;
            this.interval = interval;
        }
    }
}
