// Stand-in for Bukkit/Paper's org.bukkit.entity.Player (the members the plug-ins call).
package org.bukkit.entity;

import java.util.Set;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends CommandSender, OfflinePlayer {
    World getWorld();
    Location getLocation();
    int getPing();
    double getHealth();
    int getFoodLevel();
    int getLevel();
    int getStatistic(Statistic statistic);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    /** Paper's deprecated String form; the component form comes from Audience. */
    void sendActionBar(String message);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void sendPluginMessage(Plugin source, String channel, byte[] message);
    /** Paper/Folia: the player's entity scheduler. */
    EntityScheduler getScheduler();
}
