/**
 * Treats unannotated type uses in this package as non-null by default.
 */
@NullMarked
package xyz.beltevio.donutscoreboard.libs.kyori.option;

import org.jspecify.annotations.NullMarked;
