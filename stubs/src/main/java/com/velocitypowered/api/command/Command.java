// Stand-in for Velocity's com.velocitypowered.api.command.Command.
package com.velocitypowered.api.command;

public interface Command {}
