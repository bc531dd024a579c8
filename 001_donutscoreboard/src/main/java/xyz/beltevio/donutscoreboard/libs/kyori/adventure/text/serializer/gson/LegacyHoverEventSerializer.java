/*
 * Re-exposes the JSON module's legacy hover event serializer type under the Gson package;
 * deprecated and scheduled for removal.
 */
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.serializer.gson;

import org.jetbrains.annotations.ApiStatus;

@Deprecated
@ApiStatus.ScheduledForRemoval(
   inVersion = "5.0.0"
)
public interface LegacyHoverEventSerializer extends xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.serializer.json.LegacyHoverEventSerializer {
}
