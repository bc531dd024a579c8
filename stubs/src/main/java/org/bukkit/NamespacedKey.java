// Stand-in for Bukkit's org.bukkit.NamespacedKey.
package org.bukkit;

public final class NamespacedKey {
    private final String namespace, key;
    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key " + namespace + ":" + key);
        this.namespace = namespace; this.key = key;
    }
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }
    /** "key" or "namespace:key" (":key" means minecraft); null when malformed, as in Bukkit. */
    public static NamespacedKey fromString(String value) {
        // Null or empty input gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException.
        if (value == null || value.isEmpty()) return null;
        String[] parts = value.split(":", -1);
        if (parts.length > 2) return null;
        String namespace = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : "minecraft", key = parts[parts.length - 1];
        try { return new NamespacedKey(namespace, key); } catch (IllegalArgumentException e) { return null; }
    }
    public String getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
