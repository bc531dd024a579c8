// Stand-in for Velocity's com.velocitypowered.api.event.EventManager.
package com.velocitypowered.api.event;

public interface EventManager { void unregisterListeners(Object plugin); }
