/*
 * Resolves placeholder tokens for one player, using the placeholder definitions from a settings
 * snapshot. apply hands text to a Placeholders instance with this object as the resolver, and that
 * instance calls back into value and get. value answers permission: and world: tests itself and
 * sends every other token through get. get matches the lowercased key against animations, proxy
 * data and built-in player and server values. Vault values, and any key it does not recognise, go
 * to PlaceholderAPI. When nothing resolves a token, a %-wrapped token becomes an empty string and
 * any other token is returned unchanged.
 */
package xyz.beltevio.donutscoreboard.manager;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.common.Conditions;
import xyz.beltevio.donutscoreboard.common.Durations;
import xyz.beltevio.donutscoreboard.common.Placeholders;
import xyz.beltevio.donutscoreboard.platform.ProxyBridge;
import xyz.beltevio.donutscoreboard.platform.Settings;

public final class Tokens implements Placeholders.Resolver, Conditions.Context {

    private final DonutScoreboard plugin;
    private final Player player;
    private final Settings.Snapshot settings;
    private final Placeholders placeholders;

    public Tokens(DonutScoreboard plugin, Player player, Settings.Snapshot settings) {
        this.plugin = plugin;
        this.player = player;
        this.settings = settings;
        this.placeholders = new Placeholders(settings.placeholders());
    }

    public String apply(String input) {
        return placeholders.apply(input, this);
    }

    @Override
    public boolean permission(String node) {
        return player.hasPermission(node);
    }

    @Override
    public boolean world(String name) {
        return player.getWorld().getName().equalsIgnoreCase(name);
    }

    @Override
    public String value(String token) {
        // The prefix checks here are case-sensitive, unlike get; substring(11) skips
        // "permission:", so "permission:vip.fly" tests "vip.fly" and yields "true" or "false".
        if (token.startsWith("permission:")) return Boolean.toString(permission(token.substring(11)));
        if (token.startsWith("world:")) return Boolean.toString(world(token.substring(6)));
        String key = Placeholders.strip(token);
        String value = get(key);
        if (value != null) return value;
        // An unresolved %-wrapped token is blanked so the raw placeholder is not shown; plain text
        // tokens come back as they were.
        if (token.startsWith("%") && token.endsWith("%")) return "";
        return token;
    }

    /** Normalized key to value. Animations and PlaceholderAPI pass through here too. */
    @Override
    public String get(String rawKey) {
        // Locale.ROOT keeps matching independent of the server locale; rawKey keeps its case for
        // animation names and PlaceholderAPI lookups.
        String key = rawKey.toLowerCase(Locale.ROOT);
        if (key.startsWith("animation:") || key.startsWith("anim:")) {
            // The name comes from rawKey, so case is kept: "anim: Rainbow " gives "Rainbow", whose
            // frame is chosen by the plugin's current tick.
            String name = rawKey.substring(rawKey.indexOf(':') + 1).trim();
            String frame = plugin.animations().frame(name, plugin.tick());
            return frame == null ? "" : frame;
        }
        if (key.startsWith("proxy_")) {
            ProxyBridge.Data data = plugin.proxy().data(player.getUniqueId());
            // With no proxy data for this player every proxy_ key is blank; an unknown proxy_ key
            // yields null and is not passed on to PlaceholderAPI.
            if (data == null) return "";
            return switch (key) {
                case "proxy_server" -> data.server();
                case "proxy_online" -> Integer.toString(data.online());
                case "proxy_ping" -> Integer.toString(data.ping());
                case "proxy_server_count" -> Integer.toString(data.servers());
                default -> null;
            };
        }
        return switch (key) {
            case "player", "player_name", "donutscoreboard_player" -> player.getName();
            case "ping", "donutscoreboard_ping" -> Integer.toString(player.getPing());
            case "world" -> player.getWorld().getName();
            case "online", "donutscoreboard_online" -> Integer.toString(Bukkit.getOnlinePlayers().size());
            case "max_players" -> Integer.toString(Bukkit.getMaxPlayers());
            // Health is rounded to a whole number, so 19.5 shows as 20.
            case "health" -> Long.toString(Math.round(player.getHealth()));
            case "food" -> Integer.toString(player.getFoodLevel());
            case "level" -> Integer.toString(player.getLevel());
            case "money", "balance", "vault_eco_balance" -> {
                String v = plugin.vault().balance(player, false);
                // If Vault gives no balance, PlaceholderAPI is asked with the original key, which
                // may also give null.
                yield v != null ? v : papi(rawKey);
            }
            case "money_formatted", "vault_eco_balance_formatted" -> {
                String v = plugin.vault().balance(player, true);
                yield v != null ? v : papi(rawKey);
            }
            case "group", "vault_group" -> {
                String v = plugin.vault().group(player);
                if (!v.isEmpty()) yield v;
                // The fallback always asks for vault_group, whichever alias matched.
                String fallback = papi("vault_group");
                yield fallback == null ? "" : fallback;
            }
            case "date", "donutscoreboard_date" -> LocalDate.now().format(settings.dateFormat());
            case "time" -> LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            // PLAY_ONE_MINUTE counts ticks, so dividing by 20 gives seconds: 72000 ticks become
            // 3600 seconds before formatting.
            case "playtime" -> Durations.format(player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20L);
            case "kills" -> Integer.toString(player.getStatistic(Statistic.PLAYER_KILLS));
            case "deaths" -> Integer.toString(player.getStatistic(Statistic.DEATHS));
            case "keyall", "donutscoreboard_keyall" -> plugin.countdown().formatted();
            case "toggle_status", "donutscoreboard_toggle_status" -> plugin.isHidden(player.getUniqueId())
                    ? settings.toggleOff() : settings.toggleOn();
            case "scoreboard_name", "donutscoreboard_scoreboard_name" -> plugin.boards().activeBoard(player.getUniqueId());
            case "scoreboard_visible", "donutscoreboard_scoreboard_visible" -> plugin.isHidden(player.getUniqueId())
                    ? "Disabled" : "Enabled";
            default -> papi(rawKey);
        };
    }

    /**
     * Returns null when PlaceholderAPI is disabled, when the expansion returns the token unchanged
     * (nothing handled it), or when the call throws; callers then try their own fallback.
     */
    private String papi(String key) {
        if (!plugin.papi()) return null;
        try {
            String token = "%" + key + "%";
            String value = PlaceholderAPI.setPlaceholders(player, token);
            return token.equals(value) ? null : value;
        } catch (Exception ignored) {
            return null;
        }
    }
}
