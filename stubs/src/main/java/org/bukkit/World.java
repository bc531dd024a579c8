// Stand-in for Bukkit's org.bukkit.World.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo { List<Player> getPlayers(); }
