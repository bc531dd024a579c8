/*
 * Sends a sidebar scoreboard to one player as raw server packets, built on a fresh server
 * Scoreboard instance that lives only inside the returned Board. The static initializer resolves
 * every constructor, method and constant once by Mojang-mapped name, and any lookup failure leaves
 * SUPPORTED false so create returns null. A caller builds a Board with create, sends it with show,
 * updates it through title and line, and removes it with clear, which relies on the connection
 * that show stored. Failures in these calls are caught and kept as a message for error() rather
 * than thrown.
 */
package xyz.beltevio.donutscoreboard.scoreboard.packet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.scoreboard.NativeComponents;

public final class PacketBoards {

    /**
     * Holds the server-side objective and one team per line, plus the connection and send method
     * that show fills in so clear can work later.
     */
    public static final class Board {
        Object connection;
        Method sender;
        final Object objective;
        /**
         * Index i holds the team named "dsb_l" + i, whose prefix is the text of line i.
         */
        final Object[] teams;
        final String name;
        final boolean numbersVisible;
        /**
         * Always equal to teams.length, since create passes that value.
         */
        final int lines;

        Board(Object objective, Object[] teams, String name, boolean numbersVisible, int lines) {
            this.objective = objective;
            this.teams = teams;
            this.name = name;
            this.numbersVisible = numbersVisible;
            this.lines = lines;
        }
    }

    /**
     * Set once at the end of the static initializer and true only if every lookup there succeeded.
     */
    private static final boolean SUPPORTED;
    private static Constructor<?> newScoreboard;
    private static Constructor<?> objectivePacket;
    private static Constructor<?> displayPacket;
    private static Constructor<?> scorePacket;
    private static Method addObjective;
    private static Method addPlayerTeam;
    private static Method setPlayerPrefix;
    private static Method teamPlayers;
    private static Method setDisplayName;
    private static Method teamAddOrModify;
    private static Method teamRemove;
    private static Method fromJson;
    private static Method getHandle;
    private static Field connectionField;
    private static Object dummy;
    private static Object integerRender;
    private static Object sidebarSlot;
    private static Object blankFormat;
    /**
     * Operation codes for ClientboundSetObjectivePacket, read from its METHOD_ADD, METHOD_REMOVE
     * and METHOD_CHANGE constants.
     */
    private static int methodAdd;
    private static int methodRemove;
    private static int methodChange;
    // The NMS Packet supertype, used to look up send(Packet) on connections.
    private static Class<?> packetType;

    private PacketBoards() {}

    public static boolean supported() {
        return SUPPORTED;
    }

    /** null when {@link #supported()} is false or the board cannot be built. */
    public static Board create(String name, String jsonTitle, List<String> jsonLines, boolean numbersVisible) {
        if (!SUPPORTED) return null;
        try {
            Object board = newScoreboard.newInstance();
            // The blank NumberFormat hides the score numbers.
            Object objective = addObjective.invoke(
                    board, name, dummy, component(jsonTitle), integerRender, true,
                    numbersVisible ? null : blankFormat);
            Object[] teams = new Object[jsonLines.size()];
            for (int i = 0; i < teams.length; i++) {
                // Team names depend only on the index, so they are unique within this board's own
                // Scoreboard but repeat across boards.
                Object team = addPlayerTeam.invoke(board, "dsb_l" + i);
                // The team's only entry is the entry string for index i. show uses that same
                // string as the score holder, so this team's prefix is what appears on that score
                // row.
                entries(team).add(BoardEntries.at(i));
                setPlayerPrefix.invoke(team, component(jsonLines.get(i)));
                teams[i] = team;
            }
            return new Board(objective, teams, name, numbersVisible, teams.length);
        } catch (Throwable t) {
            report(t);
            return null;
        }
    }

    /**
     * Removes the objective before adding it, so that showing a board again starts from a removed
     * state. It then puts the objective in the sidebar, creates the teams and sends one score per
     * line.
     */
    public static void show(Player player, Board board) {
        try {
            Object connection = connectionField.get(getHandle.invoke(player));
            Method sender = connection.getClass().getMethod("send", packetType);
            // Kept so clear can send without the player.
            board.connection = connection;
            board.sender = sender;
            send(player, objectivePacket.newInstance(board.objective, methodRemove));
            send(player, objectivePacket.newInstance(board.objective, methodAdd));
            send(player, displayPacket.newInstance(sidebarSlot, board.objective));
            // true requests a packet that creates the team along with its entry, unlike the false
            // used in line.
            for (Object team : board.teams) send(player, teamAddOrModify.invoke(null, team, true));
            Optional<Object> format = board.numbersVisible ? Optional.empty() : Optional.of(blankFormat);
            // Scores count down from lines to 1 so the first line has the highest score. With 3
            // lines, index 0 gets 3, index 1 gets 2 and index 2 gets 1.
            for (int i = 0; i < board.lines; i++) {
                // The first empty Optional leaves the score's own display name unset. The format
                // repeats the blank format for each score when numbers are hidden.
                send(player, scorePacket.newInstance(
                        BoardEntries.at(i), board.name, board.lines - i, Optional.empty(), format));
            }
        } catch (Throwable t) {
            report(t);
        }
    }

    /**
     * Updates the display name on the server-side objective first so the change packet carries the
     * new title. The packet goes only to this player.
     */
    public static void title(Player player, Board board, String jsonTitle) {
        try {
            setDisplayName.invoke(board.objective, component(jsonTitle));
            send(player, objectivePacket.newInstance(board.objective, methodChange));
        } catch (Throwable t) {
            report(t);
        }
    }

    /**
     * Out-of-range indexes are ignored silently and record no error.
     */
    public static void line(Player player, Board board, int index, String jsonText) {
        if (index < 0 || index >= board.teams.length) return;
        try {
            Object team = board.teams[index];
            setPlayerPrefix.invoke(team, component(jsonText));
            // false: a modify packet for an existing team.
            send(player, teamAddOrModify.invoke(null, team, false));
        } catch (Throwable t) {
            report(t);
        }
    }

    /**
     * The player argument is unused; removal goes through the connection stored by show.
     */
    public static void clear(Player player, Board board) {
        clear(board);
    }

    public static void clear(Board board) {
        // A board that was never shown has no stored connection, so clearing it does nothing.
        if (board == null || board.connection == null || board.sender == null) return;
        try {
            board.sender.invoke(board.connection, objectivePacket.newInstance(board.objective, methodRemove));
            // Every line's team is removed as well as the objective.
            for (Object team : board.teams) board.sender.invoke(board.connection, teamRemove.invoke(null, team));
        } catch (ReflectiveOperationException | RuntimeException t) {
            report(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<String> entries(Object team) throws Exception {
        return (Collection<String>) teamPlayers.invoke(team);
    }

    private static Object component(String json) throws Exception {
        return fromJson.invoke(null, json);
    }

    // send(Packet) lookup, memoized per connection class.
    private static final Map<Class<?>, Optional<Method>> SENDERS = new ConcurrentHashMap<>();

    /**
     * Resolves the connection again on each call rather than using the one stored in the Board. A
     * null connection drops the packet without recording an error.
     */
    private static void send(Player player, Object packet) throws Exception {
        Object connection = connectionField.get(getHandle.invoke(player));
        if (connection == null) return;
        // Walks from the connection's class up through its superclasses. An empty result is cached
        // too, so a class without send(Packet) is not searched again, and each later packet only
        // records the error.
        Optional<Method> sender = SENDERS.computeIfAbsent(connection.getClass(), type -> {
            for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
                try {
                    return Optional.of(cursor.getMethod("send", packetType));
                } catch (NoSuchMethodException ignored) {
                    // not found here; try the superclass
                }
            }
            return Optional.empty();
        });
        if (sender.isPresent()) {
            sender.get().invoke(connection, packet);
        } else {
            report(new IllegalStateException("No packet send method on " + connection.getClass().getName()));
        }
    }

    /**
     * Keeps only the most recent failure. It starts as the static initializer's lookup failure, if
     * there was one.
     */
    private static void report(Throwable t) {
        error = t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    public static String error() { return error; }

    private static volatile String error;

    static {
        boolean ok;
        try {
            Class<?> scoreboard = Class.forName("net.minecraft.world.scores.Scoreboard");
            Class<?> objective = Class.forName("net.minecraft.world.scores.Objective");
            Class<?> team = Class.forName("net.minecraft.world.scores.PlayerTeam");
            Class<?> criteria = Class.forName("net.minecraft.world.scores.criteria.ObjectiveCriteria");
            Class<?> render = Class.forName("net.minecraft.world.scores.criteria.ObjectiveCriteria$RenderType");
            Class<?> slot = Class.forName("net.minecraft.world.scores.DisplaySlot");
            Class<?> component = Class.forName("net.minecraft.network.chat.Component");
            Class<?> numberFormat = Class.forName("net.minecraft.network.chat.numbers.NumberFormat");

            newScoreboard = scoreboard.getConstructor();
            addObjective = scoreboard.getMethod("addObjective",
                    String.class, criteria, component, render, boolean.class, numberFormat);
            addPlayerTeam = scoreboard.getMethod("addPlayerTeam", String.class);
            setDisplayName = objective.getMethod("setDisplayName", component);
            setPlayerPrefix = team.getMethod("setPlayerPrefix", component);
            teamPlayers = team.getMethod("getPlayers");

            dummy = criteria.getField("DUMMY").get(null);
            integerRender = render.getField("INTEGER").get(null);
            sidebarSlot = slot.getField("SIDEBAR").get(null);
            // BlankFormat.INSTANCE is what hides numbers, both in addObjective in create and in
            // every score packet in show.
            blankFormat = Class.forName("net.minecraft.network.chat.numbers.BlankFormat")
                    .getField("INSTANCE").get(null);

            String pack = "net.minecraft.network.protocol.game.";
            packetType = Class.forName("net.minecraft.network.protocol.Packet");
            Class<?> objectivePacketClass = Class.forName(pack + "ClientboundSetObjectivePacket");
            objectivePacket = objectivePacketClass.getConstructor(objective, int.class);
            methodAdd = objectivePacketClass.getField("METHOD_ADD").getInt(null);
            methodRemove = objectivePacketClass.getField("METHOD_REMOVE").getInt(null);
            methodChange = objectivePacketClass.getField("METHOD_CHANGE").getInt(null);
            displayPacket = Class.forName(pack + "ClientboundSetDisplayObjectivePacket")
                    .getConstructor(slot, objective);
            scorePacket = Class.forName(pack + "ClientboundSetScorePacket")
                    .getConstructor(String.class, String.class, int.class,
                            Optional.class, Optional.class);
            {
                Class<?> teamPacket = Class.forName(pack + "ClientboundSetPlayerTeamPacket");
                // The boolean selects between an add packet (true, used in show) and a modify
                // packet (false, used in line).
                teamAddOrModify = teamPacket.getMethod("createAddOrModifyPacket", team, boolean.class);
                teamRemove = teamPacket.getMethod("createRemovePacket", team);
            }

            // Reuses CraftChatMessage.fromJSON from the running server's craftbukkit package to
            // turn JSON text into a server Component.
            fromJson = NativeComponents.parser();
            // getHandle turns the Bukkit player into the ServerPlayer, whose connection field
            // holds the packet connection.
            getHandle = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer")
                    .getMethod("getHandle");
            connectionField = Class.forName("net.minecraft.server.level.ServerPlayer")
                    .getField("connection");
            ok = true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException t) {
            // Any lookup failure marks the packet backend unsupported.
            error = t.getClass().getSimpleName() + ": " + t.getMessage();
            ok = false;
        }
        // Assigned once, after the try, so the final field is definitely set on both the success
        // and the failure path.
        SUPPORTED = ok;
    }
}
