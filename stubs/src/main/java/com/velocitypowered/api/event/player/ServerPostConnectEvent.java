// Stand-in for Velocity's com.velocitypowered.api.event.player.ServerPostConnectEvent.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

/**
 * Carries no previous server, unlike Velocity's event, which also takes one and returns it.
 */
public final class ServerPostConnectEvent {
    private final Player player;
    public ServerPostConnectEvent(Player player) { this.player = player; }
    public Player getPlayer() { return player; }
}
