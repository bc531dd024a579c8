/*
 * Tag arguments read in order: pop and popOr take the next one, popOr with a failure message given
 * directly or by Supplier, while hasNext and the nullable peek let callers check first.
 */
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.minimessage.tag.resolver;

import java.util.function.Supplier;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.minimessage.tag.Tag;

@ApiStatus.NonExtendable
public interface ArgumentQueue {

  Tag.@NotNull Argument pop();

  Tag.@NotNull Argument popOr(final @NotNull String failureMessage);


  Tag.@NotNull Argument popOr(final @NotNull Supplier<String> failureMessage);

  Tag.@Nullable Argument peek();

  boolean hasNext();

  void reset();
}
