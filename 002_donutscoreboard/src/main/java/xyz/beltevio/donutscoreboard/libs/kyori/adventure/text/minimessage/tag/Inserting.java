/*
 * Tag type that supplies a non-null Component through value(); allowsChildren returns true unless
 * overridden.
 */
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.minimessage.tag;

import org.jetbrains.annotations.NotNull;

import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.Component;

public interface Inserting extends Tag {
  @NotNull Component value();

  default boolean allowsChildren() {
    return true;
  }
}
