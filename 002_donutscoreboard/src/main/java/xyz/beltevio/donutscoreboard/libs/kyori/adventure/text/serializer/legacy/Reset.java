package xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.serializer.legacy;

import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.format.TextFormat;

/**
 * A reset text format.
 *
 */
public enum Reset implements TextFormat {
  /**
   * The instance.
   */
  INSTANCE;
}
