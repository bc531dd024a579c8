/*
 * Handles the player scoreboard toggle command on the game server. handle rejects a disabled
 * command or a non-player sender at once. The remaining checks (busy state, permission, arguments)
 * and the change run later inside a task given to plugin.scheduler().player. The change itself is
 * made through plugin.setVisible, followed by configurable feedback.
 */
package xyz.beltevio.donutscoreboard.command;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public final class ToggleCommand {
    private ToggleCommand() {}

    public static boolean handle(DonutScoreboard plugin, CommandSender sender, String[] args) {
        if (!plugin.settings().toggleCommandEnabled()) {
            plugin.message(sender, "<red>The scoreboard toggle command is disabled.");
            return true;
        }
        if (!(sender instanceof Player player)) { plugin.message(sender, "<red>Only players can toggle their scoreboard."); return true; }
        // handle always returns true, so the usage, permission and result messages come only from
        // execute and never from the caller.
        plugin.scheduler().player(player, () -> execute(plugin, player, args));
        return true;
    }

    private static void execute(DonutScoreboard plugin, Player player, String[] args) {
        CommandSender sender = player;
        // While the plugin reports busy, the toggle is refused rather than queued; the player must
        // retry.
        if (plugin.busy()) { plugin.message(sender, "<yellow>A configuration operation is running. Try again shortly."); return; }
        if (!player.hasPermission(plugin.settings().togglePermission())) { plugin.message(sender, "<red>No permission."); return; }
        // More than one argument is a usage error, just like an unknown word.
        if (args.length > 1) {
            plugin.message(sender, "<red>Usage: /" + plugin.settings().toggleCommand() + " ["
                    + plugin.settings().argEnable() + "|" + plugin.settings().argDisable() + "]");
            return;
        }
        boolean visible;
        if (args.length == 0) {
            // No argument flips the state: being hidden now means the new value is visible.
            visible = plugin.isHidden(player.getUniqueId());
        } else if (args[0].equalsIgnoreCase(plugin.settings().argEnable())) {
            visible = true;
        } else if (args[0].equalsIgnoreCase(plugin.settings().argDisable())) {
            visible = false;
        } else {
            plugin.message(sender, "<red>Usage: /" + plugin.settings().toggleCommand() + " ["
                    + plugin.settings().argEnable() + "|" + plugin.settings().argDisable() + "]");
            return;
        }
        plugin.setVisible(player, visible, true);
        plugin.feedback(player, visible ? plugin.settings().enableFeedback() : plugin.settings().disableFeedback());
    }
}
