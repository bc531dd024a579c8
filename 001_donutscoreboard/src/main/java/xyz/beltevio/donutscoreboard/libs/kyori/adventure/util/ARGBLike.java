/*
 * Extends an RGB-like colour with an alpha channel ranging from 0 to 255.
 */
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.util;

import org.jetbrains.annotations.Range;

public interface ARGBLike extends RGBLike {
	@Range(
		from = 0L,
		to = 255L
	)
	int alpha();
}
