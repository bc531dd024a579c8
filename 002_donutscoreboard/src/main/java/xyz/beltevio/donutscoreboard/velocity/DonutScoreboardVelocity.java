/*
 * Runs on the Velocity proxy as the holder of each player's scoreboard visibility, keeping hidden
 * UUIDs in memory and in toggles.dat. Backends use the donutscoreboard:main plugin channel to
 * report STATE changes or send QUERY, and the proxy answers with SET for visibility and DATA
 * carrying server name, player count, ping and server count. A SET plus DATA goes out whenever a
 * player lands on a backend, DATA is rebroadcast every second, and /dsb changes visibility on the
 * proxy and pushes SET. onInit loads the file and registers everything; onShutdown undoes that and
 * queues a final save.
 */
package xyz.beltevio.donutscoreboard.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import xyz.beltevio.donutscoreboard.common.Banner;
import xyz.beltevio.donutscoreboard.common.ProxyProtocol;
import xyz.beltevio.donutscoreboard.common.TextFormat;

/** Velocity proxy component. */
@Plugin(id = "donutscoreboard", name = "DonutScoreboard", version = "2.0", authors = "PluginAuthor")
public final class DonutScoreboardVelocity {
    private static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from("donutscoreboard:main");
    /**
     * hidden is shared by the event handlers, the repeating broadcast and the command, hence a
     * concurrent set; the single io thread keeps save writes in order, and task is kept only so
     * shutdown can cancel it.
     */
    private final ProxyServer proxy; private final Logger logger; private final Path folder; private final Set<UUID> hidden = ConcurrentHashMap.newKeySet(); private final ExecutorService io = Executors.newSingleThreadExecutor(); private ScheduledTask task;
    @Inject public DonutScoreboardVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path folder) { this.proxy = proxy; this.logger = logger; this.folder = folder; }
    @Subscribe public void onInit(ProxyInitializeEvent event) {
        Banner.Info info = new Banner.Info("DonutScoreboard", "2.0", "PluginAuthor",
                "Velocity " + proxy.getVersion().getVersion(),
                "proxy toggle bridge", "", "",
                "backend sync", "https://modrinth.com/plugin/donutscoreboard");
        try {
            // If building or logging the banner throws, a one-line enable message is logged
            // instead and startup continues.
            for (String line : Banner.render(info)) logger.info(Banner.strip(line));
        } catch (RuntimeException ex) {
            logger.info("DonutScoreboard 2.0 enabled on Velocity");
        }
        // Toggles are loaded before the channel and command are registered, so the first messages
        // and commands see stored state.
        load(); proxy.getChannelRegistrar().register(CHANNEL);
        CommandMeta meta = proxy.getCommandManager().metaBuilder("dsb").aliases("donutscoreboard").plugin(this).build();
        proxy.getCommandManager().register(meta, new Toggle());
        // Every second, each online player's current backend gets a fresh DATA message.
        task = proxy.getScheduler().buildTask(this, this::broadcast).repeat(1, TimeUnit.SECONDS).schedule();
    }
    @Subscribe public void onShutdown(ProxyShutdownEvent event) {
        logger.info("DonutScoreboard 2.0 disabled. Catch you later, fantastic!");
        // The broadcast is cancelled and the channel unregistered before the final save is queued;
        // shutdown() still runs queued tasks, and the wait of up to two seconds gives that last
        // write time to finish.
        if (task != null) task.cancel(); proxy.getChannelRegistrar().unregister(CHANNEL); save(); io.shutdown(); try { io.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
    }
    /**
     * After each backend switch, the backend gets a SET with the stored visibility, then fresh
     * DATA.
     */
    @Subscribe public void onConnect(ServerPostConnectEvent event) { send(event.getPlayer(), new ProxyProtocol.Message("SET", event.getPlayer().getUniqueId(), !hidden.contains(event.getPlayer().getUniqueId()), "", 0, 0, 0)); data(event.getPlayer()); }

    @Subscribe public void onMessage(PluginMessageEvent event) {
        if (!event.getIdentifier().equals(CHANNEL)) return;
        // Marking the message handled stops it from being passed on, even when it is then ignored
        // below.
        event.setResult(PluginMessageEvent.ForwardResult.handled());
        // Only backend servers may send on this channel; messages from clients stop here.
        if (!(event.getSource() instanceof ServerConnection)) return;
        // Messages that decode to null, name no player, or name a player no longer online are
        // ignored.
        ProxyProtocol.Message msg = ProxyProtocol.decode(event.getData()); if (msg == null || msg.player() == null) return;
        Player player = proxy.getPlayer(msg.player()).orElse(null); if (player == null) return;
        // STATE updates and persists the stored flag without sending a SET back; QUERY answers
        // with SET from the stored flag, then DATA.
        if (msg.type().equals("STATE")) { if (msg.visible()) hidden.remove(msg.player()); else hidden.add(msg.player()); save(); }
        else if (msg.type().equals("QUERY")) { send(player, new ProxyProtocol.Message("SET", msg.player(), !hidden.contains(msg.player()), "", 0, 0, 0)); data(player); }
    }

    private void broadcast() { for (Player player : proxy.getAllPlayers()) data(player); }
    /**
     * DATA always carries visible=true; the server name falls back to empty without a current
     * server, and ping is narrowed from long to int.
     */
    private void data(Player player) { String server = player.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(""); send(player, new ProxyProtocol.Message("DATA", player.getUniqueId(), true, server, proxy.getPlayerCount(), (int) player.getPing(), proxy.getAllServers().size())); }
    /** Goes through the player's current server connection, so the backend receives it; without one it is dropped. */
    private void send(Player player, ProxyProtocol.Message msg) { player.getCurrentServer().ifPresent(server -> server.sendPluginMessage(CHANNEL, ProxyProtocol.encode(msg))); }
    /**
     * Uses the same one-UUID-per-line format that save writes; bad lines are skipped and a failed
     * read leaves the set empty.
     */
    private void load() { Path file = folder.resolve("toggles.dat"); if (Files.exists(file)) try { for (String line : Files.readAllLines(file)) try { hidden.add(UUID.fromString(line.trim())); } catch (Exception ignored) { } } catch (IOException ignored) { } }
    /**
     * This writes toggles.dat directly, with no temp file. IO errors are logged. The lock keeps
     * snapshots queued in the order they were taken.
     */
    private synchronized void save() { String data = String.join("\n", hidden.stream().map(UUID::toString).toList()); io.submit(() -> { try { Files.createDirectories(folder); Files.writeString(folder.resolve("toggles.dat"), data); } catch (IOException ex) { logger.warn("Could not save toggles.dat", ex); } }); }
    private final class Toggle implements SimpleCommand {
        @Override public void execute(Invocation inv) {
            if (!(inv.source() instanceof Player player)) { message(inv.source(), "<red>Only players can toggle their scoreboard."); return; }
            if (!player.hasPermission("donutscoreboard.toggle")) { message(inv.source(), "<red>No permission."); return; }
            String[] args = inv.arguments(); boolean visible;
            // With no argument the state flips: a player whose UUID is in hidden gets visible =
            // true and is removed below, and a player not in hidden gets visible = false and is
            // added.
            if (args.length == 0) { visible = hidden.contains(player.getUniqueId()); }
            else if (args[0].equalsIgnoreCase("enable") || args[0].equalsIgnoreCase("on")) visible = true;
            else if (args[0].equalsIgnoreCase("disable") || args[0].equalsIgnoreCase("off")) visible = false;
            else { message(inv.source(), "<red>Usage: /dsb [enable|disable]"); return; }
            // The change is saved and sent as SET to the current backend; with no backend
            // connection that SET is dropped, and the stored state reaches a backend through
            // onConnect.
            if (visible) hidden.remove(player.getUniqueId()); else hidden.add(player.getUniqueId()); save();
            send(player, new ProxyProtocol.Message("SET", player.getUniqueId(), visible, "", 0, 0, 0));
            message(player, visible ? "<green>Scoreboard enabled." : "<red>Scoreboard disabled.");
        }
        /**
         * Lets Velocity filter the command by the same permission that execute checks.
         */
        @Override public boolean hasPermission(Invocation inv) { return inv.source().hasPermission("donutscoreboard.toggle"); }
    }
    /**
     * Converts the MiniMessage-style text to legacy section codes, then builds and sends an
     * Adventure component through reflection; if a class or method is missing or a call fails,
     * nothing is sent and no error is logged.
     */
    private static void message(CommandSource source, String miniMessage) {
        String legacy = TextFormat.legacy(miniMessage);
        try {
            Class<?> serializer = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
            Object instance = serializer.getMethod("legacySection").invoke(null);
            Object component = serializer.getMethod("deserialize", String.class).invoke(instance, legacy);
            Class<?> componentType = Class.forName("net.kyori.adventure.text.Component");
            CommandSource.class.getMethod("sendMessage", componentType).invoke(source, component);
        } catch (Exception ignored) { }
    }
}
