/*
 * Holds subclass listeners in a CopyOnWriteArrayList, so forEachListener walks a snapshot and adds
 * or removes during the loop do not disturb it; duplicates are allowed and remove drops one
 * occurrence.
 */
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * An object that can be listened to.
 *
 */
public abstract class Listenable<L> {
  private final List<L> listeners = new CopyOnWriteArrayList<>();

  protected final void forEachListener(final @NotNull Consumer<L> consumer) {
    for(final L listener : this.listeners) {
      consumer.accept(listener);
    }
  }

  protected final void addListener0(final @NotNull L listener) {
    this.listeners.add(listener);
  }

  protected final void removeListener0(final @NotNull L listener) {
    this.listeners.remove(listener);
  }
}
