// Stand-in for Bukkit's org.bukkit.Location.
package org.bukkit;

public class Location {
    public Location(World world, double x, double y, double z) {}
}
