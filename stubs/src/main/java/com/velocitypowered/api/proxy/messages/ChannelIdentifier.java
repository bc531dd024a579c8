// Stand-in for Velocity's com.velocitypowered.api.proxy.messages.ChannelIdentifier.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier { String getId(); }
