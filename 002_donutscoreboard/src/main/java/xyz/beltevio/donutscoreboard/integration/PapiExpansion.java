package xyz.beltevio.donutscoreboard.integration;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

/**
 * Offers the plugin's tokens to PlaceholderAPI as %donutscoreboard_<token>%.
 */
public final class PapiExpansion extends PlaceholderExpansion {

    private final DonutScoreboard plugin;

    public PapiExpansion(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "donutscoreboard";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Stays registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * The params are handed to the tokens as they are. Adding the "donutscoreboard_" prefix again
     * would send unknown keys back through PlaceholderAPI into this expansion. Only online players
     * have tokens; null leaves the placeholder unreplaced.
     */
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (!(player instanceof Player online)) {
            return null;
        }
        return plugin.tokens(online).get(params);
    }
}
