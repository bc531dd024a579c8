/*
 * Keeps a proxy-wide set of players whose scoreboard is hidden, saves it to toggles.dat in the
 * plugin data folder, and keeps backend servers in step over the donutscoreboard:main plugin
 * channel. Startup loads the file, registers the channel and registers the /dsb command with its
 * donutscoreboard alias. Backends send STATE to change a player's visibility and QUERY to ask for
 * it, and the proxy answers a QUERY with SET. The proxy also pushes SET on each server connect and
 * after each command toggle. Every change calls save, which queues the write on one background
 * thread, and shutdown queues a last save and waits briefly.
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
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.scheduler.ScheduledTask;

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

import org.slf4j.Logger;

import xyz.beltevio.donutscoreboard.common.ProxyProtocol;
import xyz.beltevio.donutscoreboard.common.TextFormat;
import xyz.beltevio.donutscoreboard.storage.AtomicFiles;

@Plugin(id = "donutscoreboard", name = "DonutScoreboard", version = "2.1", authors = "ExampleAuthor")
public final class DonutScoreboardVelocity {
  /**
   * Backends must use this same identifier, because onMessage ignores every other channel.
   */
  private static final MinecraftChannelIdentifier CHANNEL =
      MinecraftChannelIdentifier.from("donutscoreboard:main");
  private final ProxyServer proxy;
  private final Logger logger;
  private final Path folder;
  /**
   * Holds the UUIDs of players whose scoreboard is hidden, so a UUID that is absent means shown.
   * It is a concurrent set because event handlers, the command and save's snapshot can touch it
   * from different threads.
   */
  private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
  /**
   * A single writer thread means two file writes never overlap.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  @Inject
  public DonutScoreboardVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path folder) {
    this.proxy = proxy;
    this.logger = logger;
    this.folder = folder;
  }

  @Subscribe
  public void onInit(ProxyInitializeEvent event) {
    logger.info("DonutScoreboard 2.1 enabled");
    load();
    proxy.getChannelRegistrar().register(CHANNEL);
    CommandMeta meta =
        proxy
            .getCommandManager()
            .metaBuilder("dsb")
            .aliases("donutscoreboard")
            .plugin(this)
            .build();
    proxy.getCommandManager().register(meta, new Toggle());
  }

  @Subscribe
  public void onShutdown(ProxyShutdownEvent event) {
    logger.info("DonutScoreboard 2.1 disabled");
    proxy.getCommandManager().unregister("dsb");
    proxy.getCommandManager().unregister("donutscoreboard");
    proxy.getScheduler().tasksByPlugin(this).forEach(ScheduledTask::cancel);
    proxy.getEventManager().unregisterListeners(this);
    proxy.getChannelRegistrar().unregister(CHANNEL);
    // Saving before io.shutdown() queues the final write; shutdown still runs queued tasks, and
    // the wait gives the write up to 2 seconds to finish before the proxy exits.
    save();
    io.shutdown();
    try {
      io.awaitTermination(2, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
  }

  @Subscribe
  public void onConnect(ServerPostConnectEvent event) {
    // A player who has never toggled is not in the set, so they get visible=true. The empty string
    // and zeros fill the Message fields that SET does not use here.
    send(
        event.getPlayer(),
        new ProxyProtocol.Message(
            "SET", event.getPlayer().getUniqueId(), !hidden.contains(event.getPlayer().getUniqueId()), "", 0, 0, 0));
  }

  @Subscribe
  public void onMessage(PluginMessageEvent event) {
    if (!event.getIdentifier().equals(CHANNEL)) {
      return;
    }
    // The message is marked handled before any check, so a message on this channel is never passed
    // on, even when the checks below reject it.
    event.setResult(PluginMessageEvent.ForwardResult.handled());
    // Only messages sent by a backend server connection get past here, so a message sent by a
    // client is dropped.
    if (!(event.getSource() instanceof ServerConnection source)) {
      return;
    }
    // The target must be the same player whose connection carried the message.
    if (!(event.getTarget() instanceof Player target)
        || !target.getUniqueId().equals(source.getPlayer().getUniqueId())) {
      return;
    }
    // Drops messages that arrive on a connection that is no longer the player's current server,
    // such as one left behind during a server switch.
    if (source.getPlayer().getCurrentServer().orElse(null) != source) {
      return;
    }
    ProxyProtocol.Message msg = ProxyProtocol.decode(event.getData());
    // decode can return null for bad data. The message must also name the player on the sending
    // connection, so a server cannot change another player's toggle.
    if (msg == null
        || !source.getPlayer().getUniqueId().equals(msg.player())) {
      return;
    }
    Player player = proxy.getPlayer(msg.player()).orElse(null);
    if (player == null) {
      return;
    }
    // Any type other than STATE or QUERY is ignored.
    if (msg.type().equals("STATE")) {
      if (msg.visible()) {
        hidden.remove(msg.player());
      } else {
        hidden.add(msg.player());
      }
      save();
    } else if (msg.type().equals("QUERY")) {
      send(
          player,
          new ProxyProtocol.Message(
              "SET", msg.player(), !hidden.contains(msg.player()), "", 0, 0, 0));
    }
  }

  private void send(ChannelMessageSink sink, ProxyProtocol.Message msg) {
    // Only Player sinks are handled. The payload goes to that player's current backend, and
    // nothing is sent if there is no current server.
    if (sink instanceof Player player) {
      player
          .getCurrentServer()
          .ifPresent(server -> server.sendPluginMessage(CHANNEL, ProxyProtocol.encode(msg)));
    }
  }

  private void load() {
    // The file holds one UUID per line, matching the newline join in save.
    Path file = folder.resolve("toggles.dat");
    if (!Files.exists(file)) {
      return;
    }
    try {
      for (String line : Files.readAllLines(file)) {
        try {
          // Blank lines and lines that are not UUIDs throw here and are skipped the same way.
          hidden.add(UUID.fromString(line.trim()));
        } catch (Exception ignored) {
          // Corrupt UUID lines are skipped.
        }
      }
    } catch (IOException ignored) {
      // An unreadable toggle file is non-fatal.
    }
  }

  private synchronized void save() {
    // The set is snapshotted on the calling thread and submitted under the same lock, and the
    // single-thread executor runs writes in submit order, so the newest snapshot is written last.
    String data =
        String.join("\n", hidden.stream().map(UUID::toString).toList());
    io.submit(
        () -> {
          try {
            // The data folder may not exist yet on the first save.
            Files.createDirectories(folder);
            AtomicFiles.write(folder.resolve("toggles.dat"), data.getBytes(StandardCharsets.UTF_8));
          } catch (IOException ex) {
            // If the write fails, the in-memory set stays correct and the next save writes it
            // again.
            logger.warn("Could not save toggles.dat", ex);
          }
        });
  }

  private static void message(CommandSource source, String miniMessage) {
    // TextFormat turns the MiniMessage-style tags into legacy section-code text before it is sent.
    String legacy = TextFormat.legacy(miniMessage);
    try {
      // The Adventure classes are looked up by name at runtime. If any lookup or call fails, the
      // catch below drops the message without a trace.
      Class<?> serializer =
          Class.forName(
              String.join(
                  ".", "net", "kyori", "adventure", "text", "serializer", "legacy", "LegacyComponentSerializer"));
      Object instance = serializer.getMethod("legacySection").invoke(null);
      Object component =
          serializer.getMethod("deserialize", String.class).invoke(instance, legacy);
      Class<?> componentType =
          Class.forName(String.join(".", "net", "kyori", "adventure", "text", "Component"));
      CommandSource.class.getMethod("sendMessage", componentType).invoke(source, component);
    } catch (Exception ignored) {
      // Failures to send the message are ignored.
    }
  }

  private final class Toggle implements SimpleCommand {
    @Override
    public void execute(Invocation inv) {
      if (!(inv.source() instanceof Player player)) {
        message(inv.source(), "<red>Only players can toggle their scoreboard.");
        return;
      }
      if (!player.hasPermission("donutscoreboard.toggle")) {
        message(inv.source(), "<red>No permission.");
        return;
      }
      String[] args = inv.arguments();
      boolean visible;
      if (args.length == 0) {
        // With no argument the state flips: a hidden player, found in the set, becomes visible,
        // and a shown player becomes hidden.
        visible = hidden.contains(player.getUniqueId());
      } else if (args[0].equalsIgnoreCase("enable") || args[0].equalsIgnoreCase("on")) {
        visible = true;
      } else if (args[0].equalsIgnoreCase("disable") || args[0].equalsIgnoreCase("off")) {
        visible = false;
      } else {
        message(inv.source(), "<red>Usage: /dsb [enable|disable]");
        return;
      }
      if (visible) {
        hidden.remove(player.getUniqueId());
      } else {
        hidden.add(player.getUniqueId());
      }
      save();
      // SET is pushed right away so the current backend updates without waiting for a QUERY.
      send(
          player, new ProxyProtocol.Message("SET", player.getUniqueId(), visible, "", 0, 0, 0));
      message(player, visible ? "<green>Scoreboard enabled." : "<red>Scoreboard disabled.");
    }

    @Override
    public boolean hasPermission(Invocation inv) {
      // Velocity checks this before execute runs, and execute checks the same permission again.
      return inv.source().hasPermission("donutscoreboard.toggle");
    }
  }
}
