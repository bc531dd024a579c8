// The in-memory server's scoreboards (stand in for CraftScoreboard and its parts): objectives, slots, scores, teams.
package host;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import net.kyori.adventure.text.Component;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class HostScoreboards implements ScoreboardManager {
    private final Board main = new Board();
    @Override public Scoreboard getMainScoreboard() { return main; }
    @Override public Scoreboard getNewScoreboard() { return new Board(); }

    /** What the client shows in the sidebar: the title, then each line (prefix + entry + suffix) top to bottom, with its number when shown. */
    public record Sidebar(String title, List<String> lines, List<Integer> numbers) {}
    public static Sidebar sidebar(Scoreboard scoreboard) {
        Board board = (Board) scoreboard;
        synchronized (board) {
            Obj objective = board.slots.get(DisplaySlot.SIDEBAR);
            if (objective == null) return null;
            List<Map.Entry<String, Integer>> entries = new ArrayList<>(objective.scores.entrySet());
            entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER)));
            List<String> lines = new ArrayList<>(); List<Integer> numbers = new ArrayList<>();
            for (Map.Entry<String, Integer> e : entries.subList(0, Math.min(15, entries.size()))) {
                TeamImpl team = board.entryTeam(e.getKey());
                lines.add(team == null ? e.getKey() : team.getPrefix() + e.getKey() + team.getSuffix());
                NumberFormat format = objective.formats.getOrDefault(e.getKey(), objective.format);
                numbers.add(format == NumberFormat.blank() ? null : e.getValue());
            }
            return new Sidebar(objective.displayName, lines, numbers);
        }
    }

    static final class Board implements Scoreboard {
        final Map<String, Obj> objectives = new LinkedHashMap<>();
        final Map<String, TeamImpl> teams = new LinkedHashMap<>();
        final Map<DisplaySlot, Obj> slots = new EnumMap<>(DisplaySlot.class);

        /**
         * The criteria argument is dropped, so the objective keeps no criteria. A Bukkit objective
         * records its criteria.
         */
        @Override public synchronized Objective registerNewObjective(String name, Criteria criteria, String displayName) {
            if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            Obj objective = new Obj(this, displayName); objectives.put(name, objective); return objective;
        }
        @Override public synchronized Objective getObjective(String name) { return objectives.get(name); }
        @Override public synchronized void resetScores(String entry) { objectives.values().forEach(o -> { o.scores.remove(entry); o.formats.remove(entry); }); }
        @Override public synchronized Team registerNewTeam(String name) {
            if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
            TeamImpl team = new TeamImpl(this, name); teams.put(name, team); return team;
        }
        @Override public synchronized Team getTeam(String name) { return teams.get(name); }
        TeamImpl entryTeam(String entry) { for (TeamImpl t : teams.values()) if (t.entries.contains(entry)) return t; return null; }
    }

    static final class Obj implements Objective {
        final Board board; String displayName; NumberFormat format;
        final Map<String, Integer> scores = new LinkedHashMap<>();
        final Map<String, NumberFormat> formats = new LinkedHashMap<>();
        Obj(Board board, String displayName) { this.board = board; this.displayName = displayName; }
        @Override public String getDisplayName() { return displayName; }
        @Override public void setDisplayName(String value) { synchronized (board) { displayName = value; } }
        @Override public void setDisplaySlot(DisplaySlot slot) { synchronized (board) { board.slots.values().removeIf(o -> o == this); if (slot != null) board.slots.put(slot, this); } }
        @Override public Score getScore(String entry) { return new ScoreImpl(this, entry); }
        @Override public void numberFormat(NumberFormat value) { synchronized (board) { format = value; } }
    }

    record ScoreImpl(Obj objective, String entry) implements Score {
        @Override public void setScore(int score) { synchronized (objective.board) { objective.scores.put(entry, score); } }
        @Override public void numberFormat(NumberFormat format) { synchronized (objective.board) { if (format == null) objective.formats.remove(entry); else objective.formats.put(entry, format); } }
    }

    /** Prefix and suffix are kept as components; the legacy String forms convert, as on Paper. */
    static final class TeamImpl implements Team {
        final Board board; final String name; final Set<String> entries = new LinkedHashSet<>(); Component prefix = Component.empty(), suffix = Component.empty(); boolean registered = true;
        TeamImpl(Board board, String name) { this.board = board; this.name = name; }
        private void check() { if (!registered) throw new IllegalStateException("Unregistered scoreboard component"); }
        String getPrefix() { return HostServer.LEGACY.serialize(prefix); }
        @Override public void setPrefix(String value) { prefix(HostServer.LEGACY.deserialize(value == null ? "" : value)); }
        String getSuffix() { return HostServer.LEGACY.serialize(suffix); }
        @Override public void setSuffix(String value) { suffix(HostServer.LEGACY.deserialize(value == null ? "" : value)); }
        @Override public void prefix(Component value) { check(); synchronized (board) { prefix = value == null ? Component.empty() : value; } }
        /**
         * This getter skips check(), so it still answers after unregister(). CraftTeam throws
         * IllegalStateException for an unregistered team.
         */
        @Override public Component prefix() { synchronized (board) { return prefix; } }
        @Override public void suffix(Component value) { check(); synchronized (board) { suffix = value == null ? Component.empty() : value; } }
        /** An entry belongs to one team per scoreboard: adding moves it. */
        @Override public void addEntry(String entry) { check(); synchronized (board) { board.teams.values().forEach(t -> t.entries.remove(entry)); entries.add(entry); } }
        @Override public void unregister() { check(); synchronized (board) { registered = false; board.teams.remove(name); } }
    }
}
