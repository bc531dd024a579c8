// Stand-in for Paper's org.bukkit.command.CommandSender (an adventure Audience, as in Paper).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String name);
    boolean isOp();
}
