// A proxy in front of the in-memory server (stands in for a BungeeCord or Velocity proxy: BungeeProxy, VelocityProxy): players join and quit through it, it runs their proxy commands, plugin messages pass through it.
package host;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public interface HostProxy {
    /** "bungee" or "velocity", its plug-in data under folder/plugins. */
    static HostProxy create(String kind, HostServer server, Path folder) {
        return switch (kind) {
            case "bungee" -> new BungeeProxy(server, folder);
            case "velocity" -> new VelocityProxy(server, folder);
            default -> throw new IllegalArgumentException("unknown proxy " + kind + " (bungee or velocity)");
        };
    }

    /** Loads and enables the plug-in of the jar (by bungee.yml or velocity-plugin.json). */
    void load(File jar) throws Exception;
    /** The same, for tests: the plug-in whose bungee.yml or velocity-plugin.json is on the class path. */
    void loadFromClasspath(ClassLoader classpath) throws Exception;
    /** The proxy's login and connection to its one server ("lobby") as the proxy orders them, with the join on the server in between. */
    void join(String name, String world);
    /** The player leaves the proxy, and so the server. */
    void quit(HostPlayer player);
    /** A command the player typed: the proxy's own when it has one the player may use, else passed on to the server, as proxies do. */
    void command(HostPlayer player, String commandLine);
    /** One tick (50 ms) of the proxy's scheduler, then deliver(). */
    void tick();
    /** Hands the messages on their way to the server to its players; call on the main thread. */
    void deliver();
    /** Disables the proxy's plug-ins. */
    void stop();

    /**
     * The proxy's side of the connections: messages to the server wait until deliver() runs on the main thread
     * (the server reads its connections in its tick) and are dropped once that connection closed.
     */
    final class Wire {
        private final HostServer server;
        private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
        Wire(HostServer server) { this.server = server; }
        void toServer(UUID player, BooleanSupplier open, String channel, byte[] data) {
            byte[] copy = data.clone();
            pending.add(() -> { if (open.getAsBoolean() && server.getPlayer(player) instanceof HostPlayer p) p.receivePluginMessage(channel, copy); });
        }
        void deliver() { for (Runnable next; (next = pending.poll()) != null; ) next.run(); }
        /** A message the proxy passed on to the player's client. */
        void toClient(String player, String channel) { server.print(player, "plugin message: " + channel); }
        void print(String player, String text) { server.print(player, text); }
        HostPlayer backend(UUID player) { return server.getPlayer(player) instanceof HostPlayer p ? p : null; }
    }

    /** The interface with only the named members working (by name, any overload); the others throw UnsupportedOperationException. */
    static <T> T partial(Class<T> type, String label, Map<String, Function<Object[], Object>> members) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> switch (method.getName()) {
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            case "toString" -> label;
            default -> {
                Function<Object[], Object> member = members.get(method.getName());
                if (member == null) throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not part of the stand-in");
                yield member.apply(args == null ? new Object[0] : args);
            }
        }));
    }
}
