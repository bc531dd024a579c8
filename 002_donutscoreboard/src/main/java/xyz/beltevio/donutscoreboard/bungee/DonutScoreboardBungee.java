package xyz.beltevio.donutscoreboard.bungee;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.event.EventHandler;

import xyz.beltevio.donutscoreboard.common.Banner;
import xyz.beltevio.donutscoreboard.common.ProxyProtocol;
import xyz.beltevio.donutscoreboard.common.TextFormat;

/** Talks to backend bridges, keeps proxy data fresh, and remembers scoreboard toggles. */
public final class DonutScoreboardBungee extends Plugin implements Listener {
    /**
     * This set is read and changed from the scheduler, event and command threads, so it must be
     * concurrent. Membership means hidden, so unknown players count as visible.
     */
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    /**
     * One writer thread keeps file writes from overlapping and keeps them in submit order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ScheduledTask task;

    /** Returns just the build slice from the proxy version string. */
    private String bungeeBuild() {
        // Keeps the text after the last ':', so "a:b:c" gives "c". A version string with no colon
        // is returned whole.
        String[] parts = getProxy().getVersion().split(":");
        return parts.length > 1 ? parts[parts.length - 1] : getProxy().getVersion();
    }

    /** Returns the friendly proxy family string shown in the startup banner. */
    private String proxyFlavour() {
        String version = getProxy().getVersion();
        String family = version.toLowerCase(Locale.ROOT).contains("waterfall") ? "Waterfall" : "BungeeCord";
        return family + " build " + bungeeBuild();
    }

    @Override
    /** Starts the Bungee side sync service and writes the compact startup banner. */
    public void onEnable() {
        Banner.Info info = new Banner.Info(
                "DonutScoreboard",
                getDescription().getVersion(),
                getDescription().getAuthor(),
                proxyFlavour(),
                "proxy toggle bridge",
                getFile().getName(),
                "",
                "backend sync",
                "https://modrinth.com/plugin/donutscoreboard");
        try {
            for (String line : Banner.render(info))
                getProxy().getConsole().sendMessage(line);
        } catch (RuntimeException e) {
            // If banner rendering throws, a single log line still shows that the plugin started.
            getLogger().info("DonutScoreboard 2.0 enabled on BungeeCord");
        }
        load();
        getProxy().registerChannel("donutscoreboard:main");
        getProxy().getPluginManager().registerCommand(this, new Toggle());
        getProxy().getPluginManager().registerListener(this, this);
        // The first push runs after one second, then every second after that.
        task = getProxy().getScheduler().schedule(this, this::broadcast, 1L, 1L, TimeUnit.SECONDS);
    }

    @Override
    /** Cancels the scheduler, saves toggles, and closes the async writer. */
    public void onDisable() {
        getLogger().info("DonutScoreboard 2.0 disabled. Catch you later, fantastic!");
        if (task != null)
            task.cancel();
        getProxy().unregisterChannel("donutscoreboard:main");
        // The final save is queued before shutdown, and shutdown still runs queued tasks. The wait
        // is capped at 2 seconds.
        save();
        io.shutdown();
        try {
            io.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @EventHandler
    /** Sends fresh proxy data when a player lands on a backend. */
    public void onConnect(ServerConnectedEvent event) {
        // The event fires before the switch, so player.getServer() is still the previous server:
        // DATA goes through, and names, the server being connected.
        ProxiedPlayer player = event.getPlayer();
        event.getServer().sendData("donutscoreboard:main", ProxyProtocol.encode(new ProxyProtocol.Message("DATA", player.getUniqueId(), true,
                event.getServer().getInfo().getName(), getProxy().getOnlineCount(), player.getPing(), getProxy().getServers().size())));
    }

    @EventHandler
    /** Processes toggle state changes and requests that arrive from backend servers. */
    public void onMessage(PluginMessageEvent event) {
        if (!event.getTag().equals("donutscoreboard:main"))
            return;
        // Cancelling keeps the plugin-channel packet from being forwarded past the proxy once it
        // has been handled here.
        event.setCancelled(true);
        // Only backend servers may send on this channel; messages from clients stop here.
        if (!(event.getSender() instanceof Server))
            return;
        ProxyProtocol.Message msg = ProxyProtocol.decode(event.getData());
        if (msg == null || msg.player() == null)
            return;
        ProxiedPlayer player = getProxy().getPlayer(msg.player());
        // Messages for players not online on this proxy are dropped, so no reply can be routed.
        if (player == null)
            return;
        if (msg.type().equals("STATE")) {
            if (msg.visible())
                hidden.remove(msg.player());
            else
                hidden.add(msg.player());
            save();
        } else if (msg.type().equals("QUERY")) {
            // Replies with the stored visibility, then current data, so a backend can rebuild its
            // state for this player.
            send(player, new ProxyProtocol.Message("SET", msg.player(), !hidden.contains(msg.player()), "", 0, 0, 0));
            data(player);
        }
    }

    /** Pushes the current proxy data for everyone once per second. */
    private void broadcast() {
        for (ProxiedPlayer player : getProxy().getPlayers())
            data(player);
    }

    /** Packs the current server, ping, and player counts into one proxy data packet. */
    private void data(ProxiedPlayer player) {
        // The player may not be on a backend yet, for example mid-connect, so the server name
        // falls back to empty.
        String server = player.getServer() == null ? "" : player.getServer().getInfo().getName();
        send(player, new ProxyProtocol.Message("DATA", player.getUniqueId(), true, server,
                getProxy().getOnlineCount(), player.getPing(), getProxy().getServers().size()));
    }

    /** Sends a proxy packet only when the player is currently connected to a backend. */
    private void send(ProxiedPlayer player, ProxyProtocol.Message msg) {
        // sendData needs a backend connection. Packets for a player without one are silently
        // dropped.
        if (player.getServer() != null)
            player.getServer().sendData("donutscoreboard:main", ProxyProtocol.encode(msg));
    }

    private Path folder() {
        return getDataFolder().toPath();
    }

    /** Loads the hidden-scoreboard UUIDs saved from earlier proxy sessions. */
    private void load() {
        Path file = folder().resolve("toggles.dat");
        if (Files.exists(file)) {
            try {
                for (String line : Files.readAllLines(file)) {
                    try {
                        // Bad lines are skipped one at a time. A missing or unreadable file leaves
                        // everyone visible.
                        hidden.add(UUID.fromString(line.trim()));
                    } catch (Exception ignored) {
                    }
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** Saves the current hidden-scoreboard set without blocking the caller. */
    private synchronized void save() {
        // The snapshot is taken and submitted under one lock on the calling thread. The single
        // writer thread then writes the snapshots in submit order, so the file ends with the latest
        // state.
        String data = String.join("\n", hidden.stream().map(UUID::toString).toList());
        io.submit(() -> {
            try {
                Files.createDirectories(folder());
                Files.writeString(folder().resolve("toggles.dat"), data);
            } catch (IOException e) {
                getLogger().log(Level.WARNING, "Could not save toggles.dat", e);
            }
        });
    }

    private final class Toggle extends Command {
        /** Registers the Bungee /dsb command so players can switch their scoreboard on or off. */
        Toggle() {
            super("dsb", "donutscoreboard.toggle", "donutscoreboard");
        }

        @Override
        /**
         * Toggles the scoreboard state on the proxy and mirrors it to the backend bridge.
         */
        public void execute(CommandSender sender, String[] args) {
            // Console senders have no UUID or backend to toggle.
            if (!(sender instanceof ProxiedPlayer player)) {
                sender.sendMessage(TextFormat.legacy("<red>Only players can toggle their scoreboard."));
                return;
            }
            boolean visible;
            if (args.length == 0)
                visible = hidden.contains(player.getUniqueId());
            else if (args[0].equalsIgnoreCase("enable") || args[0].equalsIgnoreCase("on"))
                visible = true;
            else if (args[0].equalsIgnoreCase("disable") || args[0].equalsIgnoreCase("off"))
                visible = false;
            else {
                player.sendMessage(TextFormat.legacy("<red>Usage: /dsb [enable|disable]"));
                return;
            }
            if (visible)
                hidden.remove(player.getUniqueId());
            else
                hidden.add(player.getUniqueId());
            save();
            send(player, new ProxyProtocol.Message("SET", player.getUniqueId(), visible, "", 0, 0, 0));
            player.sendMessage(TextFormat.legacy(visible ? "<green>Scoreboard enabled." : "<red>Scoreboard disabled."));
        }
    }
}
