package xyz.beltevio.donutscoreboard.libs.kyori.adventure.util;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.beltevio.donutscoreboard.libs.kyori.adventure.builder.AbstractBuilder;

/**
 * A map which will return values based on a class <b>hierarchy</b>.
 */
public interface InheritanceAwareMap<C, V> {
  /**
   * Returns an empty {@link InheritanceAwareMap}.
   *
   * @param <K> the key type, must be contravariant to {@code C} in order to support the correct hierarchy behaviour
   * @param <E> value type
   * @return an empty map
   */
  @SuppressWarnings("unchecked")
  static <K, E> @NotNull InheritanceAwareMap<K, E> empty() {
    // The unchecked cast holds because the shared empty instance stores no keys or values of any
    // type.
    return (InheritanceAwareMap<K, E>) InheritanceAwareMapImpl.EMPTY;
  }

  /**
   * Creates a new {@link InheritanceAwareMap} builder.
   *
   * @param <C> the key type, must be contravariant to {@code C} in order to support the correct hierarchy behaviour
   * @param <V> value type
   * @return a builder
   */
  static <C, V> @NotNull Builder<C, V> builder() {
    return new InheritanceAwareMapImpl.BuilderImpl<>();
  }

  /**
   * Creates a new {@link InheritanceAwareMap} builder with the specified map as a base.
   *
   * @param existing the map
   * @param <C>      the class type, must be contravariant to {@code C} in order to support the correct hierarchy behaviour
   * @param <V>      the value type
   * @return a builder
   */
  static <C, V> @NotNull Builder<C, V> builder(final @NotNull InheritanceAwareMap<? extends C, ? extends V> existing) {
    // Starts a new builder and seeds it with putAll from existing.
    return new InheritanceAwareMapImpl.BuilderImpl<C, V>().putAll(existing);
  }

  boolean containsKey(final @NotNull Class<? extends C> type);

  /**
   * Lookups take a class and resolve through its hierarchy; returns null when nothing matches.
   */
  @Nullable V get(final @NotNull Class<? extends C> type);

  /**
   * Results must be kept, because the returned map carries the change and ignoring it loses it.
   */
  @CheckReturnValue
  @NotNull InheritanceAwareMap<C, V> with(final @NotNull Class<? extends C> type, final @NotNull V value);

  @CheckReturnValue
  @NotNull InheritanceAwareMap<C, V> without(final @NotNull Class<? extends C> type);

  interface Builder<C, V> extends AbstractBuilder<InheritanceAwareMap<C, V>> {
    @NotNull Builder<C, V> strict(final boolean strict);

    @NotNull Builder<C, V> put(final @NotNull Class<? extends C> type, final @NotNull V value);

    @NotNull Builder<C, V> remove(final @NotNull Class<? extends C> type);

    @NotNull Builder<C, V> putAll(final @NotNull InheritanceAwareMap<? extends C, ? extends V> map);
  }
}
