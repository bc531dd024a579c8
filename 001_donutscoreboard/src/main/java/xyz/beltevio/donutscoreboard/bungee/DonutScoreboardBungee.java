/*
 * Keeps the proxy-wide record of which players have switched their scoreboard off and shares it
 * with backend servers over the "donutscoreboard:main" plugin channel. The state is a set of
 * hidden player UUIDs. load() fills it from toggles.dat at enable, and save() writes it back after
 * every change. The /dsb command and incoming STATE messages change the set. Each server connect
 * and each QUERY message sends the player's current visibility to their backend as a SET message.
 * All writes go through one background thread, which is drained briefly in onDisable.
 */
package xyz.beltevio.donutscoreboard.bungee;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
import net.md_5.bungee.event.EventHandler;

import xyz.beltevio.donutscoreboard.common.ProxyProtocol;
import xyz.beltevio.donutscoreboard.common.TextFormat;
import xyz.beltevio.donutscoreboard.storage.AtomicFiles;

public final class DonutScoreboardBungee extends Plugin implements Listener {
    /**
     * A player is in this set only while their scoreboard is off; absence means visible. It is a
     * concurrent set so save() can stream a snapshot while events or the command modify it.
     */
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    /**
     * One worker thread runs queued writes one at a time in submission order, so an older snapshot
     * can never overwrite a newer file.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override public void onEnable() {
        getLogger().info("DonutScoreboard 2.1 enabled");
        // Loading happens before the channel and listeners are registered, so the first SET sent
        // on connect already reflects stored toggles.
        load();
        getProxy().registerChannel("donutscoreboard:main");
        getProxy().getPluginManager().registerCommand(this, new Toggle());
        getProxy().getPluginManager().registerListener(this, this);
    }

    @Override public void onDisable() {
        getLogger().info("DonutScoreboard 2.1 disabled");
        getProxy().getPluginManager().unregisterCommands(this);
        getProxy().getPluginManager().unregisterListeners(this);
        getProxy().getScheduler().cancel(this);
        getProxy().unregisterChannel("donutscoreboard:main");
        // The final save is queued before shutdown(); shutdown() still runs tasks already queued,
        // and the wait gives the last state up to 2 seconds to be written before the proxy exits.
        save();
        io.shutdown();
        try { io.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Every server switch pushes the stored visibility to the new backend unasked. The backend
     * therefore starts with the right state without sending a QUERY.
     */
    @EventHandler public void onConnect(ServerConnectedEvent event) {
        event.getServer().sendData("donutscoreboard:main", ProxyProtocol.encode(new ProxyProtocol.Message("SET", event.getPlayer().getUniqueId(),
                !hidden.contains(event.getPlayer().getUniqueId()), "", 0, 0, 0)));
    }

    @EventHandler public void onMessage(PluginMessageEvent event) {
        if (!event.getTag().equals("donutscoreboard:main")) return;
        // Cancelling stops this channel's traffic from being relayed on to the player or server,
        // even for messages rejected below.
        event.setCancelled(true);
        // Only messages sent by a backend server about the player currently connected to that same
        // server are accepted. Anything arriving from a client connection fails the Server check.
        if (!(event.getSender() instanceof Server source)
                || !(event.getReceiver() instanceof ProxiedPlayer target)
                || target.getServer() != source) return;
        ProxyProtocol.Message msg = ProxyProtocol.decode(event.getData());
        // decode returns null for malformed payloads. A server may only report or ask about the
        // player whose connection carried the message.
        if (msg == null || !target.getUniqueId().equals(msg.player())) return;
        ProxiedPlayer player = getProxy().getPlayer(msg.player());
        if (player == null) return;
        // STATE updates and persists the toggle, QUERY answers with a SET, and any other type is
        // ignored.
        if (msg.type().equals("STATE")) {
            if (msg.visible()) hidden.remove(msg.player());
            else hidden.add(msg.player());
            save();
        } else if (msg.type().equals("QUERY")) {
            send(player, new ProxyProtocol.Message("SET", msg.player(), !hidden.contains(msg.player()), "", 0,0,0));
        }
    }

    private void send(ProxiedPlayer player, ProxyProtocol.Message msg) {
        // Nothing is sent while the player has no backend connection; the next onConnect covers
        // that case.
        if (player.getServer() != null) player.getServer().sendData("donutscoreboard:main", ProxyProtocol.encode(msg));
    }

    private Path folder() { return getDataFolder().toPath(); }

    /**
     * The file holds one UUID per line. Lines that do not parse are skipped one by one, and a read
     * failure leaves the set empty, so every player is visible.
     */
    private void load() {
        Path file = folder().resolve("toggles.dat");
        if (!Files.exists(file)) return;
        try { for (String line : Files.readAllLines(file)) { try { hidden.add(UUID.fromString(line.trim())); } catch (Exception ignored) {} } }
        catch (IOException ignored) {}
    }

    private synchronized void save() {
        // The snapshot is built on the calling thread, so the queued write sees the set as it was
        // when save() was called; the lock keeps snapshots queued in the order they were taken.
        String data = String.join("\n", hidden.stream().map(UUID::toString).toList());
        io.submit(() -> {
            try { Files.createDirectories(folder()); AtomicFiles.write(folder().resolve("toggles.dat"), data.getBytes(StandardCharsets.UTF_8)); }
            catch (IOException e) { getLogger().log(Level.WARNING, "Could not save toggles.dat", e); }
        });
    }

    private final class Toggle extends Command {
        /**
         * Registered as /dsb with the alias /donutscoreboard, and gated by the
         * donutscoreboard.toggle permission.
         */
        Toggle() { super("dsb", "donutscoreboard.toggle", "donutscoreboard"); }
        @Override public void execute(CommandSender sender, String[] args) {
            if (!(sender instanceof ProxiedPlayer player)) { sender.sendMessage(TextFormat.legacy("<red>Only players can toggle their scoreboard.")); return; }
            boolean visible;
            // With no argument the command flips the state: a player currently hidden becomes
            // visible, and a visible player becomes hidden.
            if (args.length == 0) visible = hidden.contains(player.getUniqueId());
            else if (args[0].equalsIgnoreCase("enable") || args[0].equalsIgnoreCase("on")) visible = true;
            else if (args[0].equalsIgnoreCase("disable") || args[0].equalsIgnoreCase("off")) visible = false;
            else { player.sendMessage(TextFormat.legacy("<red>Usage: /dsb [enable|disable]")); return; }
            if (visible) hidden.remove(player.getUniqueId()); else hidden.add(player.getUniqueId());
            save();
            // The set is updated and saved before the SET is sent, so the backend and the file
            // agree on the new state.
            send(player, new ProxyProtocol.Message("SET", player.getUniqueId(), visible, "", 0,0,0));
            player.sendMessage(TextFormat.legacy(visible ? "<green>Scoreboard enabled." : "<red>Scoreboard disabled."));
        }
    }
}
