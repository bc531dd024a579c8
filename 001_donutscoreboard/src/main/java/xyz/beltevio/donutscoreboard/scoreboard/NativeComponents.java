package xyz.beltevio.donutscoreboard.scoreboard;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Team;

import xyz.beltevio.donutscoreboard.common.TextFormat;

/**
 * Reflection helpers that build native components from JSON text and write
 * them into scoreboard objectives and teams, or send them through the host's
 * Adventure API. Mojang-mapped names are tried first, Spigot-mapped names
 * second. The last failure is kept in {@link #error()}.
 */
public final class NativeComponents {

    private record Access(Field field, Method setter, Method parser) {}

    // Resolved once per wrapper class; an empty result means the native path
    // is unavailable for that class.
    private static final ClassValue<Optional<Access>> ACCESS = new ClassValue<>() {
        @Override
        protected Optional<Access> computeValue(Class<?> type) {
            try {
                boolean objective = Objective.class.isAssignableFrom(type);
                // Objective wrappers are read through a field named "objective" and every other
                // wrapper through "team", so an unexpected wrapper type fails here and is cached
                // as empty.
                Field field = type.getDeclaredField(objective ? "objective" : "team");
                field.setAccessible(true);
                Method parser = parser();
                // The setter's parameter type is the parser's return type, so the parsed component
                // is always accepted by the setter. Objectives use setDisplayName or "a", and
                // teams use setPlayerPrefix or "b".
                Method setter = mappedMethod(
                        field.getType(),
                        objective ? "setDisplayName" : "setPlayerPrefix",
                        objective ? "a" : "b",
                        parser.getReturnType());
                return Optional.of(new Access(field, setter, parser));
            } catch (ReflectiveOperationException | RuntimeException t) {
                // ClassValue caches the empty result, so this error is recorded once per class.
                // Later writes for that class return false and leave error unchanged.
                error = t.getClass().getSimpleName() + ": " + t.getMessage();
                return Optional.empty();
            }
        }
    };

    private static volatile String error;

    private NativeComponents() {}

    // Looks up a public single-parameter method by its Mojang name, then by its
    // mapped name, and rejects it unless it returns void.
    static Method mappedMethod(Class<?> type, String named, String mapped, Class<?> argument)
            throws NoSuchMethodException {
        Method method;
        try {
            method = type.getMethod(named, argument);
        } catch (NoSuchMethodException spigotMapped) {
            method = type.getMethod(mapped, argument);
        }
        // Short mapped names can match an unrelated method with the same parameter type. Requiring
        // void keeps a value-returning method from being taken for the setter.
        if (method.getReturnType() != void.class) {
            throw new NoSuchMethodException(type.getName() + "." + method.getName() + " must return void");
        }
        return method;
    }

    static Field mappedField(Class<?> type, String named, String mapped) throws NoSuchFieldException {
        try {
            return type.getField(named);
        } catch (NoSuchFieldException spigotMapped) {
            return type.getField(mapped);
        }
    }

    // CraftChatMessage lives in the running server's craftbukkit package.
    public static Method parser() throws ReflectiveOperationException {
        // The package comes from the running server class, so the lookup follows whatever
        // craftbukkit package that server uses.
        String craft = org.bukkit.Bukkit.getServer().getClass().getPackageName();
        return Class.forName(craft + ".util.CraftChatMessage").getMethod("fromJSON", String.class);
    }

    public static boolean title(Objective objective, TextFormat.Rendered text) {
        return write(objective, text);
    }

    public static boolean prefix(Team team, TextFormat.Rendered text) {
        return write(team, text);
    }

    private static boolean write(Object wrapper, TextFormat.Rendered text) {
        // The cache is keyed by the wrapper's runtime class, not by the Objective or Team
        // interface.
        Optional<Access> access = ACCESS.get(wrapper.getClass());
        if (access.isEmpty()) return false;
        try {
            Access a = access.get();
            Object component = a.parser().invoke(null, text.json());
            // The native object is read from the wrapper on every call, so each write goes to the
            // object the wrapper currently holds.
            a.setter().invoke(a.field().get(wrapper), component);
            return true;
        } catch (ReflectiveOperationException | RuntimeException t) {
            error = t.getClass().getSimpleName() + ": " + t.getMessage();
            return false;
        }
    }

    /**
     * Sets the native objective's number format: the default when
     * {@code visible}, otherwise the blank format that hides score numbers.
     */
    public static boolean numbers(Objective objective, boolean visible) {
        Optional<Access> access = ACCESS.get(objective.getClass());
        if (access.isEmpty()) return false;
        try {
            Object nmsObjective = access.get().field().get(objective);
            Class<?> formatType = Class.forName("net.minecraft.network.chat.numbers.NumberFormat");
            // A null format passed to setNumberFormat selects the default format, so numbers show
            // again.
            Object format = visible ? null
                    : mappedField(Class.forName("net.minecraft.network.chat.numbers.BlankFormat"), "INSTANCE", "a").get(null);
            mappedMethod(nmsObjective.getClass(), "setNumberFormat", "b", formatType).invoke(nmsObjective, format);
            return true;
        } catch (ReflectiveOperationException | RuntimeException t) {
            error = t.getClass().getSimpleName() + ": " + t.getMessage();
            return false;
        }
    }

    /**
     * Sends {@code text} to {@code sender} as an Adventure Component built by
     * the host's own GsonComponentSerializer. Returns {@code false} on any
     * failure.
     */
    public static boolean message(CommandSender sender, TextFormat.Rendered text) {
        return hostSend(sender, "sendMessage", text);
    }

    public static boolean actionbar(Player player, TextFormat.Rendered text) {
        return hostSend(player, "sendActionBar", text);
    }

    private static boolean hostSend(Object receiver, String method, TextFormat.Rendered text) {
        try {
            Class<?> component = hostClass("text.Component");
            java.lang.reflect.Method send = receiver.getClass().getMethod(method, component);
            send.invoke(receiver, hostComponent(text));
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unsupported) {
            return false;
        }
    }

    /**
     * Shows {@code title}/{@code subtitle} to {@code player} as one Adventure
     * Title with the given times in ticks (50 ms each). Returns {@code false}
     * on any failure.
     */
    public static boolean title(Player player, TextFormat.Rendered title, TextFormat.Rendered subtitle,
            int fadeInTicks, int stayTicks, int fadeOutTicks) {
        try {
            Class<?> component = hostClass("text.Component");
            Class<?> titleClass = hostClass("title.Title");
            Class<?> times = hostClass("title.Title$Times");
            // Ticks are widened to long before multiplying, e.g. 20 ticks become 20 * 50 = 1000
            // ms, and a large int cannot overflow.
            Object titleTimes = times.getMethod("times", java.time.Duration.class, java.time.Duration.class, java.time.Duration.class)
                    .invoke(null, java.time.Duration.ofMillis(fadeInTicks * 50L),
                            java.time.Duration.ofMillis(stayTicks * 50L),
                            java.time.Duration.ofMillis(fadeOutTicks * 50L));
            Object adventureTitle = titleClass.getMethod("title", component, component, times)
                    .invoke(null, hostComponent(title), hostComponent(subtitle), titleTimes);
            player.getClass().getMethod("showTitle", titleClass).invoke(player, adventureTitle);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unsupported) {
            return false;
        }
    }

    private static Class<?> hostClass(String suffix) throws ClassNotFoundException {
        // Loading through the server API's class loader means these classes match the parameter
        // types of the host's methods.
        return Class.forName(String.join(".", "net", "kyori", "adventure", suffix),
                true, org.bukkit.Bukkit.class.getClassLoader());
    }

    private static Object hostComponent(TextFormat.Rendered text) throws ReflectiveOperationException {
        Class<?> serializer = hostClass("text.serializer.gson.GsonComponentSerializer");
        Object gson = serializer.getMethod("gson").invoke(null);
        return serializer.getMethod("deserialize", Object.class).invoke(gson, text.json());
    }

    public static String error() {
        return error;
    }
}
