// Stand-in for Velocity's com.velocitypowered.api.event.proxy.ProxyShutdownEvent.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {}
