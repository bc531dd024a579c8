package xyz.beltevio.donutscoreboard.integration;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

/**
 * The plug-in's own placeholders, registered once per identifier: %<id>_keyall_countdown%,
 * %<id>_scoreboard_name% (the board shown, empty if none) and %<id>_scoreboard_visible%.
 */
public final class PapiExpansion extends PlaceholderExpansion {
    private final DonutScoreboard plugin;
    private final String identifier;

    public PapiExpansion(DonutScoreboard plugin, String identifier) { this.plugin = plugin; this.identifier = identifier; }

    @Override public String getIdentifier() { return identifier; }
    @Override public String getAuthor() { return "ExampleAuthor"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    /** Kept across PlaceholderAPI reloads; the plug-in unregisters it on disable. */
    @Override public boolean persist() { return true; }

    /** Unknown parameters, and player ones without a player, give null (left to PlaceholderAPI). */
    @Override public String onRequest(OfflinePlayer player, String params) {
        if (params.equalsIgnoreCase("keyall_countdown")) return plugin.countdown().formatted();
        if (player == null) return null;
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "scoreboard_name" -> plugin.boards().activeBoard(player.getUniqueId());
            case "scoreboard_visible" -> plugin.isHidden(player.getUniqueId()) ? "Disabled" : "Enabled";
            default -> null;
        };
    }
}
