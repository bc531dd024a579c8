/*
 * Tag marker type holding RESET, one anonymous instance whose toString returns a fixed label.
 */
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.minimessage.tag;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.NonExtendable
public interface ParserDirective extends Tag {
  Tag RESET = new ParserDirective() {
    @Override
    public String toString() {
      return "ParserDirective.RESET";
    }
  };
}
