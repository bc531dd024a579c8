// The Velocity proxy (stands in for com.velocitypowered.proxy.VelocityServer): velocity-plugin.json, the main class built by Guice, @Subscribe methods, commands, channels, one server "lobby" (the in-memory server), players bridged to its players and their permissions (standing in for a permissions plug-in).
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;
import net.kyori.adventure.text.Component;
import org.slf4j.Marker;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;
import org.yaml.snakeyaml.Yaml;

public final class VelocityProxy implements ProxyServer, CommandManager, EventManager, ChannelRegistrar, HostProxy {
    private record Listener(Object plugin, Method method) {}
    private record Meta(Collection<String> getAliases) implements CommandMeta {}
    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {}

    /** A connected player; while connected, server is its connection to "lobby". */
    private final class Session implements Player {
        final String name; final UUID id; volatile Connection server;
        Session(String name, UUID id) { this.name = name; this.id = id; }
        @Override public UUID getUniqueId() { return id; }
        @Override public Optional<ServerConnection> getCurrentServer() { return Optional.ofNullable(server); }
        @Override public long getPing() { HostPlayer p = wire.backend(id); return p == null ? 0 : p.getPing(); }
        @Override public boolean hasPermission(String permission) { HostPlayer p = wire.backend(id); return p != null && p.hasPermission(permission); }
        @Override public void sendMessage(Component message) { wire.print(name, "proxy chat: " + HostServer.LEGACY.serialize(message)); }
        /** As Velocity: to the client, not to the server. */
        @Override public boolean sendPluginMessage(ChannelIdentifier channel, byte[] data) { wire.toClient(name, channel.getId()); return true; }
        @Override public String toString() { return name; }
    }
    /** What goes through the connection reaches the server's player while it is the player's current one. */
    private final class Connection implements ServerConnection {
        final Session player;
        Connection(Session player) { this.player = player; }
        @Override public ServerInfo getServerInfo() { return lobby.getServerInfo(); }
        @Override public Player getPlayer() { return player; }
        @Override public boolean sendPluginMessage(ChannelIdentifier channel, byte[] data) { wire.toServer(player.id, () -> player.server == this, channel.getId(), data); return true; }
        @Override public String toString() { return player.name + " on lobby"; }
    }
    /** The plug-in's slf4j logger, printed through the proxy's log as "[id] message". */
    private static final class PluginLogger extends LegacyAbstractLogger {
        private final transient java.util.logging.Logger log;
        PluginLogger(String name, java.util.logging.Logger log) { this.name = name; this.log = log; }
        @Override protected String getFullyQualifiedCallerName() { return null; }
        @Override protected void handleNormalizedLoggingCall(org.slf4j.event.Level level, Marker marker, String message, Object[] args, Throwable thrown) {
            log.log(switch (level) { case ERROR -> Level.SEVERE; case WARN -> Level.WARNING; default -> Level.INFO; }, "[" + name + "] " + MessageFormatter.basicArrayFormat(message, args), thrown);
        }
        @Override public boolean isTraceEnabled() { return false; }
        @Override public boolean isDebugEnabled() { return false; }
        @Override public boolean isInfoEnabled() { return true; }
        @Override public boolean isWarnEnabled() { return true; }
        @Override public boolean isErrorEnabled() { return true; }
    }

    private final HostServer host;
    private final Wire wire;
    private final java.util.logging.Logger logger;
    private final Path pluginsFolder;
    private final ProxyScheduler scheduler;
    private final RegisteredServer lobby = () -> new ServerInfo("lobby");
    private final List<Object> plugins = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Session> players = new ConcurrentHashMap<>();

    VelocityProxy(HostServer host, Path folder) {
        this.host = host; this.wire = new Wire(host); this.logger = host.logger("proxy", ""); this.scheduler = new ProxyScheduler(logger);
        this.pluginsFolder = folder.resolve("plugins");
        host.getMessenger().setLink(this::fromServer);
    }

    // ---- loading: the description, the main class built by Guice, its @Subscribe methods, then ProxyInitializeEvent ----
    @Override public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, VelocityProxy.class.getClassLoader());
        load(loader, loader.findResource("velocity-plugin.json"));
    }
    @Override public void loadFromClasspath(ClassLoader classpath) throws Exception { load(classpath, classpath.getResource("velocity-plugin.json")); }
    private void load(ClassLoader loader, URL json) throws Exception {
        if (json == null) throw new IOException("no velocity-plugin.json");
        Map<String, Object> description;
        try (InputStream in = json.openStream()) { description = new Yaml().load(in); }
        String id = (String) description.get("id");
        Class<?> main = Class.forName((String) description.get("main"), true, loader);
        PluginLogger log = new PluginLogger(id, logger);
        Path data = pluginsFolder.resolve(id);
        // Guice's generated constructors need sun.misc.Unsafe, which JDK 24+ warns about; reflection does the same here.
        if (System.getProperty("guice_bytecode_gen_option") == null) System.setProperty("guice_bytecode_gen_option", "DISABLED");
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(org.slf4j.Logger.class).toInstance(log);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(data);
        }).getInstance(main);
        for (Method method : main.getMethods()) if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) listeners.add(new Listener(plugin, method));
        plugins.add(plugin);
        logger.info("Loaded plugin " + id + " " + description.get("version") + " by " + description.get("authors"));
        // The event goes out at each load to every listener registered so far, so plug-ins loaded
        // earlier get it again, where Velocity fires it once after all plug-ins are loaded.
        fire(new ProxyInitializeEvent());
    }

    /** Calls the @Subscribe methods taking the event, in the order registered. */
    public void fire(Object event) {
        // Handlers run synchronously on the caller's thread in registration order, and
        // @Subscribe's order is not read. Velocity instead sorts handlers by that order and fires
        // events asynchronously, returning a future.
        for (Listener listener : listeners) {
            if (!listener.method().getParameterTypes()[0].isInstance(event)) continue;
            try { listener.method().invoke(listener.plugin(), event); }
            catch (InvocationTargetException e) { logger.log(Level.SEVERE, "Couldn't pass " + event.getClass().getSimpleName() + " to " + listener.plugin().getClass().getName(), e.getCause()); }
            catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }

    // ---- what the console does ----
    /** As Velocity: the player joins the server, becomes connected to it, then ServerPostConnectEvent. */
    @Override public void join(String name, String world) {
        Session session = new Session(name, HostServer.offlineId(name));
        players.put(session.id, session);
        session.server = new Connection(session);
        fire(new ServerPostConnectEvent(session));
        host.join(name, world);
    }
    @Override public void quit(HostPlayer player) {
        Session session = players.remove(player.getUniqueId());
        if (session != null) session.server = null;
        host.quit(player);
    }
    /** As Velocity: a command the player may not use is left to the server. */
    @Override public void command(HostPlayer player, String commandLine) {
        Session session = players.get(player.getUniqueId());
        String[] words = commandLine.split(" ", 2);
        Invocation invocation = new Invocation(session, words.length < 2 || words[1].isEmpty() ? new String[0] : words[1].split(" ", -1));
        // Only a SimpleCommand runs on the proxy here. A raw or Brigadier command, an unknown one,
        // or any command without a session goes to the server as it is, where Velocity would run
        // those command kinds itself.
        if (session != null && commands.get(words[0].toLowerCase(Locale.ROOT)) instanceof SimpleCommand command && command.hasPermission(invocation)) command.execute(invocation);
        else host.dispatchCommand(player, commandLine);
    }
    /** As Velocity's BackendPlaySessionHandler: a registered channel fires PluginMessageEvent; unless handled, and on other channels, the message goes on to the client. */
    private void fromServer(HostPlayer from, String channel, byte[] data) {
        Session session = players.get(from.getUniqueId());
        Connection server = session == null ? null : session.server;
        if (server == null) return;
        ChannelIdentifier id = channels.stream().filter(c -> c.getId().equals(channel)).findFirst().orElse(null);
        if (id != null) {
            PluginMessageEvent event = new PluginMessageEvent(server, session, id, data);
            fire(event);
            if (!event.getResult().isAllowed()) return;
        }
        wire.toClient(session.name, channel);
    }
    @Override public void tick() { scheduler.tick(); deliver(); }
    @Override public void deliver() { wire.deliver(); }
    @Override public void stop() {
        fire(new ProxyShutdownEvent());
        for (Object plugin : plugins) scheduler.tasksByPlugin(plugin).forEach(com.velocitypowered.api.scheduler.ScheduledTask::cancel);
        plugins.clear(); listeners.clear();
        host.getMessenger().setLink(null);
    }

    // ---- com.velocitypowered.api.proxy.ProxyServer ----
    @Override public ProxyVersion getVersion() { return new ProxyVersion("3.4.0"); }
    @Override public Optional<Player> getPlayer(UUID id) { return Optional.ofNullable(players.get(id)); }
    @Override public Collection<Player> getAllPlayers() { return List.copyOf(players.values()); }
    @Override public int getPlayerCount() { return players.size(); }
    /**
     * There is only the one server "lobby", where Velocity lists every server in its
     * configuration.
     */
    @Override public Collection<RegisteredServer> getAllServers() { return List.of(lobby); }
    @Override public CommandManager getCommandManager() { return this; }
    @Override public EventManager getEventManager() { return this; }
    @Override public ChannelRegistrar getChannelRegistrar() { return this; }
    @Override public Scheduler getScheduler() { return scheduler; }

    // ---- CommandManager, EventManager, ChannelRegistrar ----
    @Override public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder() {
            private final List<String> aliases = new ArrayList<>(List.of(alias));
            @Override public CommandMeta.Builder aliases(String... more) { aliases.addAll(List.of(more)); return this; }
            // The owner is ignored in this stub, where Velocity records it in the command's meta.
            @Override public CommandMeta.Builder plugin(Object owner) { return this; }
            @Override public CommandMeta build() { return new Meta(List.copyOf(aliases)); }
        };
    }
    @Override public void register(CommandMeta meta, Command command) { for (String alias : meta.getAliases()) commands.put(alias.toLowerCase(Locale.ROOT), command); }
    @Override public void unregister(String alias) { commands.remove(alias.toLowerCase(Locale.ROOT)); }
    @Override public void unregisterListeners(Object plugin) { listeners.removeIf(l -> l.plugin() == plugin); }
    @Override public void register(ChannelIdentifier... identifiers) { channels.addAll(List.of(identifiers)); }
    @Override public void unregister(ChannelIdentifier... identifiers) { channels.removeAll(List.of(identifiers)); }
}
