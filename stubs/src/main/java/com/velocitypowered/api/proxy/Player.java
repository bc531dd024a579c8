// Stand-in for Velocity's com.velocitypowered.api.proxy.Player.
package com.velocitypowered.api.proxy;

import java.util.Optional;
import java.util.UUID;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;

public interface Player extends CommandSource, ChannelMessageSink {
    UUID getUniqueId();
    Optional<ServerConnection> getCurrentServer();
    long getPing();
}
