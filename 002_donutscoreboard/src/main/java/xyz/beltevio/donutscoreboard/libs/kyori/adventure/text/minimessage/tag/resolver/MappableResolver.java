/*
 * Package-private hook through which a resolver writes its tags into a name-to-Tag map, reporting
 * a boolean result.
 */
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.minimessage.tag.resolver;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.minimessage.tag.Tag;

interface MappableResolver {
  boolean contributeToMap(final @NotNull Map<String, Tag> map);
}
