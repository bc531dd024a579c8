/*
 * Stores translations as ready-made components per key and locale, and translates a translatable
 * component by looking up its key and appending the original's children to the stored value.
 */
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.translation;

import java.text.MessageFormat;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.beltevio.donutscoreboard.libs.kyori.adventure.key.Key;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.Component;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.TranslatableComponent;

final class ComponentTranslationStore extends AbstractTranslationStore<Component> {
	ComponentTranslationStore(final @NotNull Key name) {
		super(name);
	}

	@Override
	public @Nullable MessageFormat translate(final @NotNull String key, final @NotNull Locale locale) {
		// Component values have no MessageFormat form, so string lookup always yields null here.
		return null;
	}

	@Override
	public @Nullable Component translate(final @NotNull TranslatableComponent component, final @NotNull Locale locale) {
		Component translatedComponent = this.translationValue(component.key(), locale);
		if (translatedComponent == null) {
			return null;
		}

		// Children of the translatable component are carried over onto the stored translation.
		return translatedComponent.append(component.children());
	}
}
