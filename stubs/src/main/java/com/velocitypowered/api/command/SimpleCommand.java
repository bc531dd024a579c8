// Stand-in for Velocity's com.velocitypowered.api.command.SimpleCommand.
package com.velocitypowered.api.command;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);
    default boolean hasPermission(Invocation invocation) { return true; }

    interface Invocation {
        CommandSource source();
        String[] arguments();
    }
}
