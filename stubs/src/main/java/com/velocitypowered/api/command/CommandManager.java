// Stand-in for Velocity's com.velocitypowered.api.command.CommandManager.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);
    void register(CommandMeta meta, Command command);
    void unregister(String alias);
}
