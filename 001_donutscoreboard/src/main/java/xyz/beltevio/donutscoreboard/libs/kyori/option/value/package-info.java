/**
 * Applies the same non-null default to types in the value package.
 */
@NullMarked
package xyz.beltevio.donutscoreboard.libs.kyori.option.value;

import org.jspecify.annotations.NullMarked;
