/*
 * Dispatches the /dsb admin subcommands: handle lowercases the first argument, checks the matching
 * permission node (or the admin node) through has, and passes the sender and the full argument
 * array to one handler per subcommand, falling back to the help listing. Line edits share one
 * path: loadContext copies either the sender's world override lines or the plugin's cached global
 * lines into a LinesContext, a handler changes that copy, saveLines writes it to the world file or
 * config.yml and reloads, then refreshAllBoards redraws. Reload, reset and import re-run the same
 * loader order: settings, world overrides, groups, animations, then restart the animation ticker.
 * Outcomes are reported through plugin.sendFeedback with a sound type.
 */
package xyz.beltevio.donutscoreboard.Commands;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.Managers.ExportImportManager;
import xyz.beltevio.donutscoreboard.Managers.LineEntry;
import xyz.beltevio.donutscoreboard.Managers.ScoreboardManager;
import xyz.beltevio.donutscoreboard.Managers.WorldConfigLoader;

/**
 * Keeps only the plugin reference; settings, caches, hidden players and per-player updaters all
 * live in the plugin and its managers, so every change made here is immediately visible to the
 * rest of the plugin that reads them.
 */
public class MainCommand {

    private final DonutScoreboard plugin;

    public MainCommand(DonutScoreboard plugin) { this.plugin = plugin; }

    /**
     * Only the first word is matched case-insensitively; later words keep their case, so titles,
     * line text, patterns and names are stored as typed. With no arguments or an unknown word the
     * sender gets the help listing with no permission check, because sendInfo filters the admin
     * lines itself.
     */
    public void handle(CommandSender sender, String[] args) {
        if (args.length == 0) { sendInfo(sender); return; }
        switch (args[0].toLowerCase()) {
            case "reload"                -> { if (!has(sender, "donutscoreboard.reload"))                  return; doReload(sender); }
            case "reset"                 -> { if (!has(sender, "donutscoreboard.reset"))                   return; doReset(sender); }
            case "interval"              -> { if (!has(sender, "donutscoreboard.interval"))                return; handleInterval(sender, args); }
            case "title"                 -> { if (!has(sender, "donutscoreboard.title"))                   return; handleTitleCommand(sender, args); }
            case "line"                  -> {
                // The shadow branch is split off before the generic line check: it is refused
                // outright when ScoreboardManager reports shadows unsupported, even for admins,
                // and otherwise needs its own node donutscoreboard.line.shadow (or admin) instead
                // of donutscoreboard.line.
                if (args.length >= 2 && args[1].equalsIgnoreCase("shadow")) {
                    if (!ScoreboardManager.isShadowSupported()) {
                        plugin.sendFeedback(sender, "Shadow feature requires Minecraft 1.21.4 or newer.", DonutScoreboard.SoundType.ERROR);
                    } else {
                        if (!has(sender, "donutscoreboard.line.shadow")) return;
                        handleLineShadow(sender, args);
                    }
                } else {
                    if (!has(sender, "donutscoreboard.line")) return;
                    handleLineCommand(sender, args);
                }
            }
            case "keyall"                -> { if (!has(sender, "donutscoreboard.keyall"))                  return; handleKeyallCommand(sender, args); }
            case "world"                 -> { if (!has(sender, "donutscoreboard.world"))                   return; handleWorldCommand(sender, args); }
            case "auto-world"            -> { if (!has(sender, "donutscoreboard.auto-world"))              return; handleAutoWorldCommand(sender, args); }
            case "animation"             -> { if (!has(sender, "donutscoreboard.animation"))               return; handleAnimationCommand(sender, args); }
            case "style"                 -> { if (!has(sender, "donutscoreboard.style"))                   return; handleStyleCommand(sender, args); }
            case "toggle-placeholder"    -> { if (!has(sender, "donutscoreboard.toggle-placeholder"))      return; handleTogglePlaceholder(sender, args); }
            case "export"                -> { if (!has(sender, "donutscoreboard.export"))                  return; handleExport(sender, args); }
            case "import"                -> { if (!has(sender, "donutscoreboard.import"))                  return; handleImport(sender, args); }
            // toggle acts on a named player, so it is gated by the toggle.others node rather than
            // a plain toggle node.
            case "toggle"                -> { if (!has(sender, "donutscoreboard.toggle.others"))           return; handleToggle(sender, args); }
            case "scoreboard-numbers"    -> { if (!has(sender, "donutscoreboard.scoreboard-numbers"))      return; handleScoreboardNumbers(sender, args); }
            default                      -> sendInfo(sender);
        }
    }

    /**
     * Returns true when the sender holds either the specific node or donutscoreboard.admin. On
     * false the error feedback has already been sent, so each caller simply returns without a
     * message of its own.
     */
    private boolean has(CommandSender s, String p) {
        if (s.hasPermission(p) || s.hasPermission("donutscoreboard.admin")) return true;
        plugin.sendFeedback(s, "You don't have permission.", DonutScoreboard.SoundType.ERROR);
        return false;
    }

    // RELOAD
    public void doReload(CommandSender sender) {
        // Validation runs before reloadConfig, so the state on disk is checked before the
        // in-memory config is replaced. A non-null return is treated as the error text: boards are
        // torn down by handleConfigError and nothing else is reloaded.
        String configError = plugin.getSettingsManager().validateConfig();
        if (configError != null) {
            handleConfigError(sender, configError);
            return;
        }
        // reloadConfig can still throw on malformed YAML; ConfigErrorUtil turns the exception into
        // a readable message, which then takes the same path as a validation failure.
        try {
            plugin.reloadConfig();
        } catch (Exception e) {
            String friendly = xyz.beltevio.donutscoreboard.Utils.ConfigErrorUtil.friendlyYamlError(e);
            handleConfigError(sender, friendly);
            return;
        }

        // The disabled-world names are copied before loadSettings runs, because loadSettings may
        // change that set; the copy is the before-state used per player below. It holds only the
        // explicit list, not auto-disable patterns.
        Set<String> old = new HashSet<>(plugin.getDisabledWorlds());
        plugin.getSettingsManager().loadSettings();

        // Each loader returns null on success or an error text. These errors are reported to the
        // sender but do not abort the reload, unlike the config errors above. The ticker is
        // restarted only after the animations are loaded so it runs against the fresh set.
        String worldErr = plugin.getWorldConfigLoader().load();
        if (worldErr != null) plugin.sendFeedback(sender, worldErr, DonutScoreboard.SoundType.ERROR);
        String groupErr = plugin.getGroupConfigLoader().load();
        if (groupErr != null) plugin.sendFeedback(sender, groupErr, DonutScoreboard.SoundType.ERROR);
        String animErr  = plugin.getAnimationManager().load();
        if  (animErr  != null) plugin.sendFeedback(sender, animErr,  DonutScoreboard.SoundType.ERROR);
        plugin.getAnimationManager().startTicker();

        // Each online player is judged by the current world. Enabled before and disabled now (by
        // the list or an auto pattern) removes the board. In the old list and enabled now rebuilds
        // it. Still enabled clears the player's line cache and rebuilds. Disabled before and after
        // is left alone. Example: when world_nether leaves disabled-worlds, a player standing
        // there takes the second branch.
        for (Player p : Bukkit.getOnlinePlayers()) {
            boolean was = old.contains(p.getWorld().getName());
            boolean now = plugin.getSettingsManager().isWorldDisabled(p.getWorld()) || plugin.getAutoWorldManager().isAutoDisabled(p.getWorld());
            if (!was && now) { plugin.getScoreboardManager().removeBoard(p); }
            else if (was && !now && !plugin.getHiddenPlayers().contains(p.getUniqueId())
                    && plugin.getSettingsManager().canView(p)) {
                // The rebuild is deferred one tick through scheduleMain, so it runs after this
                // loop and after the success message. The hidden and canView checks are made now,
                // at loop time, not when the task runs.
                plugin.scheduleMain(() -> { plugin.getScoreboardManager().buildBoard(p); plugin.schedulePlayerUpdater(p); }, 1L);
            } else if (!now && !plugin.getHiddenPlayers().contains(p.getUniqueId())
                    && plugin.getSettingsManager().canView(p)) {
                // The cached lines are dropped before buildBoard so the rebuilt board reads the
                // newly loaded lines instead of the ones cached under the old settings.
                plugin.scheduleMain(() -> { plugin.getLineCache().remove(p.getUniqueId()); plugin.getScoreboardManager().buildBoard(p); plugin.schedulePlayerUpdater(p); }, 1L);
            }
        }
        plugin.sendFeedback(sender, "Config reloaded.", DonutScoreboard.SoundType.SUCCESS);
    }

    /**
     * Used when the config cannot be applied: it logs to the server log, removes the board of each
     * online player, and repeats the message to a non-console sender, since the console already
     * shows the log lines. The boards come back on a later successful doReload, where players in
     * enabled worlds fall into the rebuild branch.
     */
    private void handleConfigError(CommandSender sender, String message) {
        plugin.getLogger().warning("Config error: " + message);
        plugin.getLogger().warning("Scoreboards disabled for all players until fixed.");

        for (Player p : Bukkit.getOnlinePlayers()) {
            plugin.getScoreboardManager().removeBoard(p);
        }
        if (!(sender instanceof ConsoleCommandSender)) {
            plugin.sendFeedback(sender, "Config error: " + message, DonutScoreboard.SoundType.ERROR);
            plugin.sendFeedback(sender, "Scoreboards disabled for all players until fixed.", DonutScoreboard.SoundType.ERROR);
        }
    }

    // RESET
    public void doReset(CommandSender s) {
        // saveResource with replace set to true overwrites config.yml with the bundled default,
        // dropping all custom settings. World, group and animation files are reloaded from disk
        // but not overwritten.
        plugin.saveResource("config.yml", true);
        plugin.reloadConfig();
        plugin.getSettingsManager().validateConfig();
        plugin.getSettingsManager().loadSettings();
        plugin.getWorldConfigLoader().load();
        plugin.getGroupConfigLoader().load();
        plugin.getAnimationManager().load();
        plugin.getAnimationManager().startTicker();
        // Boards are refreshed in one call here; no board is removed or rebuilt per player as in
        // doReload.
        plugin.getScoreboardManager().refreshAllBoards();
        plugin.sendFeedback(s, "Config has been reset.", DonutScoreboard.SoundType.SUCCESS);
    }

    // INTERVAL
    private void handleInterval(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, "Usage: /dsb interval <seconds>", DonutScoreboard.SoundType.ERROR); return; }
        try {
            int s = Integer.parseInt(args[1]);
            // Accepts whole seconds from 1 to 60. The config stores seconds while
            // setUpdateInterval takes ticks at 20 per second, so 5 becomes 100; the long literal
            // keeps the product a long.
            if (s < 1 || s > 60) { plugin.sendFeedback(sender, "Must be 1-60.", DonutScoreboard.SoundType.ERROR); return; }
            plugin.getConfig().set("update-interval", s); plugin.saveConfig(); plugin.setUpdateInterval(s * 20L);
            // Each eligible player's updater is rescheduled so the new period applies at once.
            // Players who are hidden, in a disabled or auto-disabled world, or not allowed to view
            // are skipped, the same conditions doReload checks before building a board.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!plugin.getHiddenPlayers().contains(p.getUniqueId()) && !plugin.getSettingsManager().isWorldDisabled(p.getWorld())
                        && !plugin.getAutoWorldManager().isAutoDisabled(p.getWorld()) && plugin.getSettingsManager().canView(p)) {
                    plugin.schedulePlayerUpdater(p);
                }
            }
            plugin.sendFeedback(sender, "Refresh rate set to " + s + "s.", DonutScoreboard.SoundType.SUCCESS);
        } catch (NumberFormatException e) { plugin.sendFeedback(sender, "Not a number.", DonutScoreboard.SoundType.ERROR); }
    }

    // TITLE
    private void handleTitleCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, "Usage: /dsb title <edit|reset>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        // A player standing in a world that has an override edits that world's title; console
        // senders and players in worlds without an override change the global scoreboard.title.
        boolean isWorld = false; String worldName = null;
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(((Player) sender).getWorld().getName());
            if (ov != null) { isWorld = true; worldName = ((Player) sender).getWorld().getName(); }
        }

        if (action.equals("reset")) {
            if (isWorld) {
                // Resetting a world title writes the world's own name as its title, the same value
                // saveLines falls back to when no override title is found.
                plugin.getWorldConfigLoader().saveWorldTitle(worldName, worldName);
                plugin.getWorldConfigLoader().reloadWorldOverride(worldName);
            } else {
                // The global reset writes a fixed formatted title; handleStyleCommand's old layout
                // writes the same string, so both places must change together.
                plugin.getConfig().set("scoreboard.title", "&#007DFC&lD&#0088FC&lo&#0092FC&ln&#009DFC&lu&#00A8FC&lt&#00B3FC&l S&#00BDFC&lM&#00C8FC&lP");
                plugin.saveConfig();
                // After saveConfig, reloadConfig and loadSettings re-read the file so the cached
                // settings hold the new title before boards refresh.
                plugin.reloadConfig();
                plugin.getSettingsManager().loadSettings();
            }
            plugin.getScoreboardManager().refreshAllBoards();
            plugin.sendFeedback(sender, "Title reset.", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("edit")) {
            if (args.length < 3) { plugin.sendFeedback(sender, "Usage: /dsb title edit <text>", DonutScoreboard.SoundType.ERROR); return; }
            // Every word from the third argument on forms the title, joined with single spaces, so
            // title edit &aMy Server stores &aMy Server.
            String text = joinArgs(args, 2);
            if (isWorld) {
                plugin.getWorldConfigLoader().saveWorldTitle(worldName, text);
                plugin.getWorldConfigLoader().reloadWorldOverride(worldName);
            } else {
                plugin.getConfig().set("scoreboard.title", text);
                plugin.saveConfig();
                plugin.reloadConfig();
                plugin.getSettingsManager().loadSettings();
            }
            plugin.getScoreboardManager().refreshAllBoards();
            plugin.sendFeedback(sender, "Title updated.", DonutScoreboard.SoundType.SUCCESS);
        }
    }

    // LINE
    private static class LinesContext {
        /**
         * Together with worldName, chooses where saveLines writes: the named world's file when
         * true, the global config.yml when false.
         */
        boolean isWorld = false;
        String worldName = null;
        /**
         * Always a new ArrayList filled by loadContext, so changes do not touch the override
         * object or the plugin's cached lines until saveLines runs.
         */
        List<LineEntry> lines;
    }

    /**
     * The sender's current world decides the target. A player in a world with an override edits
     * that world's lines; anyone else, console included, edits the global cached lines. Because
     * the override is the only test, a player cannot edit global lines while standing in a custom
     * world.
     */
    private LinesContext loadContext(CommandSender s) {
        LinesContext ctx = new LinesContext();
        if (s instanceof Player) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(((Player) s).getWorld().getName());
            if (ov != null) {
                ctx.isWorld = true;
                ctx.worldName = ((Player) s).getWorld().getName();
                ctx.lines = new ArrayList<>(ov.lines);
                return ctx;
            }
        }
        ctx.lines = new ArrayList<>(plugin.getCachedLines());
        return ctx;
    }

    /**
     * Users give 1-based line numbers that are turned into list indexes by subtracting one. Every
     * changing branch saves first and then refreshes all boards, so the redraw sees the saved
     * list.
     */
    private void handleLineCommand(CommandSender s, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(s, "Usage: /dsb line <edit|set|delete|empty|reset|add|swap|shadow>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        // set is an alias normalized to edit before dispatch, so the usage message further down
        // also says edit.
        if (action.equals("set")) action = "edit";

        // swap parses its own arguments and loads its own context, so it returns before the
        // context here is built.
        if (action.equals("swap")) { handleSwapCommand(s, args); return; }

        LinesContext ctx = loadContext(s);

        if (action.equals("reset")) {
            // With a number, only that line's text is restored from the bundled default at the
            // same position, and the existing shadow setting is kept. For example, line reset 3
            // reads index 2 from the packaged config.yml or example world file; a position past
            // the end of the default list is reported as having no default.
            if (args.length >= 3) {
                int num; try { num = Integer.parseInt(args[2]); } catch (NumberFormatException e) { plugin.sendFeedback(s, "Not a number.", DonutScoreboard.SoundType.ERROR); return; }
                if (num < 1 || num > ctx.lines.size()) { plugin.sendFeedback(s, "Line " + num + " doesn't exist.", DonutScoreboard.SoundType.ERROR); return; }
                String defaultValue = getDefaultLineValue(ctx.isWorld, num - 1);
                if (defaultValue == null) { plugin.sendFeedback(s, "Line " + num + " has no default value.", DonutScoreboard.SoundType.ERROR); return; }
                LineEntry old = ctx.lines.get(num - 1);
                ctx.lines.set(num - 1, new LineEntry(defaultValue, old.shadow));
                saveLines(ctx);
                plugin.getScoreboardManager().refreshAllBoards();
                plugin.sendFeedback(s, "Line " + num + " reset to default.", DonutScoreboard.SoundType.SUCCESS);
            } else {
                // Without a number the whole list is reset: for a world, the scoreboard.lines
                // value of the example world file is copied into the world's file, leaving its
                // other keys; globally, config.yml is replaced entirely.
                if (ctx.isWorld) {
                    File f = plugin.getWorldConfigLoader().getWorldFile(ctx.worldName);
                    if (f.exists()) {
                        try {
                            // With replace set to false the example file is extracted only if
                            // missing, so an existing copy on disk is read as it stands. Any load
                            // or save failure is swallowed, and the override is then reloaded from
                            // whatever the file holds.
                            plugin.saveResource("custom_worlds/example.yml", false);
                            File exampleFile = new File(plugin.getDataFolder(), "custom_worlds/example.yml");
                            org.bukkit.configuration.file.YamlConfiguration exampleYaml = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(exampleFile);
                            org.bukkit.configuration.file.YamlConfiguration worldYaml = new org.bukkit.configuration.file.YamlConfiguration();
                            worldYaml.load(f);
                            worldYaml.set("scoreboard.lines", exampleYaml.get("scoreboard.lines"));
                            worldYaml.save(f);
                        } catch (Exception ignored) {}
                    }
                    plugin.getWorldConfigLoader().reloadWorldOverride(ctx.worldName);
                } else {
                    // This branch overwrites all of config.yml, not just scoreboard.lines, so
                    // every global setting returns to its default.
                    plugin.saveResource("config.yml", true);
                    plugin.reloadConfig();
                    plugin.getSettingsManager().loadSettings();
                }
                plugin.getScoreboardManager().refreshAllBoards();
                plugin.sendFeedback(s, "Lines reset.", DonutScoreboard.SoundType.SUCCESS);
            }
            return;
        }

        if (action.equals("add")) {
            // With no text a placeholder line is used. New lines are always appended at the end
            // and start with a null shadow config.
            String text = args.length >= 3 ? joinArgs(args, 2) : "&fYour text here";
            ctx.lines.add(new LineEntry(text, null));
            saveLines(ctx);
            plugin.getScoreboardManager().refreshAllBoards();
            plugin.sendFeedback(s, "Line added.", DonutScoreboard.SoundType.SUCCESS);
            return;
        }

        // The remaining actions all need a line number; the bound is the current list size, so
        // with 8 lines the valid numbers are 1 to 8.
        if (args.length < 3) { plugin.sendFeedback(s, "Usage: /dsb line " + action + " <number>", DonutScoreboard.SoundType.ERROR); return; }
        int num; try { num = Integer.parseInt(args[2]); } catch (NumberFormatException e) { plugin.sendFeedback(s, "Not a number.", DonutScoreboard.SoundType.ERROR); return; }
        if (num < 1 || num > ctx.lines.size()) { plugin.sendFeedback(s, "Line " + num + " doesn't exist.", DonutScoreboard.SoundType.ERROR); return; }
        int idx = num - 1;

        if (action.equals("edit")) {
            if (args.length < 4) { plugin.sendFeedback(s, "Usage: /dsb line edit <number> <text>", DonutScoreboard.SoundType.ERROR); return; }
            LineEntry old = ctx.lines.get(idx);
            // Text from the fourth argument on replaces the line while its existing shadow setting
            // is carried over.
            ctx.lines.set(idx, new LineEntry(joinArgs(args, 3), old.shadow));
            saveLines(ctx);
            plugin.getScoreboardManager().refreshAllBoards();
            plugin.sendFeedback(s, "Line " + num + " updated.", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("delete")) {
            ctx.lines.remove(idx);
            saveLines(ctx);
            plugin.getScoreboardManager().refreshAllBoards();
            plugin.sendFeedback(s, "Line " + num + " removed.", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("empty")) {
            LineEntry old = ctx.lines.get(idx);
            // The slot stays with an empty string as text, so the line count and the numbering of
            // later lines do not change.
            ctx.lines.set(idx, new LineEntry("", old.shadow));
            saveLines(ctx);
            plugin.getScoreboardManager().refreshAllBoards();
            plugin.sendFeedback(s, "Line " + num + " cleared.", DonutScoreboard.SoundType.SUCCESS);
        }
    }

    /**
     * Expects line shadow, then a mode and a line number: args[2] is enable or disable, args[3]
     * the number. The number is parsed and range-checked before the mode is validated, so a bad
     * mode with a bad number reports the number.
     */
    private void handleLineShadow(CommandSender s, String[] args) {
        if (args.length < 4) {
            plugin.sendFeedback(s, "Usage: /dsb line shadow <enable|disable> <line>", DonutScoreboard.SoundType.ERROR);
            return;
        }
        String sub = args[2].toLowerCase();
        int num;
        try { num = Integer.parseInt(args[3]); }
        catch (NumberFormatException e) { plugin.sendFeedback(s, "Line number must be a number.", DonutScoreboard.SoundType.ERROR); return; }

        LinesContext ctx = loadContext(s);
        if (num < 1 || num > ctx.lines.size()) { plugin.sendFeedback(s, "Line " + num + " doesn't exist.", DonutScoreboard.SoundType.ERROR); return; }
        int idx = num - 1;
        LineEntry entry = ctx.lines.get(idx);

        switch (sub) {
            case "enable": {
                // A new ShadowConfig replaces whatever shadow config the line had, while the text
                // is kept unchanged.
                LineEntry.ShadowConfig next = new LineEntry.ShadowConfig(true);
                ctx.lines.set(idx, new LineEntry(entry.text, next));
                saveLines(ctx);
                plugin.getScoreboardManager().refreshAllBoards();
                plugin.sendFeedback(s, "Shadow enabled on line " + num + ".", DonutScoreboard.SoundType.SUCCESS);
                break;
            }
            case "disable": {
                LineEntry.ShadowConfig next = new LineEntry.ShadowConfig(false);
                ctx.lines.set(idx, new LineEntry(entry.text, next));
                saveLines(ctx);
                plugin.getScoreboardManager().refreshAllBoards();
                plugin.sendFeedback(s, "Shadow disabled on line " + num + ".", DonutScoreboard.SoundType.SUCCESS);
                break;
            }
            default:
                plugin.sendFeedback(s, "Usage: /dsb line shadow <enable|disable> <line>", DonutScoreboard.SoundType.ERROR);
        }
    }

    /**
     * World saves keep the override's current title, or the world name when no override is found,
     * then reload that override so getOverride returns the new lines. Global saves write to
     * config.yml, save, reload and re-run loadSettings so the settings are re-read from disk
     * before boards refresh.
     */
    private void saveLines(LinesContext ctx) {
        if (ctx.isWorld) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(ctx.worldName);
            String title = ov != null ? ov.title : ctx.worldName;
            plugin.getWorldConfigLoader().saveWorldLines(ctx.worldName, title, ctx.lines);
            plugin.getWorldConfigLoader().reloadWorldOverride(ctx.worldName);
        } else {
            // Setting null first removes whatever was stored under the key, whether a list or a
            // section, before the serialized list is written.
            plugin.getConfig().set("scoreboard.lines", null);
            plugin.getConfig().set("scoreboard.lines", LineEntry.serializeList(ctx.lines));
            plugin.saveConfig();
            plugin.reloadConfig();
            plugin.getSettingsManager().loadSettings();
        }
    }

    /**
     * Reads the default from the resource packaged with the plugin, not the data-folder copy.
     * Returns null for a missing resource, an index outside the default list, or any read or parse
     * failure, which handleLineCommand reports as no default value.
     */
    private String getDefaultLineValue(boolean isWorld, int index) {
        String resourcePath = isWorld ? "custom_worlds/example.yml" : "config.yml";
        try (java.io.InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) return null;
            org.bukkit.configuration.file.YamlConfiguration defaults = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            Object raw = defaults.get("scoreboard.lines");
            List<LineEntry> defaultLines = LineEntry.parseList(raw);
            if (index < 0 || index >= defaultLines.size()) return null;
            return defaultLines.get(index).text;
        } catch (Exception e) {
            return null;
        }
    }

    private void handleSwapCommand(CommandSender s, String[] args) {
        // Requires the literal word with between the two numbers, for example line swap 2 with 5.
        // The context loads before parsing, so a console sender always swaps global lines.
        if (args.length < 5 || !args[3].equalsIgnoreCase("with")) { plugin.sendFeedback(s, "Usage: /dsb line swap <n> with <n>", DonutScoreboard.SoundType.ERROR); return; }
        LinesContext ctx = loadContext(s);
        int a, b; try { a = Integer.parseInt(args[2]); b = Integer.parseInt(args[4]); } catch (NumberFormatException e) { plugin.sendFeedback(s, "Not valid numbers.", DonutScoreboard.SoundType.ERROR); return; }
        // Both numbers must lie within 1 to the list size and differ; a swap of a line with itself
        // is refused.
        if (a < 1 || a > ctx.lines.size() || b < 1 || b > ctx.lines.size()) { plugin.sendFeedback(s, "Out of range.", DonutScoreboard.SoundType.ERROR); return; }
        if (a == b) { plugin.sendFeedback(s, "Same line.", DonutScoreboard.SoundType.ERROR); return; }
        // Three-step swap through tmp: with lines A, B, C, D, E, swapping 2 with 5 gives A, E, C,
        // D, B.
        LineEntry tmp = ctx.lines.get(a - 1); ctx.lines.set(a - 1, ctx.lines.get(b - 1)); ctx.lines.set(b - 1, tmp);
        saveLines(ctx);
        plugin.getScoreboardManager().refreshAllBoards();
        plugin.sendFeedback(s, "Swapped line " + a + " with " + b + ".", DonutScoreboard.SoundType.SUCCESS);
    }

    /**
     * Patterns go to AutoWorldManager as typed. This handler only edits the pattern list and does
     * not remove or build any board, whereas doReload checks isAutoDisabled for each player when
     * deciding.
     */
    private void handleAutoWorldCommand(CommandSender s, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(s, "Usage: /dsb auto-world <add|remove|list> [pattern]", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        if (action.equals("list")) {
            List<String> patterns = plugin.getAutoWorldManager().getPatterns();
            if (patterns.isEmpty()) { plugin.sendFeedback(s, "No auto-disable patterns set.", DonutScoreboard.SoundType.NOTE); return; }
            plugin.sendFeedback(s, "Auto-Disable Patterns:", DonutScoreboard.SoundType.NOTE);
            // Each pattern is sent as its own colorized message without a feedback sound, after
            // the single header line.
            for (String p : patterns) s.sendMessage(DonutScoreboard.colorizeStatic("&7- &f" + p));
        } else if (action.equals("add")) {
            if (args.length < 3) { plugin.sendFeedback(s, "Usage: /dsb auto-world add <pattern>", DonutScoreboard.SoundType.ERROR); return; }
            plugin.getAutoWorldManager().addPattern(args[2]);
            plugin.sendFeedback(s, "Pattern '" + args[2] + "' added.", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("remove")) {
            if (args.length < 3) { plugin.sendFeedback(s, "Usage: /dsb auto-world remove <pattern>", DonutScoreboard.SoundType.ERROR); return; }
            if (plugin.getAutoWorldManager().removePattern(args[2])) {
                plugin.sendFeedback(s, "Pattern '" + args[2] + "' removed.", DonutScoreboard.SoundType.SUCCESS);
            } else {
                plugin.sendFeedback(s, "Pattern not found.", DonutScoreboard.SoundType.ERROR);
            }
        } else {
            plugin.sendFeedback(s, "Usage: /dsb auto-world <add|remove|list> [pattern]", DonutScoreboard.SoundType.ERROR);
        }
    }

    private void handleAnimationCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, "Usage: /dsb animation <preview|interval|delete> <name>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();

        if (action.equals("preview")) {
            if (args.length < 3) { plugin.sendFeedback(sender, "Usage: /dsb animation preview <name>", DonutScoreboard.SoundType.ERROR); return; }
            // preview, interval and delete all confirm the name with exists first, so a missing
            // animation gets the same not found message in each case.
            if (!plugin.getAnimationManager().exists(args[2])) { plugin.sendFeedback(sender, "Animation '" + args[2] + "' not found.", DonutScoreboard.SoundType.ERROR); return; }
            String frame = plugin.getAnimationManager().previewCurrentFrame(args[2]);
            // The interval is shown in ticks with a t suffix; the current frame follows as its own
            // colorized message after the header.
            long interval = plugin.getAnimationManager().getInterval(args[2]);
            plugin.sendFeedback(sender, "Animation: " + args[2] + " | Interval: " + interval + "t | Frame: ", DonutScoreboard.SoundType.NOTE);
            sender.sendMessage(DonutScoreboard.colorizeStatic(frame));
        } else if (action.equals("interval")) {
            if (args.length < 4) { plugin.sendFeedback(sender, "Usage: /dsb animation interval <name> <ticks>", DonutScoreboard.SoundType.ERROR); return; }
            if (!plugin.getAnimationManager().exists(args[2])) { plugin.sendFeedback(sender, "Animation '" + args[2] + "' not found.", DonutScoreboard.SoundType.ERROR); return; }
            int ticks; try { ticks = Integer.parseInt(args[3]); } catch (NumberFormatException e) { plugin.sendFeedback(sender, "Not a number.", DonutScoreboard.SoundType.ERROR); return; }
            // Ticks must be a positive integer; a false return from setInterval is reported as a
            // failed save.
            if (ticks < 1) { plugin.sendFeedback(sender, "Must be at least 1.", DonutScoreboard.SoundType.ERROR); return; }
            if (plugin.getAnimationManager().setInterval(args[2], ticks)) {
                plugin.sendFeedback(sender, "Interval for '" + args[2] + "' set to " + ticks + " ticks.", DonutScoreboard.SoundType.SUCCESS);
            } else {
                plugin.sendFeedback(sender, "Failed to save.", DonutScoreboard.SoundType.ERROR);
            }
        } else if (action.equals("delete")) {
            if (args.length < 3) { plugin.sendFeedback(sender, "Usage: /dsb animation delete <name>", DonutScoreboard.SoundType.ERROR); return; }
            if (!plugin.getAnimationManager().exists(args[2])) { plugin.sendFeedback(sender, "Animation '" + args[2] + "' not found.", DonutScoreboard.SoundType.ERROR); return; }
            if (plugin.getAnimationManager().deleteAnimation(args[2])) {
                plugin.sendFeedback(sender, "Animation '" + args[2] + "' deleted.", DonutScoreboard.SoundType.SUCCESS);
            } else {
                plugin.sendFeedback(sender, "Failed to delete.", DonutScoreboard.SoundType.ERROR);
            }
        } else {
            plugin.sendFeedback(sender, "Usage: /dsb animation <preview|interval|delete> <name>", DonutScoreboard.SoundType.ERROR);
        }
    }

    //STYLE
    private void handleStyleCommand(CommandSender sender, String[] args) {
        // Replaces the global title and lines with one of two fixed layouts and removes
        // scoreboard.conditions, so any conditions set earlier are lost. World overrides are not
        // changed.
        if (args.length < 2 || (!args[1].equalsIgnoreCase("new") && !args[1].equalsIgnoreCase("old"))) {
            plugin.sendFeedback(sender, "Usage: /dsb style <new|old>", DonutScoreboard.SoundType.ERROR); return;
        }
        String style = args[1].toLowerCase();
        List<String> lines = new ArrayList<>();

        if (style.equals("new")) {
            // The new layout uses a placeholder as title instead of a fixed formatted string.
            plugin.getConfig().set("scoreboard.title", "%donutscoreboard_player%");
            lines.add("&#00FF00$ &f0");
            lines.add("&#A503FC★ &f0");
            // The escaped pair is a UTF-16 surrogate pair forming a single character that needs
            // two chars in Java source.
            lines.add("&#FF0000\uD83D\uDDE1 &f0");
            lines.add("&#FC7703☠ &f0");
            lines.add("&#FFE600⌚ &f0");
        } else {
            plugin.getConfig().set("scoreboard.title", "&#007DFC&lD&#0088FC&lo&#0092FC&ln&#009DFC&lu&#00A8FC&lt&#00B3FC&l S&#00BDFC&lM&#00C8FC&lP");
            // Single-space entries give blank rows while still being non-empty strings.
            lines.add(" ");
            lines.add("&f&#00FF00&l$ &fMoney &#00FF000");
            lines.add("&f&#A503FC★ &fShards &#A503FC0");
            lines.add("&f&#FF0000\uD83D\uDDE1 &fKills &#FF00000");
            lines.add("&f&#FC7703☠ &fDeaths &#FC77030");
            lines.add("&f&#00A6FF⌛ &fKeyall &#00A6FF%donutscoreboard_keyall%");
            lines.add("&f&#FFE600⌚ &fPlaytime &#FFE6000h 0s");
            lines.add("&#00A6FF\uD83E\uDE93 &#FFFFFFTeam &#00A6FFN/A");
            lines.add(" ");
            lines.add("&f&7NA East &7(&#00A6FF0ms&7)");
        }

        // Same clear-then-set as saveLines, but the values are plain strings instead of LineEntry
        // serialization, so no shadow data is written.
        plugin.getConfig().set("scoreboard.lines", null);
        plugin.getConfig().set("scoreboard.lines", lines);
        plugin.getConfig().set("scoreboard.conditions", null);
        plugin.saveConfig();
        plugin.reloadConfig();
        plugin.getSettingsManager().loadSettings();
        plugin.getScoreboardManager().refreshAllBoards();
        plugin.sendFeedback(sender, "Style set to " + style + ".", DonutScoreboard.SoundType.SUCCESS);
    }

    // TOGGLE-PLACEHOLDER
    private void handleTogglePlaceholder(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, "Usage: /dsb toggle-placeholder <set-true|set-false> <format>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        // Each format is written to config and also passed straight to the plugin's setter, so it
        // applies without a reload. The format is every word from the third on, joined by spaces.
        if (action.equals("set-true")) {
            if (args.length < 3) { plugin.sendFeedback(sender, "Usage: /dsb toggle-placeholder set-true <format>", DonutScoreboard.SoundType.ERROR); return; }
            String format = joinArgs(args, 2);
            plugin.getConfig().set("toggle-placeholder.format-on", format);
            plugin.saveConfig();
            plugin.setToggleFormatOn(format);
            plugin.sendFeedback(sender, "Toggle ON format set.", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("set-false")) {
            if (args.length < 3) { plugin.sendFeedback(sender, "Usage: /dsb toggle-placeholder set-false <format>", DonutScoreboard.SoundType.ERROR); return; }
            String format = joinArgs(args, 2);
            plugin.getConfig().set("toggle-placeholder.format-off", format);
            plugin.saveConfig();
            plugin.setToggleFormatOff(format);
            plugin.sendFeedback(sender, "Toggle OFF format set.", DonutScoreboard.SoundType.SUCCESS);
        } else {
            plugin.sendFeedback(sender, "Usage: /dsb toggle-placeholder <set-true|set-false> <format>", DonutScoreboard.SoundType.ERROR);
        }
    }

    // KEYALL
    private void handleKeyallCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, "Usage: /dsb keyall <time|duration|trigger>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        // trigger needs no further arguments and fires at once.
        if (action.equals("trigger")) { plugin.triggerKeyallNow(); plugin.sendFeedback(sender, "Keyall triggered.", DonutScoreboard.SoundType.SUCCESS); return; }
        if (action.equals("duration")) {
            // With no value, the current duration is shown first, then the usage message.
            if (args.length < 3) { plugin.sendFeedback(sender, "Current: " + plugin.getCountdownManager().formatTime(plugin.getKeyallDuration()), DonutScoreboard.SoundType.NOTE); plugin.sendFeedback(sender, "Usage: /dsb keyall duration <time>", DonutScoreboard.SoundType.ERROR); return; }
            int s = plugin.getCountdownManager().parseTime(joinArgs(args, 2));
            // A parsed value below 1 is rejected; the message names valid forms such as "30m" or "2h".
            if (s < 1) { plugin.sendFeedback(sender, "Not valid. Use: 30m, 2h, 1d, etc.", DonutScoreboard.SoundType.ERROR); return; }
            plugin.setKeyallDuration(s);
            // Shortening the duration clamps a running countdown to the new maximum: a countdown
            // of 7200 with a new duration of 3600 becomes 3600.
            if (plugin.getKeyallCountdown() > plugin.getKeyallDuration()) plugin.setKeyallCountdown(plugin.getKeyallDuration());
            plugin.sendFeedback(sender, "Duration set to " + plugin.getCountdownManager().formatTime(plugin.getKeyallDuration()) + ".", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("time") && args.length >= 3) {
            String timeAction = args[2].toLowerCase();
            // reset starts the countdown again at the full duration.
            if (timeAction.equals("reset")) { plugin.setKeyallCountdown(plugin.getKeyallDuration()); plugin.sendFeedback(sender, "Time reset.", DonutScoreboard.SoundType.SUCCESS); }
            else if (timeAction.equals("set") && args.length >= 4) {
                // Here zero is accepted, while duration rejects anything below 1; values above the
                // current duration are refused.
                int s = plugin.getCountdownManager().parseTime(joinArgs(args, 3));
                if (s < 0) plugin.sendFeedback(sender, "Not valid.", DonutScoreboard.SoundType.ERROR);
                else if (s > plugin.getKeyallDuration()) plugin.sendFeedback(sender, "More than duration.", DonutScoreboard.SoundType.ERROR);
                else { plugin.setKeyallCountdown(s); plugin.sendFeedback(sender, "Time set to " + plugin.getKeyallFormatted() + ".", DonutScoreboard.SoundType.SUCCESS); }
            }
        }
    }

    // WORLD
    private void handleWorldCommand(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, "Usage: /dsb world <enable|disable|list>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();
        if (action.equals("list")) {
            plugin.sendFeedback(sender, "Worlds:", DonutScoreboard.SoundType.NOTE);
            // Each loaded world gets at most one tag, in priority order: custom override, then
            // explicit disable, then an auto pattern, so a world matching several shows only the
            // first.
            for (World lw : Bukkit.getWorlds()) {
                boolean ov = plugin.getWorldConfigLoader().getOverride(lw.getName()) != null;
                boolean dis = plugin.getDisabledWorlds().contains(lw.getName());
                boolean autoDis = plugin.getAutoWorldManager().isAutoDisabled(lw.getName());
                String tag = ov ? " [custom]" : dis ? " [disabled]" : autoDis ? " [auto-disabled]" : "";
                sender.sendMessage(DonutScoreboard.colorizeStatic("&7- &f" + lw.getName() + tag));
            }
            return;
        }
        if (args.length < 3) { plugin.sendFeedback(sender, "Usage: /dsb world " + action + " <world>", DonutScoreboard.SoundType.ERROR); return; }
        // Enable and disable both need the world to be loaded, and the name is compared to the
        // disabled list exactly as typed.
        String wn = args[2]; World world = Bukkit.getWorld(wn);
        if (action.equals("disable")) {
            if (world == null) { plugin.sendFeedback(sender, "Not found.", DonutScoreboard.SoundType.ERROR); return; }
            if (plugin.getDisabledWorlds().contains(wn)) { plugin.sendFeedback(sender, "Already disabled.", DonutScoreboard.SoundType.ERROR); return; }
            // The list is persisted at once, then the board of every player currently in that
            // world is removed.
            plugin.getDisabledWorlds().add(wn); plugin.getSettingsManager().saveDisabledWorlds();
            for (Player p : world.getPlayers()) { plugin.getScoreboardManager().removeBoard(p); }
            plugin.sendFeedback(sender, "Disabled in " + wn + ".", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("enable")) {
            if (world == null) { plugin.sendFeedback(sender, "Not found.", DonutScoreboard.SoundType.ERROR); return; }
            if (!plugin.getDisabledWorlds().contains(wn)) { plugin.sendFeedback(sender, "Already enabled.", DonutScoreboard.SoundType.ERROR); return; }
            // The world is removed from the list and saved before the rebuild loop, so later
            // checks already see it as enabled.
            plugin.getDisabledWorlds().remove(wn); plugin.getSettingsManager().saveDisabledWorlds();
            // Boards are rebuilt one tick later on the main thread, and only for players who are
            // not hidden and are allowed to view, in a world no auto-disable pattern matches.
            for (Player p : world.getPlayers()) if (!plugin.getAutoWorldManager().isAutoDisabled(world) && !plugin.getHiddenPlayers().contains(p.getUniqueId()) && plugin.getSettingsManager().canView(p)) { plugin.scheduleMain(() -> { plugin.getScoreboardManager().buildBoard(p); plugin.schedulePlayerUpdater(p); }, 1L); }
            plugin.sendFeedback(sender, "Enabled in " + wn + ".", DonutScoreboard.SoundType.SUCCESS);
        }
    }

    // EXPORT & IMPORT
    private void handleExport(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, "Usage: /dsb export <create|list>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();

        if (action.equals("create")) {
            // exportToZip returns the written file or null on failure; only the file name is
            // shown.
            File exportFile = ExportImportManager.exportToZip(plugin);
            if (exportFile != null) {
                plugin.sendFeedback(sender, "Export created: " + exportFile.getName(), DonutScoreboard.SoundType.SUCCESS);
            } else {
                plugin.sendFeedback(sender, "Failed to create export.", DonutScoreboard.SoundType.ERROR);
            }
        } else if (action.equals("list")) {
            File exportsDir = new File(plugin.getDataFolder(), "exports");
            if (!exportsDir.exists()) {
                plugin.sendFeedback(sender, "No exports found.", DonutScoreboard.SoundType.ERROR);
                return;
            }
            // Only .zip files in the exports folder are listed. Sizes use integer division, so 900
            // bytes shows as 0 KB and 2560 bytes as 2 KB.
            File[] exports = exportsDir.listFiles((dir, name) -> name.endsWith(".zip"));
            if (exports == null || exports.length == 0) {
                plugin.sendFeedback(sender, "No exports found.", DonutScoreboard.SoundType.ERROR);
                return;
            }
            plugin.sendFeedback(sender, "Exports:", DonutScoreboard.SoundType.NOTE);
            for (File f : exports) {
                sender.sendMessage(DonutScoreboard.colorizeStatic("&7- &f" + f.getName() + " &8(&7" + (f.length() / 1024) + " KB&8)"));
            }
        } else {
            plugin.sendFeedback(sender, "Usage: /dsb export <create|list>", DonutScoreboard.SoundType.ERROR);
        }
    }

    private void handleImport(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.sendFeedback(sender, "Usage: /dsb import <filename>", DonutScoreboard.SoundType.ERROR);
            return;
        }
        // The filename is passed as given; null means success. On success doReload runs with the
        // same sender, so the imported files are validated and boards rebuilt, and a broken import
        // ends in the config-error path there.
        String error = ExportImportManager.importFromZip(plugin, args[1]);
        if (error == null) {
            plugin.sendFeedback(sender, "Import successful. Reloading...", DonutScoreboard.SoundType.SUCCESS);
            doReload(sender);
        } else {
            plugin.sendFeedback(sender, error, DonutScoreboard.SoundType.ERROR);
        }
    }

    // TOGGLE
    private void handleToggle(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, "Usage: /dsb toggle <player>", DonutScoreboard.SoundType.ERROR); return; }
        // Bukkit.getPlayer only finds online players. The action is chosen from isVisible, so
        // repeating the command alternates between hide and show.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { plugin.sendFeedback(sender, "Player not found.", DonutScoreboard.SoundType.ERROR); return; }
        if (plugin.isVisible(target)) {
            plugin.hideScoreboard(target);
            plugin.sendFeedback(sender, "Scoreboard hidden for " + target.getName() + ".", DonutScoreboard.SoundType.SUCCESS);
        } else {
            plugin.showScoreboard(target);
            plugin.sendFeedback(sender, "Scoreboard shown for " + target.getName() + ".", DonutScoreboard.SoundType.SUCCESS);
        }
    }

    // SCOREBOARD-NUMBERS
    private void handleScoreboardNumbers(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.sendFeedback(sender, "Usage: /dsb scoreboard-numbers <enable|disable>", DonutScoreboard.SoundType.ERROR); return; }
        String action = args[1].toLowerCase();

        if (action.equals("enable")) {
            // The manager is updated first so the change is live, then the value is written to
            // config so it persists; no reload follows.
            plugin.getScoreboardManager().setScoreboardNumbersVisible(true);
            plugin.getConfig().set("scoreboard.numbers-visible", true);
            plugin.saveConfig();
            plugin.sendFeedback(sender, "Scoreboard numbers enabled.", DonutScoreboard.SoundType.SUCCESS);
        } else if (action.equals("disable")) {
            plugin.getScoreboardManager().setScoreboardNumbersVisible(false);
            plugin.getConfig().set("scoreboard.numbers-visible", false);
            plugin.saveConfig();
            plugin.sendFeedback(sender, "Scoreboard numbers disabled.", DonutScoreboard.SoundType.SUCCESS);
        } else {
            plugin.sendFeedback(sender, "Usage: /dsb scoreboard-numbers <enable|disable>", DonutScoreboard.SoundType.ERROR);
        }
    }

    // HELP
    private void sendInfo(CommandSender sender) {
        String v = plugin.getDescription().getVersion();
        sender.sendMessage(" ");
        sender.sendMessage(DonutScoreboard.colorizeStatic("&#007DFC&lDonut&#0088FC&lS&#0092FC&lc&#009DFC&lo&#00A8FC&lr&#00B3FC&le&#00BDFC&lb&#00C8FC&lo&#00D3FC&la&#00DDFC&lr&#00E8FC&ld &8| &7v" + v + " &8| &#ECB172ExampleDev"));
        sender.sendMessage(DonutScoreboard.colorizeStatic("&7Running on: &f" + plugin.getServerVersion()));
        sender.sendMessage(" ");
        // The self toggle lines appear only when toggle.command-enabled is true, using the
        // configured alias and argument words.
        if (plugin.getConfig().getBoolean("toggle.command-enabled", false)) {
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/" + plugin.getCommandAlias() + " " + plugin.getToggleArgEnable() + " &8- &7Show scoreboard"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/" + plugin.getCommandAlias() + " " + plugin.getToggleArgDisable() + " &8- &7Hide scoreboard"));
        }
        // The admin block shows for the admin, reload, line or title nodes; holding only another
        // node such as keyall does not reveal it. The shadow lines also need shadow support plus
        // the shadow or admin node.
        if (sender.hasPermission("donutscoreboard.admin") || sender.hasPermission("donutscoreboard.reload") || sender.hasPermission("donutscoreboard.line") || sender.hasPermission("donutscoreboard.title")) {
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb reload &8- &7Reload config"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb reset &8- &7Reset config"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb interval &f<seconds> &8- &7Refresh rate"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb title edit &f<text> &8- &7Edit title"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb title reset &8- &7Reset title"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line add &f[text] &8- &7Add line"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line edit &f<n> <text> &8- &7Edit line"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line delete &f<n> &8- &7Remove line"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line empty &f<n> &8- &7Clear line"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line reset &f[n] &8- &7Reset line(s)"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line swap &f<n> &7with &f<n> &8- &7Swap lines"));
            if (ScoreboardManager.isShadowSupported() && (sender.hasPermission("donutscoreboard.line.shadow") || sender.hasPermission("donutscoreboard.admin"))) {
                sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line shadow enable &f<n> &8- &7Enable shadow"));
                sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb line shadow disable &f<n> &8- &7Disable shadow"));
            }
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb toggle &f<player> &8- &7Toggle player scoreboard"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb keyall time set &f<time> &8- &7Set time"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb keyall time reset &8- &7Reset time"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb keyall duration &f<time> &8- &7Set duration"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb keyall trigger &8- &7Fire keyall now"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb world list &8- &7List worlds"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb world disable &f<world> &8- &7Disable"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb world enable &f<world> &8- &7Enable"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb auto-world list &8- &7List patterns"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb auto-world add &f<pattern> &8- &7Add pattern"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb auto-world remove &f<pattern> &8- &7Remove pattern"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb animation preview &f<name> &8- &7Preview"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb animation interval &f<name> <ticks> &8- &7Set interval"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb animation delete &f<name> &8- &7Delete"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb style &f<new|old> &8- &7Switch layout"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb toggle-placeholder set-true &f<format> &8- &7ON format"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb toggle-placeholder set-false &f<format> &8- &7OFF format"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb scoreboard-numbers &f<enable|disable> &8- &7Toggle numbers"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb export create &8- &7Create backup"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb export list &8- &7List exports"));
            sender.sendMessage(DonutScoreboard.colorizeStatic("&7/dsb import &f<filename> &8- &7Import backup"));
        }
        sender.sendMessage(" ");
        sender.sendMessage(DonutScoreboard.colorizeStatic("&#ECB172modrinth.com/plugin/donutscoreboard"));
        sender.sendMessage(" ");
    }

    //ARGS
    public String joinArgs(String[] args, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < args.length; i++) { if (i > from) sb.append(' '); sb.append(args[i]); }
        return sb.toString();
    }
}
