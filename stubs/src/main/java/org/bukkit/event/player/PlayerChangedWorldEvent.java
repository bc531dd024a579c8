// Stand-in for Bukkit's org.bukkit.event.player.PlayerChangedWorldEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    /**
     * Carries only the player; Bukkit's event also carries the world left.
     */
    public PlayerChangedWorldEvent(Player player) { super(player); }
}
