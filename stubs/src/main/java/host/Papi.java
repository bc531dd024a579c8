// PlaceholderAPI on the in-memory server (stands in for the PlaceholderAPI plug-in): the pseudo-plug-in "PlaceholderAPI" and its expansions by identifier.
package host;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Papi {
    /** The plug-in other plug-ins look for by name. */
    public static final class PlaceholderAPIPlugin extends JavaPlugin {}

    /** PlaceholderAPI's Player expansion (an eCloud download on a real server), installed here: %player_name%, %player_world%. */
    private static final class PlayerExpansion extends PlaceholderExpansion {
        @Override public String getIdentifier() { return "player"; }
        @Override public String getAuthor() { return "host"; }
        @Override public String getVersion() { return "1.0"; }
        @Override public String onRequest(OfflinePlayer player, String params) {
            if (!(player instanceof Player online)) return null;
            // Only these two parameters answer here. Any other parameter, or a player who is not
            // online, gives null, so the token stays as written, where PlaceholderAPI's Player
            // expansion answers many more.
            return switch (params) { case "name" -> online.getName(); case "world" -> online.getWorld().getName(); default -> null; };
        }
    }

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>(Map.of("player", new PlayerExpansion()));

    public boolean register(PlaceholderExpansion expansion) { expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion); return true; }
    public boolean unregister(PlaceholderExpansion expansion) { return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion); }

    /** PlaceholderAPI's replacer: %identifier_params% (or %identifier%) through the expansion; unknown or unanswered tokens stay as written. */
    public String apply(OfflinePlayer player, String text) {
        StringBuilder out = new StringBuilder();
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != '%' || i + 1 >= chars.length) { out.append(chars[i]); continue; }
            StringBuilder identifier = new StringBuilder(), params = new StringBuilder();
            boolean identified = false, invalid = true, space = false;
            while (++i < chars.length) {
                char c = chars[i];
                if (c == ' ' && !identified) { space = true; break; }
                if (c == '%') { invalid = false; break; }
                if (c == '_' && !identified) { identified = true; continue; }
                (identified ? params : identifier).append(c);
            }
            if (invalid) { out.append('%').append(identifier); if (identified) out.append('_').append(params); if (space) out.append(' '); continue; }
            PlaceholderExpansion expansion = expansions.get(identifier.toString().toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, params.toString());
            if (value == null) out.append('%').append(identifier).append(identified ? "_" : "").append(params).append('%');
            else out.append(ChatColor.translateAlternateColorCodes('&', value));
        }
        return out.toString();
    }
}
