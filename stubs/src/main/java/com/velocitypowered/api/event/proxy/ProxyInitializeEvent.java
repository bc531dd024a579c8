// Stand-in for Velocity's com.velocitypowered.api.event.proxy.ProxyInitializeEvent.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {}
