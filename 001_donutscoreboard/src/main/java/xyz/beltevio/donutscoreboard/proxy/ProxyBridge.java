/*
 * Exchanges scoreboard visibility messages with a proxy over the single channel
 * "donutscoreboard:main". The constructor registers both directions of the channel, and close()
 * unregisters them. query and state encode a message through ProxyProtocol and send it over the
 * given player's connection. Incoming SET messages about the receiving player are passed to the
 * handler installed with onToggle.
 */
package xyz.beltevio.donutscoreboard.proxy;

import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

import xyz.beltevio.donutscoreboard.common.ProxyProtocol;

public final class ProxyBridge implements PluginMessageListener {
    private final Plugin plugin;
    /**
     * Starts as a no-op, so SET messages that arrive before onToggle is called are dropped.
     */
    private BiConsumer<UUID, Boolean> toggleHandler = (id, visible) -> {};

    public ProxyBridge(Plugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "donutscoreboard:main");
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "donutscoreboard:main", this);
    }

    public void onToggle(BiConsumer<UUID, Boolean> handler) {
        this.toggleHandler = handler;
    }

    public void query(Player player) {
        send(player, new ProxyProtocol.Message("QUERY", player.getUniqueId(), true, "", 0, 0, 0));
    }

    public void state(Player player, boolean visible) {
        send(player, new ProxyProtocol.Message("STATE", player.getUniqueId(), visible, "", 0, 0, 0));
    }

    private void send(Player player, ProxyProtocol.Message message) {
        // Any exception from encoding or sending is swallowed, so the caller gets no signal that
        // the message was lost.
        try { player.sendPluginMessage(plugin, "donutscoreboard:main", ProxyProtocol.encode(message)); } catch (Exception ignored) { }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] payload) {
        if (!channel.equals("donutscoreboard:main")) return;
        ProxyProtocol.Message message = ProxyProtocol.decode(payload);
        // Messages whose player id is not the connection they arrived on are ignored, as are null
        // decode results.
        if (message == null || !player.getUniqueId().equals(message.player())) return;
        if (message.type().equals("SET")) toggleHandler.accept(message.player(), message.visible());
    }

    public void close() {
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, "donutscoreboard:main", this);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, "donutscoreboard:main");
    }
}
