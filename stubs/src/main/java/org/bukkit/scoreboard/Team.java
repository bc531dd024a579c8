// Stand-in for Bukkit/Paper's org.bukkit.scoreboard.Team (the legacy strings and Paper's components set one value).
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public interface Team {
    void setPrefix(String prefix);
    void setSuffix(String suffix);
    void prefix(Component prefix);
    Component prefix();
    void suffix(Component suffix);
    void addEntry(String entry);
    void unregister();
}
