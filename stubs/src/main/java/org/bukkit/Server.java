// Stand-in for Bukkit's org.bukkit.Server (the members the plug-ins call).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    UnsafeValues getUnsafe();
    Logger getLogger();
    boolean getOnlineMode();
    int getMaxPlayers();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayer(String name);
    Player getPlayerExact(String name);
    List<World> getWorlds();
    World getWorld(String name);
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    Messenger getMessenger();
    BukkitScheduler getScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    AsyncScheduler getAsyncScheduler();
    boolean isPrimaryThread();
    ScoreboardManager getScoreboardManager();
    /** Paper declares it here; CraftBukkit has it public on the implementation only. */
    CommandMap getCommandMap();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    <T extends Keyed> Registry<T> getRegistry(Class<T> type);
}
