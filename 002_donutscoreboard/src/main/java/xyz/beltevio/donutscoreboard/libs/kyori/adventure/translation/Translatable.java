package xyz.beltevio.donutscoreboard.libs.kyori.adventure.translation;

import org.jetbrains.annotations.NotNull;

/**
 * A translatable object.
 */
public interface Translatable {

  /**
   * Gets the translation key.
   *
   * @return the translation key
   */
  @NotNull
  String translationKey();
}
