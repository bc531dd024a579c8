// The BungeeCord proxy (stands in for net.md_5.bungee.BungeeCord) over the served API and its PluginManager: one server "lobby" (the in-memory server), proxied players bridged to its players and their permissions (standing in for a permissions plug-in); members no plug-in calls throw UnsupportedOperationException.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.event.EventBus;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public final class BungeeProxy extends ProxyServer implements HostProxy {
    /** A proxied player: the ProxiedPlayer is a partial implementation over this. */
    private final class Session {
        final String name; final UUID id; final ProxiedPlayer player; volatile Server server; volatile boolean online = true;
        Session(String name, UUID id) {
            this.name = name; this.id = id;
            player = HostProxy.partial(ProxiedPlayer.class, name, Map.of(
                "getName", a -> name, "getUniqueId", a -> id, "getServer", a -> server,
                "getPing", a -> wire.backend(id) == null ? 0 : wire.backend(id).getPing(),
                "hasPermission", a -> wire.backend(id) != null && wire.backend(id).hasPermission((String) a[0]),
                "sendMessage", a -> { wire.print(name, "proxy chat: " + text(a)); return null; }));
        }
        /** The connection to "lobby"; what goes through it reaches the server's player while it is open. */
        Server connect() {
            return HostProxy.partial(Server.class, name + " on lobby", Map.of(
                "getInfo", a -> lobby, "isConnected", a -> online,
                "sendData", a -> { wire.toServer(id, () -> online, (String) a[0], (byte[]) a[1]); return null; }));
        }
    }

    private final HostServer host;
    private final Wire wire;
    private final Logger logger;
    private final File pluginsFolder;
    private final Path jars;
    private final Yaml yaml;
    private final PluginManager manager;
    private final ProxyScheduler scheduler;
    private final ServerInfo lobby = HostProxy.partial(ServerInfo.class, "lobby", Map.of("getName", a -> "lobby"));
    private final CommandSender console;
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Session> players = new ConcurrentHashMap<>();
    private final List<Plugin> plugins = new ArrayList<>();

    BungeeProxy(HostServer host, Path folder) {
        this.host = host; this.wire = new Wire(host); this.logger = host.logger("proxy", ""); this.scheduler = new ProxyScheduler(logger);
        this.pluginsFolder = folder.resolve("plugins").toFile(); this.jars = folder.resolve("jars");
        // The event timings BungeeCord warns about measure this JVM's cold start here, not the plug-in.
        logger.setFilter(r -> r.getMessage() == null || !r.getMessage().contains(" took {1}"));
        console = HostProxy.partial(CommandSender.class, "CONSOLE", Map.of("getName", a -> "CONSOLE", "hasPermission", a -> true, "sendMessage", a -> { wire.print("proxy", text(a)); return null; }));
        // BungeeCord sets the instance once; the console and tests may start a proxy more than once in one JVM.
        try { Field instance = ProxyServer.class.getDeclaredField("instance"); instance.setAccessible(true); instance.set(null, this); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        // As new PluginManager(this), without the library loader (Maven resolver), which the plug-ins here do not use.
        Constructor constructor = new Constructor(new LoaderOptions());
        constructor.getPropertyUtils().setSkipMissingProperties(true);
        yaml = new Yaml(constructor);
        manager = new PluginManager(this, yaml, new EventBus(logger), null);
        host.getMessenger().setLink(this::fromServer);
    }
    /**
     * Only a String argument is handled; a BaseComponent message, which BungeeCord senders accept,
     * throws here.
     */
    private static String text(Object[] args) {
        if (!(args[0] instanceof String text)) throw new UnsupportedOperationException("sendMessage(BaseComponent) is not part of the stand-in");
        return text;
    }

    // ---- loading ----
    /** As BungeeCord: the jar in a plug-ins folder, detected by bungee.yml (or plugin.yml), loaded, enabled. */
    @Override public void load(File jar) throws IOException {
        Files.createDirectories(jars);
        try (Stream<Path> old = Files.list(jars)) { for (Path p : old.toList()) Files.delete(p); }
        Files.copy(jar.toPath(), jars.resolve(jar.getName()));
        manager.detectPlugins(jars.toFile());
        manager.loadPlugins();
        plugins.addAll(manager.getPlugins());
        manager.enablePlugins();
    }
    /**
     * BungeeCord's PluginClassloader asks the system class loader first, which in tests holds the plug-in's classes:
     * so the class path is packed into a jar, and the main class's package is defined in a PluginClassloader over it first.
     */
    @Override public void loadFromClasspath(ClassLoader classpath) throws Exception {
        URL yml = classpath.getResource("bungee.yml");
        if (yml == null) throw new IOException("no bungee.yml on the class path");
        PluginDescription description;
        try (InputStream in = yml.openStream()) { description = yaml.loadAs(in, PluginDescription.class); }
        File jar = pack(Path.of(yml.toURI()).getParent(), jars.resolve(description.getName() + ".jar"));
        description.setFile(jar);
        Class<?> type = Class.forName("net.md_5.bungee.api.plugin.PluginClassloader");
        java.lang.reflect.Constructor<?> create = type.getDeclaredConstructor(ProxyServer.class, PluginDescription.class, File.class, ClassLoader.class);
        Method define = type.getDeclaredMethod("findClass", String.class);
        create.setAccessible(true); define.setAccessible(true);
        ClassLoader loader = (ClassLoader) create.newInstance(this, description, jar, null);
        String main = description.getMain(), folder = main.substring(0, main.lastIndexOf('.') + 1).replace('.', '/');
        try (JarFile file = new JarFile(jar)) {
            for (String name : file.stream().map(JarEntry::getName).filter(n -> n.startsWith(folder) && n.endsWith(".class") && n.indexOf('/', folder.length()) < 0).sorted(Comparator.comparingInt(String::length)).toList())
                define.invoke(loader, name.substring(0, name.length() - 6).replace('/', '.'));
        }
        Plugin plugin = (Plugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
        plugins.add(plugin);
        plugin.onLoad();
        plugin.onEnable();
    }
    private static File pack(Path root, Path jar) throws IOException {
        Files.createDirectories(jar.getParent());
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream zip = new JarOutputStream(out); Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                zip.putNextEntry(new JarEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
            }
        }
        return jar.toFile();
    }

    // ---- what the console does ----
    /** As BungeeCord's ServerConnector: ServerConnectedEvent, then the switch to the new server. */
    @Override public void join(String name, String world) {
        Session session = new Session(name, HostServer.offlineId(name));
        players.put(session.id, session);
        Server server = session.connect();
        // Only ServerConnectedEvent fires here; BungeeCord also fires PostLoginEvent,
        // ServerConnectEvent and ServerSwitchEvent for a joining player.
        manager.callEvent(new ServerConnectedEvent(session.player, server));
        session.server = server;
        host.join(name, world);
    }
    @Override public void quit(HostPlayer player) {
        // No PlayerDisconnectEvent or ServerDisconnectEvent fires, though BungeeCord fires both
        // when a player leaves.
        Session session = players.remove(player.getUniqueId());
        if (session != null) { session.online = false; session.server = null; }
        host.quit(player);
    }
    @Override public void command(HostPlayer player, String commandLine) {
        Session session = players.get(player.getUniqueId());
        // Unlike BungeeCord, no ChatEvent fires before the line is offered to the plug-in
        // commands.
        if (session == null || !manager.dispatchCommand(session.player, commandLine)) host.dispatchCommand(player, commandLine);
    }
    /** As DownstreamBridge: a message from the server fires PluginMessageEvent and, unless cancelled, goes on to the client. */
    private void fromServer(HostPlayer from, String channel, byte[] data) {
        Session session = players.get(from.getUniqueId());
        Server server = session == null ? null : session.server;
        if (server == null) return;
        // Only the player's name and the channel are passed on, not the bytes, where BungeeCord
        // forwards the whole message to the client.
        if (!manager.callEvent(new PluginMessageEvent(server, session.player, channel, data)).isCancelled()) wire.toClient(session.name, channel);
    }
    @Override public void tick() { scheduler.tick(); deliver(); }
    @Override public void deliver() { wire.deliver(); }
    /** As BungeeCord's stop: each plug-in disabled, last loaded first, and its tasks cancelled. */
    @Override public void stop() {
        // Players are not disconnected and the JVM keeps running, while BungeeCord's stop kicks
        // every player and then exits.
        for (Plugin plugin : plugins.reversed()) {
            try { plugin.onDisable(); } catch (RuntimeException e) { logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), e); }
            scheduler.cancel(plugin);
        }
        plugins.clear();
        host.getMessenger().setLink(null);
    }

    // ---- net.md_5.bungee.api.ProxyServer ----
    @Override public String getName() { return "BungeeCord"; }
    /**
     * A fixed string, where BungeeCord reads its version from the jar's manifest.
     */
    @Override public String getVersion() { return "git:BungeeCord-Bootstrap:1.21-R0.4:host:1"; }
    @Override public String getTranslation(String name, Object... args) {
        // Only no_permission is known, its arguments are ignored and any other key throws;
        // BungeeCord formats any key from its message bundle and gives a placeholder for a missing
        // one.
        if (!name.equals("no_permission")) throw new UnsupportedOperationException("translation " + name + " is not part of the stand-in");
        return "\u00A7cYou do not have permission to execute this command!";
    }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return players.values().stream().map(s -> s.player).toList(); }
    @Override public ProxiedPlayer getPlayer(String name) { for (Session s : players.values()) if (s.name.equalsIgnoreCase(name)) return s.player; return null; }
    @Override public ProxiedPlayer getPlayer(UUID id) { Session s = players.get(id); return s == null ? null : s.player; }
    /**
     * Always the one lobby server; BungeeCord gives the servers from its configuration.
     */
    @Override public Map<String, ServerInfo> getServers() { return Map.of("lobby", lobby); }
    /**
     * Matches in any letter case, so "Lobby" finds it here, while BungeeCord's lookup is an exact
     * map get.
     */
    @Override public ServerInfo getServerInfo(String name) { return name.toLowerCase(Locale.ROOT).equals("lobby") ? lobby : null; }
    @Override public PluginManager getPluginManager() { return manager; }
    @Override public void registerChannel(String channel) { channels.add(channel); }
    @Override public void unregisterChannel(String channel) { channels.remove(channel); }
    /**
     * A snapshot copy, while BungeeCord returns an unmodifiable view that also shows later
     * registrations.
     */
    @Override public Collection<String> getChannels() { return Set.copyOf(channels); }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    /**
     * Always empty, where BungeeCord gives the disabled commands from its configuration.
     */
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    /**
     * A new partial config on each call, answering only isLogCommands, always false, where
     * BungeeCord returns its loaded configuration.
     */
    @Override public ProxyConfig getConfig() { return HostProxy.partial(ProxyConfig.class, "config", Map.of("isLogCommands", a -> false)); }
    /**
     * The reason is ignored, since stop() kicks nobody.
     */
    @Override public void stop(String reason) { stop(); }
    private static UnsupportedOperationException unsupported() { return new UnsupportedOperationException("not part of the proxy stand-in"); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
    @Override public ReconnectHandler getReconnectHandler() { throw unsupported(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
    @Override public String getGameVersion() { throw unsupported(); }
    @Override public int getProtocolVersion() { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public void broadcast(String message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent... message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent message) { throw unsupported(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw unsupported(); }
    @Override public Title createTitle() { throw unsupported(); }
    @Override public Unsafe unsafe() { throw unsupported(); }
}
