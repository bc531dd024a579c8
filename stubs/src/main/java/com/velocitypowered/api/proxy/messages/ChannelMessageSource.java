// Stand-in for Velocity's com.velocitypowered.api.proxy.messages.ChannelMessageSource.
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {}
