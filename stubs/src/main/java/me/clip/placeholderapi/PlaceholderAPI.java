// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: %identifier_params% through the registered expansions.
package me.clip.placeholderapi;

import host.HostServer;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() {}
    /**
     * Throws ClassCastException unless the running server is a HostServer.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) { return ((HostServer) Bukkit.getServer()).placeholders().apply(player, text); }
    public static String setPlaceholders(Player player, String text) { return setPlaceholders((OfflinePlayer) player, text); }
}
