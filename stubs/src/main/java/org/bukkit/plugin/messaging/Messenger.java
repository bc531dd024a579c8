// Stand-in for Bukkit's org.bukkit.plugin.messaging.Messenger.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/**
 * Declares only channel registration; Bukkit's Messenger also has queries such as
 * getOutgoingChannels and isRegistrationValid, which code compiled against this stub cannot call.
 */
public interface Messenger {
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
    void unregisterOutgoingPluginChannel(Plugin plugin, String channel);
    /**
     * Returns void here, whereas Bukkit returns a PluginMessageListenerRegistration.
     */
    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
    void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
}
