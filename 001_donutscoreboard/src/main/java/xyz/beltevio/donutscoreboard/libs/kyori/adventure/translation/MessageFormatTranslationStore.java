/*
 * Holds string translations parsed into MessageFormat objects per locale and returns them directly
 * when translated by key and locale.
 */
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.translation;

import java.text.MessageFormat;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import xyz.beltevio.donutscoreboard.libs.kyori.adventure.key.Key;

final class MessageFormatTranslationStore extends AbstractTranslationStore.StringBased<MessageFormat> implements TranslationRegistry {
	MessageFormatTranslationStore(final Key name) {
		super(name);
	}

	@Override
	protected @NotNull MessageFormat parse(final @NotNull String string, final @NotNull Locale locale) {
		// Parsing with the given locale makes MessageFormat's number and date formatting follow
		// that locale.
		return new MessageFormat(string, locale);
	}

	@Override
	public @Nullable MessageFormat translate(final @NotNull String key, final @NotNull Locale locale) {
		return this.translationValue(key, locale);
	}
}
