// Stand-in for Velocity's com.velocitypowered.api.proxy.ProxyServer.
package com.velocitypowered.api.proxy;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

public interface ProxyServer {
    ProxyVersion getVersion();
    Optional<Player> getPlayer(UUID uuid);
    Collection<Player> getAllPlayers();
    int getPlayerCount();
    Collection<RegisteredServer> getAllServers();
    CommandManager getCommandManager();
    EventManager getEventManager();
    ChannelRegistrar getChannelRegistrar();
    Scheduler getScheduler();
}
