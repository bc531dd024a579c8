/*
 * Resolves placeholder keys and condition checks for one player against a settings snapshot.
 * Animation keys give the current tick's frame, the countdown keys give the countdown text, and
 * other keys go through the shared PlaceholderCache to ping or PlaceholderAPI; each Tokens object
 * memoises its results per raw key.
 */
package xyz.beltevio.donutscoreboard.placeholder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.common.Conditions;
import xyz.beltevio.donutscoreboard.common.Placeholders;
import xyz.beltevio.donutscoreboard.config.Settings;

public final class Tokens implements Placeholders.Resolver, Conditions.Context {
	private final DonutScoreboard plugin;
	private final Player player;
	private final Settings.Snapshot settings;
	private final Placeholders placeholders;
	private final Map<String, String> resolved = new HashMap<>();

	public Tokens(DonutScoreboard plugin, Player player, Settings.Snapshot settings) {
		this.plugin = plugin;
		this.player = player;
		this.settings = settings;
		this.placeholders = new Placeholders(settings.placeholders());
	}

	public String apply(String input) {
		return this.placeholders.apply(input, this);
	}

	@Override
	public boolean permission(String node) {
		return this.player.hasPermission(node);
	}

	@Override
	public boolean world(String name) {
		return this.player.getWorld().getName().equalsIgnoreCase(name);
	}

	@Override
	public String value(String token) {
		if (token.startsWith("permission:")) {
			// The prefix is 11 characters, so "permission:fly.use" checks node "fly.use"; "world:"
			// likewise drops 6.
			return Boolean.toString(this.permission(token.substring(11)));
		} else if (token.startsWith("world:")) {
			return Boolean.toString(this.world(token.substring(6)));
		} else {
			// Only tokens wrapped in percent signs are expanded; anything else is returned as
			// literal text.
			return token.startsWith("%") && token.endsWith("%") ? this.apply(token) : token;
		}
	}

	@Override
	public String get(String rawKey) {
		// Results are kept for the life of this object, so a repeated key reuses its first result.
		if (this.resolved.containsKey(rawKey)) {
			return this.resolved.get(rawKey);
		} else {
			String value = this.resolve(rawKey);
			this.resolved.put(rawKey, value);
			return value;
		}
	}

	private String resolve(String rawKey) {
		String key = rawKey.toLowerCase(Locale.ROOT);
		if (key.startsWith("animation:") || key.startsWith("anim:")) {
			// Text after the first colon is trimmed with its case kept, so "anim: Rainbow" looks
			// up "Rainbow".
			String frame = this.plugin.animations().frame(rawKey.substring(rawKey.indexOf(':') + 1).trim(), this.plugin.tick());
			return frame == null ? this.settings.unresolvedValue() : frame;
		} else if (key.equals("donutscoreboard_keyall_countdown") || key.equals("dountscoreboard_keyall_countdown")) {
			return this.plugin.countdown().formatted();
		} else {
			// Interval lookup uses the lower-cased key wrapped in percent signs, while the cache
			// entry itself is stored under the raw key.
			long interval = this.settings.placeholderIntervals().getOrDefault("%" + key + "%", this.settings.placeholderCacheTicks());
			String value = this.plugin
				.placeholderCache()
				.resolve(this.player.getUniqueId(), rawKey, this.plugin.tick(), interval, () -> key.equals("ping") ? Integer.toString(this.player.getPing()) : this.papi(rawKey));
			return value == null ? this.settings.unresolvedValue() : value;
		}
	}

	private String papi(String key) {
		// Keys with this plugin's own prefixes are never passed to PlaceholderAPI, and no key is
		// when the papi flag is off.
		if (this.plugin.papi() && !key.startsWith("donutscoreboard_") && !key.startsWith("dountscoreboard_")) {
			try {
				String token = "%" + key + "%";
				String value = PlaceholderAPI.setPlaceholders(this.player, token);
				// An unchanged token means no replacement took place, so it counts as unresolved.
				return value != null && !token.equals(value) ? value : null;
			} catch (RuntimeException e) {
				return null;
			}
		} else {
			return null;
		}
	}
}
