// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import host.HostServer;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public String onRequest(OfflinePlayer player, String params) { return null; }
    /** Replaces an expansion registered under the same identifier, as PlaceholderAPI does. */
    public boolean register() { return ((HostServer) Bukkit.getServer()).placeholders().register(this); }
    public boolean unregister() { return ((HostServer) Bukkit.getServer()).placeholders().unregister(this); }
}
