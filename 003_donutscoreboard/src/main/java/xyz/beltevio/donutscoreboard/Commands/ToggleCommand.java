/*
 * Provides a command under a configurable alias with which a player shows or hides their own
 * scoreboard. register builds a Command at runtime and adds it to the server's command map through
 * reflection, with "donutscoreboard" as the fallback prefix, and execution delegates to handle.
 * handle picks the target state from the argument or flips the current one, updates the shared
 * hidden-players set and the per-player caches, and defers the board change by one tick onto the
 * main thread. It then saves the toggles and sends the configured chat, action bar, sound and
 * title feedback. tabComplete and testPermissionSilent both require the toggle.command-enabled
 * flag and the toggle permission.
 */
package xyz.beltevio.donutscoreboard.Commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;

public class ToggleCommand {

    private final DonutScoreboard plugin;

    public ToggleCommand(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    public void register(String alias) {
        try {
            // getCommandMap is looked up reflectively on the server's runtime class. If the lookup
            // or registration throws, the exception is swallowed and the alias is simply not
            // registered.
            Object commandMap = Bukkit.getServer().getClass().getMethod("getCommandMap").invoke(Bukkit.getServer());
            // The usage text is built from the configured enable and disable words at registration
            // time. It does not follow later changes to those words.
            Command cmd = new Command(alias, "", "/" + alias + " [" + plugin.getToggleArgEnable() + "|" + plugin.getToggleArgDisable() + "]", Collections.emptyList()) {
                @Override
                public boolean execute(CommandSender sender, String lbl, String[] args) {
                    handle(sender, args);
                    // Always returns true, so Bukkit never prints the usage text, even when handle
                    // rejects the call.
                    return true;
                }

                public List<String> tabComplete(CommandSender sender, String lbl, String[] args) {
                    if (!plugin.getConfig().getBoolean("toggle.command-enabled", false)) return Collections.emptyList();
                    // The console and other non-player senders get no suggestions.
                    if (!(sender instanceof Player) || !sender.hasPermission("donutscoreboard.toggle")) return Collections.emptyList();
                    if (args.length == 1) {
                        List<String> r = new ArrayList<>();
                        for (String o : Arrays.asList(plugin.getToggleArgEnable(), plugin.getToggleArgDisable())) {
                            if (o.startsWith(args[0].toLowerCase())) r.add(o);
                        }
                        return r;
                    }
                    return Collections.emptyList();
                }

                // While the config flag is off, this returns false even for holders of the
                // permission, so the command counts as not permitted.
                public boolean testPermissionSilent(CommandSender target) {
                    return plugin.getConfig().getBoolean("toggle.command-enabled", false) && target.hasPermission("donutscoreboard.toggle");
                }
            };
            commandMap.getClass().getMethod("register", String.class, Command.class).invoke(commandMap, "donutscoreboard", cmd);
        } catch (Exception e) {
        }
    }

    public void handle(CommandSender sender, String[] args) {
        // A non-player sender, or a disabled command, ends silently with no message; only a
        // missing permission produces feedback.
        if (!(sender instanceof Player)) return;
        if (!plugin.getConfig().getBoolean("toggle.command-enabled", false)) return;
        if (!sender.hasPermission("donutscoreboard.toggle")) {
            plugin.sendFeedback(sender, "You don't have permission to use this command.", DonutScoreboard.SoundType.ERROR);
            return;
        }
        Player player = (Player) sender;
        UUID id = player.getUniqueId();
        if (!plugin.getSettingsManager().canView(player)) {
            plugin.sendFeedback(player, "You don't have permission to view the scoreboard.", DonutScoreboard.SoundType.ERROR);
            return;
        }
        // An argument matching neither configured word flips the state. A hidden player gets
        // enable=true and a visible one gets enable=false.
        boolean enable;
        if (args.length >= 1 && args[0].equalsIgnoreCase(plugin.getToggleArgEnable())) {
            enable = true;
        } else if (args.length >= 1 && args[0].equalsIgnoreCase(plugin.getToggleArgDisable())) {
            enable = false;
        } else {
            enable = plugin.getHiddenPlayers().contains(id);
        }
        // Only enabling is refused in disabled or auto-disabled worlds; hiding the board is always
        // allowed.
        if (enable && plugin.getSettingsManager().isWorldDisabled(player.getWorld())) {
            plugin.sendFeedback(player, "Scoreboard is disabled in this world.", DonutScoreboard.SoundType.ERROR);
            return;
        }
        if (enable && plugin.getAutoWorldManager().isAutoDisabled(player.getWorld())) {
            plugin.sendFeedback(player, "Scoreboard is auto-disabled in this world.", DonutScoreboard.SoundType.ERROR);
            return;
        }
        String section = enable ? "toggle.enable" : "toggle.disable";
        String defaultChat = enable ? "You have enabled scoreboard." : "You have disabled scoreboard.";
        String rawChatMsg = plugin.getConfig().getString(section + ".chat-message", defaultChat);
        // When no action bar text is configured, the chat text is reused.
        String rawBarMsg = plugin.getConfig().getString(section + ".actionbar-message", rawChatMsg);
        if (enable) {
            // Asking to enable when already visible, or to disable when already hidden at 359,
            // returns without saving or any feedback.
            if (!plugin.getHiddenPlayers().contains(id)) return;
            plugin.getHiddenPlayers().remove(id);
            // The board is built and the per-player updater started one tick later, on the main
            // thread.
            plugin.scheduleMain(() -> {
                plugin.getScoreboardManager().buildBoard(player);
                plugin.schedulePlayerUpdater(player);
            }, 1L);
        } else {
            if (plugin.getHiddenPlayers().contains(id)) return;
            plugin.getHiddenPlayers().add(id);
            // The per-player task is cancelled and the board, interval and line-cache entries are
            // dropped before the main scoreboard is restored. This leaves no per-player scoreboard
            // state behind for this player.
            plugin.cancelAndRemoveTask(id);
            plugin.getPlayerBoards().remove(id);
            plugin.getPlayerEffectiveIntervals().remove(id);
            plugin.getLineCache().remove(id);
            plugin.scheduleMain(() -> {
                try {
                    player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
                } catch (Exception ignored) {
                }
            }, 1L);
        }
        // The save is reached only after a real state change. Chat, action bar and sound are on by
        // default; the title is off, with fade-in 10, stay 40 and fade-out 10 when unset.
        plugin.getSettingsManager().saveToggles();
        if (plugin.getConfig().getBoolean(section + ".chat-enabled", true) && rawChatMsg != null) {
            player.sendMessage(DonutScoreboard.PREFIX + DonutScoreboard.colorizeStatic(rawChatMsg));
        }
        if (plugin.getConfig().getBoolean(section + ".actionbar-enabled", true) && rawBarMsg != null) {
            plugin.sendActionBar(player, DonutScoreboard.colorizeStatic(rawBarMsg));
        }
        if (plugin.getConfig().getBoolean(section + ".sound-enabled", true)) {
            plugin.playSound(player, plugin.getConfig().getString(section + ".sound", "ENTITY_EXPERIENCE_ORB_PICKUP"));
        }
        if (plugin.getConfig().getBoolean(section + ".title-enabled", false)) {
            plugin.sendTitle(player, DonutScoreboard.colorizeStatic(plugin.getConfig().getString(section + ".title-message", "")), DonutScoreboard.colorizeStatic(plugin.getConfig().getString(section + ".subtitle-message", "")), plugin.getConfig().getInt(section + ".title-fade-in", 10), plugin.getConfig().getInt(section + ".title-stay", 40), plugin.getConfig().getInt(section + ".title-fade-out", 10));
        }
    }
}
