package xyz.beltevio.donutscoreboard.libs.kyori.adventure.util;

/**
 * An operation that accepts two {@code int}-valued arguments and produces a result.
 * This is the {@code (int, int) -> R} specialization for {@link Function}.
 *
 */
@FunctionalInterface
public interface IntFunction2<R> {
  /**
   * Applies this function to the given arguments.
   *
   * @param first the first function argument
   * @param second the second function argument
   * @return the function result
   */
  R apply(final int first, final int second);
}
