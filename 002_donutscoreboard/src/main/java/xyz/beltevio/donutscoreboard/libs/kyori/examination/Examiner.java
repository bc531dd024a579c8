package xyz.beltevio.donutscoreboard.libs.kyori.examination;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Examines an {@link Examinable}.
 *
 */
public interface Examiner<R> {
    /**
     * Examines an {@link Examinable} and reduces the value to {@link R}.
     *
     * @param examinable the examinable
     * @return the resulting value
     */
    default @NotNull R examine(final @NotNull Examinable examinable) {
        // Implementers only handle the name and properties form for examinables, because this
        // default routes there. The primitive and array overloads avoid boxing. A call with a
        // literal null will not compile, because the String, Object and array overloads all match
        // it.
        return this.examine(examinable.examinableName(), examinable.examinableProperties());
    }

    /**
     * Examines an {@link Examinable} and reduces the value to {@link R}.
     *
     * @param name the name of the examinable
     * @param properties the examinable properties
     * @return the resulting value
     */
    @NotNull R examine(final @NotNull String name, final @NotNull Stream<? extends ExaminableProperty> properties);

    /**
     * Examines an {@link Nullable} value and reduces the value to {@link R}.
     *
     * @param value the value
     * @return the resulting value
     */
    @NotNull R examine(final @Nullable Object value);

    /**
     * Examines a {@code boolean} value and reduces the value to {@link R}.
     *
     * @param value the value
     * @return the resulting value
     */
    @NotNull R examine(final boolean value);

    /**
     * Examines a {@code boolean[]} value and reduces the value to {@link R}.
     *
     * @param values the values
     * @return the resulting value
     */
    @NotNull R examine(final boolean @Nullable [] values);

    /**
     * Examines a {@code byte} value and reduces the value to {@link R}.
     *
     * @param value the value
     * @return the resulting value
     */
    @NotNull R examine(final byte value);

    /**
     * Examines a {@code byte[]} value and reduces the value to {@link R}.
     *
     * @param values the values
     * @return the resulting value
     */
    @NotNull R examine(final byte @Nullable [] values);

    /**
     * Examines a {@code char} value and reduces the value to {@link R}.
     *
     * @param value the value
     * @return the resulting value
     */
    @NotNull R examine(final char value);

    /**
     * Examines a {@code char[]} value and reduces the value to {@link R}.
     *
     * @param values the values
     * @return the resulting value
     */
    @NotNull R examine(final char @Nullable [] values);

    /**
     * Examines a {@code double} value and reduces the value to {@link R}.
     *
     * @param value the value
     * @return the resulting value
     */
    @NotNull R examine(final double value);

    /**
     * Examines a {@code double[]} value and reduces the value to {@link R}.
     *
     * @param values the values
     * @return the resulting value
     */
    @NotNull R examine(final double @Nullable [] values);

    /**
     * Examines a {@code float} value and reduces the value to {@link R}.
     *
     * @param value the value
     * @return the resulting value
     */
    @NotNull R examine(final float value);

    /**
     * Examines a {@code float[]} value and reduces the value to {@link R}.
     *
     * @param values the values
     * @return the resulting value
     */
    @NotNull R examine(final float @Nullable [] values);

    /**
     * Examines a {@code int} value and reduces the value to {@link R}.
     *
     * @param value the value
     * @return the resulting value
     */
    @NotNull R examine(final int value);

    /**
     * Examines a {@code int[]} value and reduces the value to {@link R}.
     *
     * @param values the values
     * @return the resulting value
     */
    @NotNull R examine(final int @Nullable [] values);

    /**
     * Examines a {@code long} value and reduces the value to {@link R}.
     *
     * @param value the value
     * @return the resulting value
     */
    @NotNull R examine(final long value);

    /**
     * Examines a {@code long[]} value and reduces the value to {@link R}.
     *
     * @param values the values
     * @return the resulting value
     */
    @NotNull R examine(final long @Nullable [] values);

    /**
     * Examines a {@code short} value and reduces the value to {@link R}.
     *
     * @param value the value
     * @return the resulting value
     */
    @NotNull R examine(final short value);

    /**
     * Examines a {@code short[]} value and reduces the value to {@link R}.
     *
     * @param values the values
     * @return the resulting value
     */
    @NotNull R examine(final short @Nullable [] values);

    /**
     * Examines a {@link String} value and reduces the value to {@link R}.
     *
     * @param value the values
     * @return the resulting value
     */
    @NotNull R examine(final @Nullable String value);
}
