/*
 * Defines a translator that also acts as a registry of values per key and locale, with static
 * factories for a component-valued store and a MessageFormat-valued store. The string-based
 * sub-interface adds bulk loading from a file path or a resource bundle.
 */
package xyz.beltevio.donutscoreboard.libs.kyori.adventure.translation;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import xyz.beltevio.donutscoreboard.libs.kyori.adventure.key.Key;
import xyz.beltevio.donutscoreboard.libs.kyori.adventure.text.Component;

public interface TranslationStore<T> extends Translator {
	/**
	 * A null name fails at once with a NullPointerException whose message is "name", before any
	 * store is built.
	 */
	static @NotNull TranslationStore<Component> component(final @NotNull Key name) {
		return new ComponentTranslationStore(Objects.requireNonNull(name, "name"));
	}

	static TranslationStore.@NotNull StringBased<MessageFormat> messageFormat(final @NotNull Key name) {
		return new MessageFormatTranslationStore(Objects.requireNonNull(name, "name"));
	}

	boolean contains(final @NotNull String key);

	boolean contains(final @NotNull String key, final @NotNull Locale locale);

	@Override
	default boolean canTranslate(final @NotNull String key, final @NotNull Locale locale) {
		return Translator.super.canTranslate(key, locale);
	}

	void defaultLocale(final @NotNull Locale locale);

	void register(final @NotNull String key, final @NotNull Locale locale, final T value);

	void registerAll(final @NotNull Locale locale, final @NotNull Map<String, T> values);

	void registerAll(final @NotNull Locale locale, final @NotNull Set<String> keys, Function<String, T> function);

	void unregister(final @NotNull String key);

	public interface StringBased<T> extends TranslationStore<T> {
		/**
		 * The flag concerns single quotes, which MessageFormat treats as quoting characters rather
		 * than literal text.
		 */
		void registerAll(final @NotNull Locale locale, final @NotNull Path path, final boolean escapeSingleQuotes);

		void registerAll(final @NotNull Locale locale, final @NotNull ResourceBundle bundle, final boolean escapeSingleQuotes);
	}
}
