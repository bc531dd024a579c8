// Stand-in for Bukkit's org.bukkit.UnsafeValues.
package org.bukkit;

public interface UnsafeValues { int getDataVersion(); }
