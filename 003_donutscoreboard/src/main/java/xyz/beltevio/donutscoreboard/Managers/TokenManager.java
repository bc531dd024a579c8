/*
 * Expands a scoreboard line for one player. Animations are resolved first, then the plugin's own
 * placeholders, and finally PlaceholderAPI placeholders when it is enabled.
 */
package xyz.beltevio.donutscoreboard.Managers;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public class TokenManager {

    private final DonutScoreboard plugin;

    public TokenManager(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    public String applyTokens(Player player, String line) {
        if (line == null) return "";
        String r = plugin.getAnimationManager().resolve(line);
        r = r.replace("%donutscoreboard_player%",       player.getName());
        r = r.replace("%donutscoreboard_keyall%",       plugin.getKeyallFormatted());
        r = r.replace("%donutscoreboard_toggle_status%",
            plugin.getHiddenPlayers().contains(player.getUniqueId())
                ? plugin.getToggleFormatOff() : plugin.getToggleFormatOn());
        if (plugin.isPapiEnabled()) {
            // If PlaceholderAPI throws, the line is returned with only the plugin's own tokens
            // replaced.
            try { r = PlaceholderAPI.setPlaceholders(player, r); }
            catch (Exception ignored) {}
        }
        return r;
    }
}
