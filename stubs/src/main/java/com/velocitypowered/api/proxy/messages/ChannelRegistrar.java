// Stand-in for Velocity's com.velocitypowered.api.proxy.messages.ChannelRegistrar.
package com.velocitypowered.api.proxy.messages;

public interface ChannelRegistrar {
    void register(ChannelIdentifier... identifiers);
    void unregister(ChannelIdentifier... identifiers);
}
