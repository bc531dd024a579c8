// Stand-in for Velocity's com.velocitypowered.api.proxy.server.ServerInfo.
package com.velocitypowered.api.proxy.server;

/**
 * Holds only a name; Velocity's ServerInfo also takes and returns an address.
 */
public final class ServerInfo {
    private final String name;
    public ServerInfo(String name) { this.name = name; }
    public String getName() { return name; }
}
