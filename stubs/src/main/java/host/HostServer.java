// The in-memory Minecraft server (stands in for Paper's CraftServer) behind the Bukkit/Paper stand-ins: worlds, players, plug-ins, commands, output.
package host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public class HostServer implements Server {
    private static final String MINECRAFT = "1.21.8";
    static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder().character('\u00A7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();
    private static final Pattern CODES = Pattern.compile("(?i)\u00A7(x(\u00A7[0-9a-f]){6}|[0-9a-fk-orx])");

    private final Path pluginsFolder;
    private final Consumer<String> sink;
    private volatile boolean colors;
    private final Thread mainThread = Thread.currentThread();
    private final Map<String, HostWorld> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<HostPlayer> online = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Logger logger;
    private final HostPlugins plugins = new HostPlugins(this);
    private final HostScheduler scheduler = new HostScheduler(this);
    private final HostCommandMap commandMap = new HostCommandMap();
    private final HostScoreboards scoreboards = new HostScoreboards();
    private final HostMessenger messenger = new HostMessenger();
    private final HostServices services = new HostServices();
    private final Papi placeholders = new Papi();
    private final Vault vault = new Vault();
    private final ConsoleCommandSender console = new ConsoleSender();

    /** Plug-in data goes to pluginsFolder/&lt;name&gt;; every printed line goes to sink. */
    public HostServer(Path pluginsFolder, Consumer<String> sink) {
        this.pluginsFolder = pluginsFolder; this.sink = sink;
        this.logger = logger("console", "");
        world("world");
        Bukkit.setServer(this);
    }

    // ---- output: every line names its receiver, e.g. "[Alice] chat: hi" or "[console] ..." ----
    public void colors(boolean keep) { colors = keep; }
    public void print(String receiver, String text) { for (String line : String.valueOf(text).split("\n", -1)) sink.accept("[" + receiver + "] " + (colors ? line : CODES.matcher(line).replaceAll(""))); }

    /** A logger printing INFO and above under receiver ("console", or "proxy" for a proxy's), each message after prefix (a plug-in's "[name] "). */
    Logger logger(String receiver, String prefix) {
        Logger log = Logger.getAnonymousLogger(); log.setUseParentHandlers(false); log.setLevel(Level.INFO);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (record.getLevel().intValue() < Level.INFO.intValue()) return;
                String message = new java.util.logging.SimpleFormatter().formatMessage(record);
                if (record.getLevel().intValue() > Level.INFO.intValue()) message = record.getLevel().getName() + ": " + message;
                if (record.getThrown() != null) { message += " (" + record.getThrown() + ")"; record.getThrown().printStackTrace(); }
                print(receiver, prefix + message);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    // ---- the host's own parts ----
    public Path pluginsFolder() { return pluginsFolder; }
    public HostPlugins plugins() { return plugins; }
    public Papi placeholders() { return placeholders; }
    public Vault vault() { return vault; }
    public boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }
    void setOp(String name, boolean value) { if (value) ops.add(name.toLowerCase(Locale.ROOT)); else ops.remove(name.toLowerCase(Locale.ROOT)); }
    public static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    public HostWorld world(String name) { return worlds.computeIfAbsent(name, n -> new HostWorld(this, n)); }
    public List<HostPlayer> online() { return online; }
    public HostPlayer player(String name) { for (HostPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p; return null; }

    // ---- what the console does to players; events fire as on a server ----
    public void join(String name, String world) {
        HostPlayer player = new HostPlayer(this, name, world(world));
        online.add(player);
        plugins.callEvent(new PlayerJoinEvent(player));
    }
    public void quit(HostPlayer player) {
        plugins.callEvent(new PlayerQuitEvent(player));
        online.remove(player); player.disconnect();
    }
    public void changeWorld(HostPlayer player, String world) {
        player.moveTo(world(world));
        plugins.callEvent(new PlayerChangedWorldEvent(player));
    }
    public void respawn(HostPlayer player) { plugins.callEvent(new PlayerRespawnEvent(player)); }

    // ---- org.bukkit.Server ----
    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "git-Paper-60 (MC: " + MINECRAFT + ")"; }
    @Override public String getBukkitVersion() { return MINECRAFT + "-R0.1-SNAPSHOT"; }
    @Override public UnsafeValues getUnsafe() { return () -> 4440; }
    @Override public Logger getLogger() { return logger; }
    /**
     * This stub always reports offline mode, where a real server reports its configured
     * online-mode setting.
     */
    @Override public boolean getOnlineMode() { return false; }
    /**
     * This stub always gives 20, where a real server gives its configured player limit.
     */
    @Override public int getMaxPlayers() { return 20; }
    /**
     * This returns a snapshot, so later joins and quits do not show in it, unlike CraftServer,
     * which returns a live unmodifiable view of its player list.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public Player getPlayer(UUID id) { for (HostPlayer p : online) if (p.getUniqueId().equals(id)) return p; return null; }
    @Override public Player getPlayerExact(String name) { return player(name); }
    /** Bukkit's lookup: the exact name, else the shortest name starting with it. */
    @Override public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ROOT);
        for (HostPlayer p : online) if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && (found == null || p.getName().length() < found.getName().length())) found = p;
        return found;
    }
    @Override public List<World> getWorlds() { synchronized (worlds) { return new ArrayList<>(worlds.values()); } }
    /**
     * The lookup here matches the name case-sensitively, unlike CraftServer, which lowercases the
     * name before looking it up.
     */
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public HostPlugins getPluginManager() { return plugins; }
    @Override public HostServices getServicesManager() { return services; }
    @Override public HostMessenger getMessenger() { return messenger; }
    @Override public HostScheduler getScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler.global(); }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler.async(); }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public HostScoreboards getScoreboardManager() { return scoreboards; }
    /** Public on the implementation class, where plug-ins find it by reflection. */
    @Override public HostCommandMap getCommandMap() { return commandMap; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @SuppressWarnings("unchecked")
    @Override public <T extends Keyed> Registry<T> getRegistry(Class<T> type) { return type == Sound.class ? (Registry<T>) Registry.SOUNDS : null; }
    /** As CraftBukkit: an unknown command or a failing one is answered to the sender. */
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try { if (commandMap.dispatch(sender, commandLine)) return true; }
        catch (CommandException ex) {
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, ex.getMessage(), ex.getCause() == null ? ex : ex.getCause());
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    private final class ConsoleSender implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { print("console", message); }
        @Override public void sendMessage(Component message) { print("console", LEGACY.serialize(message)); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public boolean hasPermission(String name) { return plugins.permitted(true, Map.of(), name); }
    }
}
