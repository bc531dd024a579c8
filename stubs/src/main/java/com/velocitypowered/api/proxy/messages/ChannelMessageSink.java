// Stand-in for Velocity's com.velocitypowered.api.proxy.messages.ChannelMessageSink.
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSink { boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data); }
