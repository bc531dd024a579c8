/*
 * Builds and updates each player's sidebar, either as a real Bukkit scoreboard per player or, when
 * the plugin reports Folia, through packets via PacketBoards. refresh picks the first configured
 * board whose condition matches and resolves its lines. It then builds a fresh board or diffs
 * against the cached PlayerBoard, so only changed rows and titles are rendered and sent. Boards
 * live in a concurrent map keyed by player id. remove, forget and shutdown take entries out, and
 * the closed flag stops refreshes after shutdown. effectiveInterval derives each board's refresh
 * period from its settings, animations and placeholder intervals.
 */
package xyz.beltevio.donutscoreboard.scoreboard;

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
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.common.TextFormat;
import xyz.beltevio.donutscoreboard.config.Settings;
import xyz.beltevio.donutscoreboard.placeholder.Tokens;
import xyz.beltevio.donutscoreboard.scoreboard.packet.BoardEntries;
import xyz.beltevio.donutscoreboard.scoreboard.packet.PacketBoards;

public final class BoardManager {
    private static final String OBJECTIVE = "dsb_sidebar";
    /**
     * Captures the text between two percent signs with no percent or line break inside, so
     * "%a%%b%" yields "a" and then "b".
     */
    private static final Pattern TOKEN = Pattern.compile("%([^%\\r\\n]+)%");
    private final DonutScoreboard plugin;
    private final Map<UUID, PlayerBoard> boards = new ConcurrentHashMap<>();
    private final boolean packetMode;
    /**
     * Last failure text recorded by refresh, numbers or shutdown; it is overwritten by newer
     * failures and nothing here clears it.
     */
    private volatile String error;
    private volatile boolean closed;

    public BoardManager(DonutScoreboard plugin) {
        this.plugin = plugin;
        this.packetMode = plugin.folia();
    }

    public boolean packetMode() { return packetMode; }
    public String error() { return error; }

    public String activeBoard(UUID id) {
        PlayerBoard active = boards.get(id);
        // An empty string means no board is currently tracked for that player.
        return active == null ? "" : active.id;
    }

    public long interval(UUID id) {
        PlayerBoard active = boards.get(id);
        return active == null ? plugin.settings().updateTicks() : active.interval;
    }

    public int activeCount() { return boards.size(); }

    public void refresh(Player player) {
        // Runtime failures are stored as the last error instead of propagating to the caller.
        try { refreshBoard(player); } catch (RuntimeException failure) { error = failure.getClass().getSimpleName() + ": " + failure.getMessage(); }
    }

    private void refreshBoard(Player player) {
        // && binds tighter than ||, so packet mode only blocks refresh when PacketBoards reports
        // no support.
        if (closed || !player.isOnline() || packetMode && !PacketBoards.supported()) return;
        Settings.Snapshot snapshot = plugin.settings();
        UUID id = player.getUniqueId();
        // Any of these conditions removes the board, which in Bukkit mode restores the player's
        // earlier scoreboard.
        if (!snapshot.enabled() || plugin.isHidden(id) || worldDisabled(player.getWorld().getName()) || !player.hasPermission("donutscoreboard.view")) { remove(player); return; }
        Tokens context = new Tokens(plugin, player, snapshot);
        // Boards are tested in configured order and the first passing condition wins; if none
        // passes, the board is removed.
        Settings.Board definition = snapshot.boards().stream().filter(board -> board.condition().test(context)).findFirst().orElse(null);
        if (definition == null) { remove(player); return; }
        List<String> lines = new ArrayList<>();
        for (Settings.Line line : definition.lines()) {
            if (line.condition().test(context)) lines.add(context.apply(line.text()));
            // At most 15 shown lines are kept because rows score 15 - row. Lines whose condition
            // fails do not count toward the cap.
            if (lines.size() == 15) break;
        }
        String title = context.apply(definition.title());
        long interval = effectiveInterval(snapshot, definition);
        PlayerBoard active = boards.get(id);
        // Another plugin replaced the scoreboard and reapplying is disabled.
        if (active != null && !packetMode && player.getScoreboard() != active.board && !snapshot.conflictAutoReapply()) return;
        if (active == null) {
            build(player, definition, title, lines, interval);
            return;
        }
        active.interval = interval;
        // Packet boards are only diffed row by row when the row count and number visibility are
        // unchanged; otherwise the whole packet board is rebuilt.
        if (packetMode && (active.cache.size() != lines.size() || active.numbersVisible != definition.numbersVisible())) {
            build(player, definition, title, lines, interval);
            return;
        }
        active.id = definition.id();
        if (!packetMode) {
            if (snapshot.conflictAutoReapply() && player.getScoreboard() != active.board) player.setScoreboard(active.board);
            if (active.numbersVisible != definition.numbersVisible()) numbers(active.objective, definition.numbersVisible());
            // Shrinking removes rows from the bottom. Clearing both the score entry and its team
            // makes the row vanish from the sidebar.
            while (active.cache.size() > lines.size()) {
                int row = active.cache.size() - 1;
                active.board.resetScores(BoardEntries.at(row));
                Team oldTeam = active.board.getTeam("dsb_l" + row);
                if (oldTeam != null) oldTeam.unregister();
                active.cache.remove(row);
            }
            // Growing adds a team and a score of 15 - row for each new row. A null cache slot
            // forces the loop below to render its text.
            while (active.cache.size() < lines.size()) {
                int row = active.cache.size();
                Team team = active.board.registerNewTeam("dsb_l" + row);
                team.addEntry(BoardEntries.at(row));
                active.objective.getScore(BoardEntries.at(row)).setScore(15 - row);
                active.cache.add(null);
            }
        }
        active.numbersVisible = definition.numbersVisible();
        // The title is only rendered and resent when its resolved text changed.
        if (!title.equals(active.title)) {
            var rendered = plugin.render(title);
            if (packetMode) PacketBoards.title(player, active.packet, rendered.json()); else title(active.objective, rendered);
            active.title = title;
        }
        for (int row = 0; row < lines.size(); row++) {
            // Rows are compared on resolved text before rendering, so unchanged rows cost no
            // render or update.
            if (lines.get(row).equals(active.cache.get(row))) continue;
            var rendered = plugin.render(lines.get(row));
            if (packetMode) {
                PacketBoards.line(player, active.packet, row, rendered.json());
            } else {
                Team team = active.board.getTeam("dsb_l" + row);
                // If the row's team is missing, the whole board is rebuilt instead of updating one
                // row.
                if (team == null) { build(player, definition, title, lines, interval); return; }
                text(team, rendered);
            }
            active.cache.set(row, lines.get(row));
        }
    }

    /**
     * Renders everything up front, then replaces any existing entry for the player with a freshly
     * built board.
     */
    private void build(Player player, Settings.Board definition, String title, List<String> lines, long interval) {
        var renderedTitle = plugin.render(title);
        List<TextFormat.Rendered> renderedLines = lines.stream().map(plugin::render).toList();
        PlayerBoard old = boards.get(player.getUniqueId());
        if (packetMode) {
            PacketBoards.Board packet = PacketBoards.create(OBJECTIVE, renderedTitle.json(), renderedLines.stream().map(TextFormat.Rendered::json).toList(), definition.numbersVisible());
            // If PacketBoards cannot create a board, any previous board stays shown and tracked.
            if (packet == null) return;
            if (old != null) PacketBoards.clear(player, old.packet);
            PacketBoards.show(player, packet);
            boards.put(player.getUniqueId(), new PlayerBoard(definition.id(), null, null, null, packet, lines, title, interval, definition.numbersVisible()));
            // shutdown may have cleared the map while this was building, so the new entry is
            // removed again if closed is now set.
            if (closed) remove(player);
            return;
        }
        // A rebuild keeps the scoreboard from before the first build, so remove restores that one
        // and never a previous plugin board.
        Scoreboard original = old == null ? player.getScoreboard() : old.original;
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective objective = board.registerNewObjective(OBJECTIVE, Criteria.DUMMY, "");
        title(objective, renderedTitle);
        numbers(objective, definition.numbersVisible());
        for (int row = 0; row < lines.size(); row++) {
            Team team = board.registerNewTeam("dsb_l" + row);
            team.addEntry(BoardEntries.at(row));
            // Row 0 scores 15 and each later row one less, so the descending sidebar shows lines
            // in configured order; with 15 lines the last row scores 1.
            objective.getScore(BoardEntries.at(row)).setScore(15 - row);
            text(team, renderedLines.get(row));
        }
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        player.setScoreboard(board);
        boards.put(player.getUniqueId(), new PlayerBoard(definition.id(), board, original, objective, null, lines, title, interval, definition.numbersVisible()));
    }

    private void title(Objective objective, TextFormat.Rendered rendered) {
        // The legacy display name is only used when NativeComponents reports it could not set the
        // component title.
        if (!NativeComponents.title(objective, rendered)) objective.setDisplayName(rendered.legacy());
    }
    private void text(Team team, TextFormat.Rendered rendered) {
        if (!NativeComponents.prefix(team, rendered)) team.setPrefix(rendered.legacy());
    }

    private void numbers(Objective objective, boolean visible) {
        // Falls back to Paper's NumberFormat via reflection: blank() hides the numbers, and null
        // restores the default display.
        if (NativeComponents.numbers(objective, visible)) return;
        try {
            Class<?> format = Class.forName("io.papermc.paper.scoreboard.numbers.NumberFormat");
            Object value = visible ? null : format.getMethod("blank").invoke(null);
            Objective.class.getMethod("numberFormat", format).invoke(objective, value);
        } catch (ReflectiveOperationException ignored) {
            // Only a failed attempt to hide numbers is reported, since showing them is what the
            // server does by default.
            if (!visible) error = "This server does not expose a supported number-format API";
        }
    }

    public void remove(Player player) {
        PlayerBoard old = boards.remove(player.getUniqueId());
        if (old == null) return;
        if (packetMode) PacketBoards.clear(player, old.packet);
        else if (player.getScoreboard() == old.board) player.setScoreboard(old.original);
    }

    public void shutdown() {
        closed = true;
        if (packetMode) {
            // Packet mode clears every tracked board through the one-argument clear, whether or
            // not its player is online.
            boards.values().forEach(board -> PacketBoards.clear(board.packet));
            boards.clear();
            return;
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            // A failure for one player is recorded and the loop continues with the rest.
            try { remove(online); } catch (RuntimeException failure) { error = failure.getMessage(); }
        }
        boards.clear();
    }

    /**
     * Drops the tracking entry without touching the player's scoreboard or sending packets.
     */
    public void forget(UUID id) { boards.remove(id); }

    public boolean worldDisabled(String world) {
        return plugin.settings().worldRules().disabled(world);
    }

    /**
     * Starts from the board's own interval, or the global update ticks when it has none. Adaptive
     * refresh lowers it to the fastest line, animation or placeholder interval. The minimum is
     * then applied even without adaptive refresh. Example: global 20, board 0, one line with 5,
     * minimum 2 gives 5.
     */
    private long effectiveInterval(Settings.Snapshot snapshot, Settings.Board board) {
        long base = board.intervalTicks() > 0 ? board.intervalTicks() : snapshot.updateTicks();
        if (snapshot.adaptiveRefresh()) {
            base = fastest(board.title(), base, snapshot);
            for (Settings.Line line : board.lines()) {
                if (line.intervalTicks() > 0) base = Math.min(base, line.intervalTicks());
                base = fastest(line.text(), base, snapshot);
            }
        }
        return Math.max(snapshot.adaptiveMinimumTicks(), base);
    }

    private long fastest(String source, long current, Settings.Snapshot snapshot) {
        return fastest(source, current, snapshot, 0);
    }
    // Follows placeholder aliases up to a fixed depth to avoid cycles.
    private long fastest(String source, long current, Settings.Snapshot snapshot, int depth) {
        if (depth > 8) return current; long result = current;
        long animation = plugin.animations().fastestInterval(source);
        if (animation > 0) result = Math.min(result, animation);
        Matcher matcher = TOKEN.matcher(source);
        while (matcher.find()) {
            Long customUpdate = snapshot.placeholderIntervals().get("%" + matcher.group(1).toLowerCase(Locale.ROOT) + "%");
            if (customUpdate != null) result = Math.min(result, customUpdate);
            String alias = snapshot.placeholders().get(matcher.group(1));
            if (alias != null) result = fastest(alias, result, snapshot, depth + 1);
        }
        return result;
    }

    private static final class PlayerBoard {
        /**
         * cache holds resolved text per row, with null for rows not yet drawn. board, original and
         * objective are null in packet mode, and packet is null in Bukkit mode.
         */
        volatile String id; final Scoreboard board; final Scoreboard original; final Objective objective; final PacketBoards.Board packet; final List<String> cache; String title; volatile long interval; boolean numbersVisible;
        PlayerBoard(String id, Scoreboard board, Scoreboard original, Objective objective, PacketBoards.Board packet, List<String> cache, String title, long interval, boolean numbersVisible) { this.id=id; this.board=board; this.original=original; this.objective=objective; this.packet=packet; this.cache=new ArrayList<>(cache); this.title=title; this.interval=interval; this.numbersVisible=numbersVisible; }
    }
}
