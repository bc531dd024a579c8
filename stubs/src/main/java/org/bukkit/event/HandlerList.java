// Stand-in for Bukkit's org.bukkit.event.HandlerList (the static unregistration calls).
package org.bukkit.event;

import host.HostServer;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private HandlerList() {}
    public static void unregisterAll(Plugin plugin) { ((HostServer) Bukkit.getServer()).plugins().unregisterListeners(l -> l.plugin() == plugin); }
}
