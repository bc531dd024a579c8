// Stand-in for Bukkit's org.bukkit.Keyed.
package org.bukkit;

public interface Keyed { NamespacedKey getKey(); }
