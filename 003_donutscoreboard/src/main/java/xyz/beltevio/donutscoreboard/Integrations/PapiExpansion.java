/*
 * Exposes plugin values to PlaceholderAPI under the donutscoreboard identifier. Because persist
 * returns true, the expansion stays registered when PlaceholderAPI reloads.
 */
package xyz.beltevio.donutscoreboard.Integrations;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public class PapiExpansion extends PlaceholderExpansion {
    private final DonutScoreboard plugin;
    public PapiExpansion(DonutScoreboard plugin) { this.plugin = plugin; }
    @Override @NotNull public String getIdentifier() { return "donutscoreboard"; }
    @Override @NotNull public String getAuthor() { return "ExampleAuthor"; }
    @Override @NotNull public String getVersion() { return plugin.getDescription().getVersion(); }
    @Override public boolean persist() { return true; }
    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (params.isEmpty()) return null;
        if (params.equalsIgnoreCase("keyall")) { return plugin.getKeyallFormatted(); }
        if (params.equalsIgnoreCase("player")) { return player != null ? player.getName() : ""; }
        if (params.equalsIgnoreCase("toggle_status")) {
            // Returns an empty string when there is no player context, since there is no UUID to
            // look up.
            if (player == null) return "";
            // A player in the hidden set gets the "off" format, and everyone else gets "on".
            return plugin.getHiddenPlayers().contains(player.getUniqueId())
                ? plugin.getToggleFormatOff() : plugin.getToggleFormatOn();
        }
        return null;
    }
}
