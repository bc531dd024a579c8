/*
 * Base for tags that are also Examinable; toString is final and handed to Internals.toString.
 */
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.minimessage.tag;

import xyz.beltevio.donutscoreboard.libs.kyori.adventure.internal.Internals;
import xyz.beltevio.donutscoreboard.libs.kyori.examination.Examinable;

abstract class AbstractTag implements Tag, Examinable {
  @Override
  public final String toString() {
    return Internals.toString(this);
  }
}
