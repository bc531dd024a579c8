/**
 * Marks every type in this Gson implementation package as internal API.
 */
@ApiStatus.Internal
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.serializer.gson.impl;

import org.jetbrains.annotations.ApiStatus;
