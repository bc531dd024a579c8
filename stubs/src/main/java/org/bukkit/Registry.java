// Stand-in for Bukkit's org.bukkit.Registry (only the sound registry).
package org.bukkit;

import java.util.Arrays;
import java.util.Iterator;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Sound> SOUNDS = new SimpleRegistry<>(Sound.class);

    T get(NamespacedKey key);

    final class SimpleRegistry<T extends Enum<T> & Keyed> implements Registry<T> {
        private final Class<T> type;
        public SimpleRegistry(Class<T> type) { this.type = type; }
        @Override public T get(NamespacedKey key) { for (T value : this) if (value.getKey().equals(key)) return value; return null; }
        @Override public Iterator<T> iterator() { return Arrays.asList(type.getEnumConstants()).iterator(); }
    }
}
