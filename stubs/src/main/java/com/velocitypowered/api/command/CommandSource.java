// Stand-in for Velocity's com.velocitypowered.api.command.CommandSource (an adventure Audience, as in Velocity).
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience { boolean hasPermission(String permission); }
