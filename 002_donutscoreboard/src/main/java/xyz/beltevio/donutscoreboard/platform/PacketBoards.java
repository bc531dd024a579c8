/*
 * Builds a sidebar scoreboard for one player from server-internal objects found by reflection, and
 * draws it by sending packets straight to that player's connection. The static block looks up
 * every class, constructor, method and constant once; if any lookup fails, supported() is false
 * and create returns null. create builds a new scoreboard with one objective and one team per
 * line, and show sends the full board. After that, title and line send only change packets, and
 * clear hides the sidebar and removes the board. Any failure inside these calls is caught and
 * passed to report, which logs only the first one through the logger set by logger().
 */
package xyz.beltevio.donutscoreboard.platform;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.scoreboard.packet.BoardEntries;

public final class PacketBoards {
    /**
     * True only if every lookup in the static try block succeeded; it is set once and never
     * changes.
     */
    private static final boolean SUPPORTED;
    /**
     * These reflective handles are filled by the static block and are only usable when SUPPORTED
     * is true, since a failed lookup can leave later ones null.
     */
    private static Constructor<?> newScoreboard, objectivePacket, displayPacket, scorePacket;
    private static Method addObjective, addPlayerTeam, setPlayerPrefix, teamPlayers, setDisplayName;
    private static Method teamAddOrModify, teamRemove, fromString, getHandle;
    private static Field connectionField;
    private static Object dummy, integerRender, sidebarSlot, blankFormat;
    private static int methodAdd, methodRemove, methodChange;
    private static Class<?> packetType;
    /**
     * Cache of the send(Packet) method for each connection class; an empty Optional records that
     * none exists, so the class hierarchy is not walked again.
     */
    private static final Map<Class<?>, Optional<Method>> SENDERS = new ConcurrentHashMap<>();
    /**
     * Makes sure only the first failure is logged, so a board that fails on every tick does not
     * flood the log.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();
    /**
     * Volatile because it can be set on one thread and read in report on another; report copies it
     * to a local before the null check.
     */
    private static volatile Logger logger;

    static {
        boolean ok;
        // Catching Throwable also covers linkage errors as well as missing classes, methods or
        // fields, so any mismatch with the running server turns the feature off instead of failing
        // class loading.
        try {
            Class<?> board = Class.forName("net.minecraft.world.scores.Scoreboard");
            Class<?> objective = Class.forName("net.minecraft.world.scores.Objective");
            Class<?> team = Class.forName("net.minecraft.world.scores.PlayerTeam");
            Class<?> criteria = Class.forName("net.minecraft.world.scores.criteria.ObjectiveCriteria");
            Class<?> renderType = Class.forName("net.minecraft.world.scores.criteria.ObjectiveCriteria$RenderType");
            Class<?> slot = Class.forName("net.minecraft.world.scores.DisplaySlot");
            Class<?> component = Class.forName("net.minecraft.network.chat.Component");
            Class<?> numberFormat = Class.forName("net.minecraft.network.chat.numbers.NumberFormat");
            newScoreboard = board.getConstructor();
            // The objective is added with an INTEGER render type, true and a number format; create
            // passes null for the format when numbers are visible and BlankFormat when they are
            // hidden.
            addObjective = board.getMethod("addObjective", String.class, criteria, component, renderType, boolean.class, numberFormat);
            addPlayerTeam = board.getMethod("addPlayerTeam", String.class);
            setDisplayName = objective.getMethod("setDisplayName", component);
            setPlayerPrefix = team.getMethod("setPlayerPrefix", component);
            teamPlayers = team.getMethod("getPlayers");
            dummy = criteria.getField("DUMMY").get(null);
            integerRender = renderType.getField("INTEGER").get(null);
            sidebarSlot = slot.getField("SIDEBAR").get(null);
            blankFormat = Class.forName("net.minecraft.network.chat.numbers.BlankFormat").getField("INSTANCE").get(null);
            String packets = "net.minecraft.network.protocol.game.";
            packetType = Class.forName("net.minecraft.network.protocol.Packet");
            Class<?> objectivePacketType = Class.forName(packets + "ClientboundSetObjectivePacket");
            objectivePacket = objectivePacketType.getConstructor(objective, int.class);
            // The add, remove and change mode codes are read from the packet class's constants,
            // not hard-coded.
            methodAdd = objectivePacketType.getField("METHOD_ADD").getInt(null);
            methodRemove = objectivePacketType.getField("METHOD_REMOVE").getInt(null);
            methodChange = objectivePacketType.getField("METHOD_CHANGE").getInt(null);
            displayPacket = Class.forName(packets + "ClientboundSetDisplayObjectivePacket").getConstructor(slot, objective);
            // In show, the fourth argument is always empty and the fifth carries the board's
            // number format.
            scorePacket = Class.forName(packets + "ClientboundSetScorePacket").getConstructor(String.class, String.class, int.class, Optional.class, Optional.class);
            Class<?> teamPacket = Class.forName(packets + "ClientboundSetPlayerTeamPacket");
            teamAddOrModify = teamPacket.getMethod("createAddOrModifyPacket", team, boolean.class);
            teamRemove = teamPacket.getMethod("createRemovePacket", team);
            // Turns legacy-formatted text into a chat component; component() routes every title
            // and line through it.
            fromString = Class.forName("org.bukkit.craftbukkit.util.CraftChatMessage").getMethod("fromStringOrEmpty", String.class);
            getHandle = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer").getMethod("getHandle");
            connectionField = Class.forName("net.minecraft.server.level.ServerPlayer").getField("connection");
            ok = true;
        } catch (final Throwable ignored) { ok = false; }
        SUPPORTED = ok;
    }
    private PacketBoards() {}
    public static boolean supported() { return SUPPORTED; }
    public static void logger(Logger value) { logger = value; }
    /**
     * Per-player board state: teams[i] holds line i's text as its prefix, and lines always equals
     * teams.length as built by create.
     */
    public static final class Board { final Object objective; final Object[] teams; final String name; final boolean numbersVisible; final int lines;
        Board(Object objective, Object[] teams, String name, boolean numbersVisible, int lines) { this.objective = objective; this.teams = teams; this.name = name; this.numbersVisible = numbersVisible; this.lines = lines; } }
    /**
     * Returns null when unsupported or when any reflective step throws. Teams are named "l0",
     * "l1", and so on; each team gets the entry BoardEntries.at(index), so that entry shows the
     * team prefix as the line text. For example, 3 lines give teams l0, l1 and l2.
     */
    public static Board create(String name, String title, List<String> lines, boolean numbersVisible) {
        if (!SUPPORTED) return null;
        try {
            Object scoreboard = newScoreboard.newInstance();
            Object objective = addObjective.invoke(scoreboard, name, dummy, component(title), integerRender, true, numbersVisible ? null : blankFormat);
            Object[] teams = new Object[lines.size()];
            for (int index = 0; index < teams.length; index++) {
                Object team = addPlayerTeam.invoke(scoreboard, "l" + index);
                entries(team).add(BoardEntries.at(index));
                setPlayerPrefix.invoke(team, component(lines.get(index)));
                teams[index] = team;
            }
            return new Board(objective, teams, name, numbersVisible, teams.length);
        } catch (final Throwable throwable) { report(throwable); return null; }
    }
    public static void show(Player player, Board board) {
        try {
            send(player, objectivePacket.newInstance(board.objective, methodRemove));
            send(player, objectivePacket.newInstance(board.objective, methodAdd));
            send(player, displayPacket.newInstance(sidebarSlot, board.objective));
            for (Object team : board.teams) send(player, teamAddOrModify.invoke(null, team, true));
            Optional<Object> numberFormat = board.numbersVisible ? Optional.empty() : Optional.of(blankFormat);
            for (int index = 0; index < board.lines; index++) send(player, scorePacket.newInstance(BoardEntries.at(index), board.name, board.lines - index, Optional.empty(), numberFormat));
        } catch (final Throwable throwable) { report(throwable); }
    }
    /**
     * Changes the display name on the shared objective object first, then sends a change packet
     * built from it.
     */
    public static void title(Player player, Board board, String title) {
        try { setDisplayName.invoke(board.objective, component(title)); send(player, objectivePacket.newInstance(board.objective, methodChange)); } catch (final Throwable throwable) { report(throwable); }
    }
    /**
     * An index outside the team array is ignored. Only this team's prefix is updated and resent;
     * the score entries stay as they are.
     */
    public static void line(Player player, Board board, int index, String text) {
        if (index < 0 || index >= board.teams.length) return;
        try {
            Object team = board.teams[index];
            setPlayerPrefix.invoke(team, component(text));
            send(player, teamAddOrModify.invoke(null, team, false));
        } catch (final Throwable throwable) { report(throwable); }
    }
    public static void clear(Player player, Board board) {
        try {
            // Empties the sidebar slot before the null check, so calling this with a null board
            // still clears whatever sidebar the player sees.
            send(player, displayPacket.newInstance(sidebarSlot, null));
            if (board == null) return;
            send(player, objectivePacket.newInstance(board.objective, methodRemove));
            for (Object team : board.teams) send(player, teamRemove.invoke(null, team));
        } catch (final Throwable throwable) { report(throwable); }
    }
    /**
     * Returns the team's live collection of entry names, so create's add() puts the entry into the
     * team.
     */
    @SuppressWarnings("unchecked") private static Collection<String> entries(Object team) throws Exception { return (Collection<String>) teamPlayers.invoke(team); }
    /**
     * A null string becomes empty text instead of reaching the converter.
     */
    private static Object component(String legacy) throws Exception { return fromString.invoke(null, legacy == null ? "" : legacy); }
    /**
     * Gets the player's server handle and its connection; if the connection is null, the packet is
     * silently dropped.
     */
    private static void send(Player player, Object packet) throws Exception {
        Object connection = connectionField.get(getHandle.invoke(player));
        if (connection == null) return;
        // Look up send(Packet) once per connection class, walking up the hierarchy
        Optional<Method> sender = SENDERS.computeIfAbsent(connection.getClass(), type -> {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                try { return Optional.of(current.getMethod("send", packetType)); } catch (final NoSuchMethodException ignored) {}
            }
            return Optional.empty();
        });
        // If no send method exists, the problem goes to report instead of throwing, so the
        // caller's remaining packets are still tried.
        if (sender.isPresent()) sender.get().invoke(connection, packet);
        else report(new IllegalStateException("No packet send method on " + connection.getClass().getName()));
    }
    /**
     * The flag is set even when no logger has been given yet, so a failure before logger() is
     * called is never logged and also blocks later reports.
     */
    private static void report(Throwable throwable) {
        if (!REPORTED.compareAndSet(false, true)) return;
        Logger log = logger;
        if (log != null) log.log(Level.WARNING, "Could not render the Folia scoreboard; please report this with your server version.", throwable);
    }
}
