// The in-memory server's plugin channels (stands in for StandardMessenger); a proxy stand-in links in through setLink.
package host;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public final class HostMessenger implements Messenger {
    /** Where a player's outgoing plugin messages go (the proxy side); none by default, as with no proxy. */
    public interface Link { void send(HostPlayer player, String channel, byte[] message); }
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private volatile Link link;

    public void setLink(Link value) { link = value; }
    void send(HostPlayer player, String channel, byte[] message) { Link current = link; if (current != null) current.send(player, channel, message); }
    /** Delivers to every listener of the channel whose plug-in is enabled; call on the main thread, as Bukkit does. */
    void receive(HostPlayer player, String channel, byte[] message) {
        for (Incoming in : incoming) if (in.channel().equals(channel) && in.plugin().isEnabled()) in.listener().onPluginMessageReceived(channel, player, message.clone());
    }

    @Override public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.computeIfAbsent(plugin, p -> ConcurrentHashMap.newKeySet()).add(channel); }
    @Override public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) { Set<String> set = outgoing.get(plugin); if (set != null) set.remove(channel); }
    void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.remove(plugin); }
    @Override public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        Incoming registration = new Incoming(plugin, channel, listener);
        if (incoming.contains(registration)) throw new IllegalArgumentException("This registration already exists");
        incoming.add(registration);
    }
    @Override public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) { incoming.remove(new Incoming(plugin, channel, listener)); }
    void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(in -> in.plugin() == plugin); }
    boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { Set<String> set = outgoing.get(plugin); return set != null && set.contains(channel); }
}
