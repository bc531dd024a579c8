/*
 * Lets a player toggle their own scoreboard after checking the configured toggle permission. With
 * no argument it flips the current state; the configured enable and disable words set the state
 * directly. It then applies the visibility and sends the matching feedback, and refuses non-player
 * senders.
 */
package xyz.beltevio.donutscoreboard.command;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public final class ToggleCommand {
    private ToggleCommand() {
    }

    /**
     * Every path returns true, so usage and permission errors come only from plugin.message.
     */
    public static boolean handle(DonutScoreboard plugin, CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            if (!player.hasPermission(plugin.settings().togglePermission())) {
                plugin.message(sender, "<red>No permission.");
                return true;
            }
            boolean visible;
            if (args.length == 0) {
                // isHidden used as the new visibility flips the state, so a hidden board becomes
                // visible.
                visible = plugin.isHidden(player.getUniqueId());
            } else if (args[0].equalsIgnoreCase(plugin.settings().argEnable())) {
                visible = true;
            } else if (args[0].equalsIgnoreCase(plugin.settings().argDisable())) {
                visible = false;
            } else {
                plugin.message(sender, "<red>Usage: /sb [enable|disable]");
                return true;
            }
            plugin.setVisible(player, visible, true);
            plugin.feedback(player, visible ? plugin.settings().enableFeedback() : plugin.settings().disableFeedback());
            return true;
        }
        plugin.message(sender, "<red>Only players can toggle their scoreboard.");
        return true;
    }
}
