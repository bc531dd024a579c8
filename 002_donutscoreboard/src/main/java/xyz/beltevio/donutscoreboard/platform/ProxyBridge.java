/*
 * Exchanges ProxyProtocol messages with a proxy over the "donutscoreboard:main" plugin channel.
 * The constructor registers the channel both ways. query and state send QUERY and STATE messages
 * through a player's connection. Incoming SET messages go to the toggle handler, and DATA messages
 * are stored by player UUID for data() to return. close unregisters both directions and drops the
 * stored data.
 */
package xyz.beltevio.donutscoreboard.platform;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

import xyz.beltevio.donutscoreboard.common.ProxyProtocol;

public final class ProxyBridge implements PluginMessageListener {
    public record Data(String server, int online, int ping, int servers) {}
    private final Plugin plugin;
    /**
     * Holds the latest DATA for each player; a newer message replaces the old one, and entries
     * stay until remove or close.
     */
    private final Map<UUID, Data> data = new ConcurrentHashMap<>();
    /**
     * A no-op default, so SET messages that arrive before onToggle is called are dropped.
     */
    private BiConsumer<UUID, Boolean> toggleHandler = (player, visible) -> {};
    public ProxyBridge(Plugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "donutscoreboard:main");
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "donutscoreboard:main", this);
    }
    public void onToggle(BiConsumer<UUID, Boolean> handler) { toggleHandler = handler; }
    public Data data(UUID player) { return data.get(player); }
    public void remove(UUID player) { data.remove(player); }
    public void query(Player player) { send(player, new ProxyProtocol.Message("QUERY", player.getUniqueId(), true, "", 0, 0, 0)); }
    public void state(Player player, boolean visible) { send(player, new ProxyProtocol.Message("STATE", player.getUniqueId(), visible, "", 0, 0, 0)); }
    /**
     * Any exception from encoding or sending is swallowed, so a failed message is simply lost.
     */
    private void send(Player player, ProxyProtocol.Message message) { try { player.sendPluginMessage(plugin, "donutscoreboard:main", ProxyProtocol.encode(message)); } catch (final Exception ignored) { } }
    @Override public void onPluginMessageReceived(String channel, Player receiver, byte[] bytes) {
        if (!channel.equals("donutscoreboard:main")) return;
        ProxyProtocol.Message message = ProxyProtocol.decode(bytes);
        // Messages that fail to decode or carry no player UUID are ignored, and any type other
        // than SET or DATA falls through with no effect.
        if (message == null || message.player() == null) return;
        if (message.type().equals("SET")) toggleHandler.accept(message.player(), message.visible());
        else if (message.type().equals("DATA")) data.put(message.player(), new Data(message.server(), message.online(), message.ping(), message.servers()));
    }
    public void close() {
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, "donutscoreboard:main", this);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, "donutscoreboard:main");
        data.clear();
    }
}
