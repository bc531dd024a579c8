// Stand-in for Velocity's com.velocitypowered.api.util.ProxyVersion.
package com.velocitypowered.api.util;

/**
 * Holds only a version, where Velocity's ProxyVersion also takes a name and a vendor.
 */
public final class ProxyVersion {
    private final String version;
    public ProxyVersion(String version) { this.version = version; }
    public String getVersion() { return version; }
}
