/*
 * Caches resolved placeholder strings per player and key until a tick-based expiry; each player's
 * insertion-ordered map is locked on itself while read or updated.
 */
package xyz.beltevio.donutscoreboard.placeholder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class PlaceholderCache {
	private static final int LIMIT = 512;
	private final Map<UUID, Map<String, Entry>> players = new ConcurrentHashMap<>();

	public String resolve(UUID player, String key, long tick, long interval, Supplier<String> resolver) {
		Map<String, Entry> values = this.players.computeIfAbsent(player, ignored -> new LinkedHashMap<>());
		synchronized (values) {
			Entry entry = values.get(key);
			if (entry != null && tick < entry.expires()) {
				return entry.value();
			} else {
				String value = resolver.get();
				// Reaching 512 keys wipes the player's whole map rather than evicting one entry.
				if (values.size() >= LIMIT) {
					values.clear();
				}
				// Expiry is the tick plus at least one, so interval 0 still caches for the current
				// tick; interval 20 stored at tick 100 serves ticks 100 to 119.
				values.put(key, new Entry(value, tick + Math.max(1L, interval)));
				return value;
			}
		}
	}

	public void forget(UUID player) {
		this.players.remove(player);
	}

	public void clear() {
		this.players.clear();
	}

	private record Entry(String value, long expires) {
	}
}
