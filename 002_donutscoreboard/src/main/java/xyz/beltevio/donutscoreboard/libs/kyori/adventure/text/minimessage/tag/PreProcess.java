/*
 * Tag type whose value() yields a non-null String.
 */
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.minimessage.tag;

import org.jetbrains.annotations.NotNull;

public interface PreProcess extends Tag{
  @NotNull String value();

}
