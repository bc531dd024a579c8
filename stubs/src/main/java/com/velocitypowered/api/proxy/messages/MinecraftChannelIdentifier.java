// Stand-in for Velocity's com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier.
package com.velocitypowered.api.proxy.messages;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String namespace, name;
    private MinecraftChannelIdentifier(String namespace, String name) { this.namespace = namespace; this.name = name; }
    public static MinecraftChannelIdentifier create(String namespace, String name) {
        if (!namespace.matches("[a-z0-9_.-]+") || !name.matches("[a-z0-9/_.-]+")) throw new IllegalArgumentException("invalid channel " + namespace + ":" + name);
        return new MinecraftChannelIdentifier(namespace, name);
    }
    public static MinecraftChannelIdentifier from(String identifier) {
        int colon = identifier.indexOf(':');
        if (colon < 0) throw new IllegalArgumentException("Identifier does not contain a colon.");
        return create(identifier.substring(0, colon), identifier.substring(colon + 1));
    }
    @Override public String getId() { return namespace + ":" + name; }
    @Override public boolean equals(Object o) { return o instanceof MinecraftChannelIdentifier m && m.getId().equals(getId()); }
    @Override public int hashCode() { return getId().hashCode(); }
    /**
     * Gives just the id, where Velocity's toString appends " (modern)".
     */
    @Override public String toString() { return getId(); }
}
