/*
 * Handles the plugin's admin command: it checks permissions, routes each subcommand to a handler,
 * and offers tab completion. onCommand first snapshots the sender's permissions on the sender's
 * scheduler thread, then runs execute on the global scheduler with that snapshot held in a
 * ThreadLocal, so later permission checks read the snapshot instead of the live sender. Most
 * handlers copy a value or list out of the plugin config, change the copy, save the config, and
 * then call plugin.reload, which reports success or a config error back to the sender. Animation
 * edits and exports run as storage tasks, and their results are reported from the completion
 * callback.
 */
package xyz.beltevio.donutscoreboard.command;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.common.Durations;
import xyz.beltevio.donutscoreboard.common.TextFormat;
import xyz.beltevio.donutscoreboard.config.ConfigurationService;
import xyz.beltevio.donutscoreboard.config.Settings;
import xyz.beltevio.donutscoreboard.scoreboard.NativeComponents;
import xyz.beltevio.donutscoreboard.scoreboard.packet.PacketBoards;
import xyz.beltevio.donutscoreboard.storage.AtomicFiles;
import xyz.beltevio.donutscoreboard.update.UpdateChecker;

/**
 * Stateless apart from the per-thread permission snapshot, so one instance can serve both command
 * execution and tab completion.
 */
public final class AdminCommand implements TabExecutor {
    private final DonutScoreboard plugin;

    // Permission snapshot taken on the sender's thread, used while the command runs on the global thread
    private final ThreadLocal<Set<String>> commandPermissions = new ThreadLocal<>();

    public AdminCommand(DonutScoreboard plugin) { this.plugin = plugin; }

    /**
     * Grants access if the sender has either the admin node or the specific node; on refusal it
     * messages the sender, so callers only need to skip the action.
     */
    private boolean allowed(CommandSender sender, String node) {
        if (hasPermission(sender, "donutscoreboard.admin") || hasPermission(sender, node)) return true;
        plugin.message(sender, "<red>No permission.");
        return false;
    }

    /**
     * Outside a command run, for example during tab completion, no snapshot exists and the sender
     * is asked directly; inside one, only nodes captured in onCommand can ever be true.
     */
    private boolean hasPermission(CommandSender sender, String node) {
        var snapshot = commandPermissions.get();
        return snapshot == null ? sender.hasPermission(node) : snapshot.contains(node);
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text; all usage and error
     * messages come from the handlers.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The node list must include every node that execute, info and permitted check, because
        // any node missing from the snapshot reads as not granted while the command runs.
        Runnable prepare = () -> {
            var granted = new HashSet<String>();
            for (String node : List.of("admin", "reload", "reset", "interval", "title", "line", "keyall", "world",
                "auto-world", "animation", "style", "scoreboard-numbers", "export", "import", "toggle.others")) {
                String permission = "donutscoreboard." + node;
                if (sender.hasPermission(permission)) granted.add(permission);
            }
            // Permissions are read before this hop, and the command body runs after it, on the
            // global scheduler.
            plugin.scheduler().global(() -> {
                // Set.copyOf makes the snapshot immutable, so nothing the command does can grant
                // itself a node.
                commandPermissions.set(Set.copyOf(granted));
                try { execute(sender, args); }
                finally { commandPermissions.remove(); }
            });
        };
        // Players are read on their own scheduler; other senders, such as the console, are read on
        // the global one.
        if (sender instanceof Player player) plugin.scheduler().player(player, prepare);
        else plugin.scheduler().global(prepare);
        return true;
    }

    /**
     * Runs on the global scheduler with the permission snapshot in place; the subcommand name is
     * matched case-insensitively.
     */
    private void execute(CommandSender sender, String[] args) {
        // Checked before anything else, even the info text, so no config change can interleave
        // with a running reload, reset or import.
        if (plugin.busy()) {
            plugin.message(sender, "<yellow>A configuration operation is running. Try again shortly.");
            return;
        }
        // A bare command shows the help text, and so does any unknown subcommand (the default
        // branch).
        if (args.length == 0) { info(sender); return; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> { if (allowed(sender, "donutscoreboard.reload")) reloaded(sender, "<green>Reloaded."); }
            case "reset" -> { if (allowed(sender, "donutscoreboard.reset")) plugin.resetConfig(error ->
                reportReload(sender, "<green>Config reset; previous file backed up.", error)); }
            case "interval" -> { if (allowed(sender, "donutscoreboard.interval")) interval(sender, args); }
            case "title" -> { if (allowed(sender, "donutscoreboard.title")) title(sender, "default", args, 1); }
            case "line" -> { if (allowed(sender, "donutscoreboard.line")) line(sender, "default", args, 1); }
            case "keyall" -> { if (allowed(sender, "donutscoreboard.keyall")) keyall(sender, args); }
            case "world" -> { if (allowed(sender, "donutscoreboard.world")) world(sender, args); }
            case "auto-world" -> { if (allowed(sender, "donutscoreboard.auto-world")) autoWorld(sender, args); }
            case "animation" -> { if (allowed(sender, "donutscoreboard.animation")) animation(sender, args); }
            case "style" -> { if (allowed(sender, "donutscoreboard.style")) style(sender, args); }
            case "scoreboard-numbers" -> { if (allowed(sender, "donutscoreboard.scoreboard-numbers")) numbers(sender, args); }
            case "export" -> { if (allowed(sender, "donutscoreboard.export")) export(sender, args); }
            case "import" -> { if (allowed(sender, "donutscoreboard.import")) importZip(sender, args); }
            // The subcommand is "toggle", but it requires the toggle.others node, matching the
            // mapping in permitted.
            case "toggle" -> { if (allowed(sender, "donutscoreboard.toggle.others")) toggleOther(sender, args); }
            // Board, status and debug have no node of their own and need full admin.
            case "board" -> { if (allowed(sender, "donutscoreboard.admin")) board(sender, args); }
            case "status", "debug" -> { if (allowed(sender, "donutscoreboard.admin")) debug(sender); }
            default -> info(sender);
        }
    }

    /**
     * Everyone sees the name line and the /sb hint; the admin usage lines are shown only to
     * holders of the admin node, not to holders of individual subcommand nodes.
     */
    private void info(CommandSender sender) {
        plugin.message(sender, "<gradient:#007DFC:#00E8FC><bold>DonutScoreboard</bold></gradient> <gray>2.1");
        plugin.message(sender, "<gray>/sb [enable|disable] <white>Toggle your scoreboard");
        if (!hasPermission(sender, "donutscoreboard.admin")) return;
        plugin.message(sender, "<gray>/dsb reload <white>Validate and reload without replacing valid settings on failure");
        plugin.message(sender, "<gray>/dsb board list <white>Show board selection order and conditions");
        plugin.message(sender, "<gray>/dsb board <id> title edit <text>");
        plugin.message(sender, "<gray>/dsb board <id> line add|edit|delete|empty|reset|swap");
        plugin.message(sender, "<gray>/dsb interval <seconds> | world list|enable|disable <world>");
        plugin.message(sender, "<gray>/dsb keyall time set <1h30m> | duration <time> | trigger");
        plugin.message(sender, "<gray>/dsb animation preview|interval|delete <name> [ticks]");
        plugin.message(sender, "<gray>/dsb export create|list | import <filename> | status");
        plugin.message(sender, "<gray>/dsb reset <white>Restore defaults after backing up your config");
    }

    /**
     * Stores the new update interval in seconds and reloads so that it takes effect.
     */
    private void interval(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.message(sender, "<red>Usage: /dsb interval <seconds>"); return; }
        try {
            double seconds = Double.parseDouble(args[1]);
            // Accepts 0.05 to 60 inclusive; NaN and infinities fail isFinite, and out-of-range
            // values reuse the parse-failure path, so "0.01", "abc" and "NaN" all give the same
            // message.
            if (!Double.isFinite(seconds) || seconds < 0.05 || seconds > 60) throw new NumberFormatException();
            plugin.getConfig().set("update-interval", seconds);
            plugin.saveConfig();
            reloaded(sender, "<green>Interval set to " + seconds + "s.");
        } catch (Exception e) { plugin.message(sender, "<red>Interval must be 0.05-60 seconds."); }
    }

    /**
     * Saved edits are applied through plugin.reload; the callback gets null on success or an error
     * string, which reportReload turns into the reply.
     */
    private void reloaded(CommandSender sender, String success) {
        plugin.reload(error -> reportReload(sender, success, error));
    }

    /**
     * On failure the message states that the previous settings remain, which is what the reload
     * path reports through a non-null error.
     */
    private void reportReload(CommandSender sender, String success, String error) {
        plugin.message(sender, error == null
            ? success
            : "<red>Config error: " + error + " <gray>(previous settings kept)");
    }

    /**
     * Reads the config.yml bundled in the plugin jar as UTF-8; returns null if the resource is
     * absent or fails to load, and callers must handle that.
     */
    private YamlConfiguration resourceDefaults() {
        var defaults = new YamlConfiguration();
        try (var in = plugin.getResource("config.yml")) {
            if (in == null) return null;
            try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                defaults.load(reader);
            }
            return defaults;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the bundled lines for the given board id, falling back to the bundled default
     * board's lines; null only when the bundled config can't be read.
     */
    private List<?> defaultLines(String id) {
        var defaults = resourceDefaults();
        if (defaults == null) return null;
        var lines = defaults.getList("scoreboards." + id + ".lines");
        return lines != null ? lines : defaults.getList("scoreboards.default.lines");
    }

    /**
     * Same fallback chain as defaultLines, ending in the literal "DonutScoreboard" so a title
     * reset always has a value.
     */
    private String defaultTitle(String id) {
        var defaults = resourceDefaults();
        if (defaults == null) return "DonutScoreboard";
        String title = defaults.getString("scoreboards." + id + ".title");
        if (title == null) title = defaults.getString("scoreboards.default.title");
        return title == null ? "DonutScoreboard" : title;
    }

    /**
     * Null when the id has no section under scoreboards; the title and line handlers treat that as
     * an unknown board.
     */
    private ConfigurationSection boardSection(String id) {
        return plugin.getConfig().getConfigurationSection("scoreboards." + id);
    }

    /**
     * start is the index of the action word: 1 for "/dsb title ..." and 3 for "/dsb board <id>
     * title ...". The shortcut commands always target the board with id "default".
     */
    private void title(CommandSender sender, String id, String[] args, int start) {
        var b = boardSection(id);
        if (b == null) { plugin.message(sender, "<red>Unknown board: " + id); return; }
        if (args.length > start && args[start].equalsIgnoreCase("reset")) {
            b.set("title", defaultTitle(id));
            plugin.saveConfig();
            reloaded(sender, "<green>Title reset.");
            return;
        }
        // Edit needs at least one word after it; the remaining arguments are joined with single
        // spaces, so "title edit My  Server" stores "My Server".
        if (args.length > start + 1 && args[start].equalsIgnoreCase("edit")) {
            b.set("title", String.join(" ", Arrays.copyOfRange(args, start + 1, args.length)));
            plugin.saveConfig();
            reloaded(sender, "<green>Title updated.");
            return;
        }
        plugin.message(sender, "<red>Usage: title edit <text> | title reset");
    }

    /**
     * Returns a mutable copy, so edits touch the config only when the result is written back with
     * b.set.
     */
    private List<Object> lines(ConfigurationSection b) {
        var raw = b.getList("lines");
        return raw == null ? new ArrayList<>() : new ArrayList<>(raw);
    }

    /**
     * Line numbers in commands are 1-based and converted to 0-based indexes; a bad index or a
     * missing argument throws and is answered by the catch with one generic message.
     */
    private void line(CommandSender sender, String id, String[] args, int start) {
        var b = boardSection(id);
        if (b == null) { plugin.message(sender, "<red>Unknown board: " + id); return; }
        if (args.length <= start) { plugin.message(sender, "<red>Usage: line add|edit|delete|empty|reset|swap ..."); return; }
        var lines = lines(b);
        String action = args[start].toLowerCase(Locale.ROOT);
        try {
            switch (action) {
                // Takes every word after "add"; "line add" with nothing after it appends an empty
                // line.
                case "add" -> lines.add(String.join(" ", Arrays.copyOfRange(args, start + 1, args.length)));
                case "edit", "set" -> {
                    // "edit 3 Hello world" gives index 2 and the text "Hello world".
                    int i = Integer.parseInt(args[start + 1]) - 1;
                    String text = String.join(" ", Arrays.copyOfRange(args, start + 2, args.length));
                    setLine(lines, i, text);
                }
                // List.remove(int) is used because the argument is an int, so this removes by
                // position and not by value.
                case "delete" -> lines.remove(Integer.parseInt(args[start + 1]) - 1);
                case "empty" -> setLine(lines, Integer.parseInt(args[start + 1]) - 1, "");
                case "swap" -> {
                    var indexes = new ArrayList<Integer>();
                    for (int i = start + 1; i < args.length && indexes.size() < 2; i++)
                        if (args[i].matches("\\d+")) indexes.add(Integer.parseInt(args[i]) - 1);
                    if (indexes.size() < 2) throw new IllegalArgumentException("two line numbers required");
                    int first = indexes.get(0), second = indexes.get(1);
                    var tmp = lines.get(first); lines.set(first, lines.get(second)); lines.set(second, tmp);
                }
                // Writes the bundled lines directly and returns early, so the 15-line cap below is
                // not applied to them.
                case "reset" -> {
                    var defaults = defaultLines(id);
                    if (defaults == null) { plugin.message(sender, "<red>Could not reset lines."); return; }
                    b.set("lines", defaults);
                    plugin.saveConfig();
                    reloaded(sender, "<green>Lines reset.");
                    return;
                }
                default -> { plugin.message(sender, "<red>Unknown line action."); return; }
            }
            // Checked against the edited copy before saving, so a rejected add leaves the saved
            // lines unchanged.
            if (lines.size() > 15) { plugin.message(sender, "<red>A scoreboard can have at most 15 lines."); return; }
            b.set("lines", lines);
            plugin.saveConfig();
            reloaded(sender, "<green>Lines updated.");
        } catch (Exception e) { plugin.message(sender, "<red>Invalid line number or arguments."); }
    }

    /**
     * Lines may be plain strings or maps. For a map, all other keys are kept and only "text" is
     * replaced, in a fresh LinkedHashMap with string keys, so a line stored as {text, condition}
     * keeps its condition.
     */
    private void setLine(List<Object> lines, int index, String text) {
        var old = lines.get(index);
        if (old instanceof Map<?, ?> map) {
            var copy = new LinkedHashMap<String, Object>();
            map.forEach((k, v) -> copy.put(String.valueOf(k), v));
            copy.put("text", text);
            lines.set(index, copy);
        } else lines.set(index, text);
    }

    /**
     * Only the duration subcommand is saved to the config; "time set", "time reset" and "trigger"
     * act on the live countdown.
     */
    private void keyall(CommandSender sender, String[] args) {
        if (args.length >= 4 && args[1].equalsIgnoreCase("time") && args[2].equalsIgnoreCase("set")) {
            // Zero is accepted here, but Durations.parseSeconds results below zero are refused as
            // invalid.
            long seconds = Durations.parseSeconds(args[3]);
            if (seconds < 0) { plugin.message(sender, "<red>Invalid time."); return; }
            plugin.countdown().setRemaining(seconds);
            plugin.message(sender, "<green>Keyall time set.");
            return;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("time") && args[2].equalsIgnoreCase("reset")) {
            // Restarts the countdown at its full configured duration.
            plugin.countdown().setRemaining(plugin.countdown().duration());
            plugin.message(sender, "<green>Keyall reset.");
            return;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("duration")) {
            long seconds = Durations.parseSeconds(args[2]);
            // A duration must be positive; it is saved to the config and also pushed straight into
            // the running countdown, with no reload.
            if (seconds <= 0) { plugin.message(sender, "<red>Invalid duration."); return; }
            plugin.getConfig().set("keyall-duration", seconds);
            plugin.saveConfig();
            plugin.countdown().setDuration(seconds);
            plugin.message(sender, "<green>Keyall duration set.");
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("trigger")) {
            plugin.countdown().fire();
            plugin.message(sender, "<green>Keyall triggered.");
            return;
        }
        plugin.message(sender, "<red>Usage: keyall time set <time> | time reset | duration <time> | trigger");
    }

    /**
     * List reports from the loaded settings. Enable and disable edit the disabled-worlds config
     * list by exact, case-sensitive name, then reload.
     */
    private void world(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
            for (World w : Bukkit.getWorlds())
                plugin.message(sender, "<gray>" + w.getName() + ": "
                    + (plugin.settings().disabledWorlds().contains(w.getName()) ? "<red>disabled" : "<green>enabled"));
            return;
        }
        if (args.length >= 3) {
            var list = new ArrayList<>(plugin.getConfig().getStringList("disabled-worlds"));
            // Disable adds the name only if absent, so repeated commands leave no duplicates;
            // enable removes only the first matching entry.
            if (args[1].equalsIgnoreCase("disable")) { if (!list.contains(args[2])) list.add(args[2]); }
            else if (args[1].equalsIgnoreCase("enable")) list.remove(args[2]);
            else { plugin.message(sender, "<red>Usage: world list|enable|disable <world>"); return; }
            plugin.getConfig().set("disabled-worlds", list);
            plugin.saveConfig();
            reloaded(sender, "<green>World updated.");
            return;
        }
        plugin.message(sender, "<red>Usage: world list|enable|disable <world>");
    }

    /**
     * Same pattern as world, but on auto-disable-worlds entries, which the usage calls patterns;
     * list prints the raw config entries comma-separated.
     */
    private void autoWorld(CommandSender sender, String[] args) {
        var list = new ArrayList<>(plugin.getConfig().getStringList("auto-disable-worlds"));
        if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
            plugin.message(sender, "<gray>" + String.join(", ", list));
            return;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("add")) {
            if (!list.contains(args[2])) list.add(args[2]);
        } else if (args.length >= 3 && args[1].equalsIgnoreCase("remove")) list.remove(args[2]);
        else { plugin.message(sender, "<red>Usage: auto-world list|add|remove <pattern>"); return; }
        plugin.getConfig().set("auto-disable-worlds", list);
        plugin.saveConfig();
        reloaded(sender, "<green>Auto-world updated.");
    }

    /**
     * Preview needs no name validation and only renders the animation's frame for the current
     * plugin tick; interval and delete rewrite animations.yml.
     */
    private void animation(CommandSender sender, String[] args) {
        if (args.length >= 3 && args[1].equalsIgnoreCase("preview")) {
            String frame = plugin.animations().frame(args[2], plugin.tick());
            plugin.message(sender, frame == null ? "<red>Unknown animation." : frame);
            return;
        }
        // Names are limited to letters, digits, underscore and hyphen before they are used as a
        // YAML path below.
        if (args.length < 3 || !args[2].matches("[A-Za-z0-9_-]+")) { plugin.message(sender, "<red>Usage: animation preview|interval|delete <name> [ticks]"); return; }
        // Exact argument counts tell the forms apart: interval needs a tick count (4 args), delete
        // must have none (3 args).
        boolean interval = args[1].equalsIgnoreCase("interval") && args.length == 4;
        boolean delete = args[1].equalsIgnoreCase("delete") && args.length == 3;
        if (!interval && !delete) { plugin.message(sender, "<red>Usage: animation preview|interval|delete <name> [ticks]"); return; }
        long ticks;
        // The tick count must be at least 1, so "interval fire 0" is refused. For delete the value
        // is unused, and the placeholder 1 just satisfies the check.
        try { ticks = interval ? Long.parseLong(args[3]) : 1L; if (ticks < 1) throw new NumberFormatException(); }
        catch (NumberFormatException e) { plugin.message(sender, "<red>Interval must be a positive number of ticks."); return; }
        // Loads, edits and writes animations.yml in a storage task; any exception there, including
        // an unknown name, arrives as the failure in whenComplete.
        plugin.storage().submit(() -> {
            var file = new File(plugin.getDataFolder(), "animations.yml");
            var yaml = new YamlConfiguration();
            yaml.load(file);
            String path = "animations." + args[2];
            if (!yaml.isConfigurationSection(path)) throw new IllegalArgumentException("Unknown animation");
            if (delete) yaml.set(path, null); else yaml.set(path + ".interval", ticks);
            // The edited YAML goes through ConfigurationService.animations before the write, so if
            // that call throws, the file is never rewritten.
            ConfigurationService.animations(yaml);
            AtomicFiles.write(file.toPath(), yaml.saveToString().getBytes(StandardCharsets.UTF_8));
            return null;
        }).whenComplete((ignored, failure) -> {
            if (failure != null) plugin.message(sender, "<red>Could not update animation: " + failure.getMessage());
            else plugin.reload(error -> reportReload(sender, "<green>Animation updated.", error));
        });
    }

    /**
     * Replaces the default board's title and all of its lines with one of two built-in presets;
     * other boards are untouched.
     */
    private void style(CommandSender sender, String[] args) {
        if (args.length < 2 || !(args[1].equalsIgnoreCase("new") || args[1].equalsIgnoreCase("old"))) {
            plugin.message(sender, "<red>Usage: /dsb style <new|old>");
            return;
        }
        var b = boardSection("default");
        if (b == null) { plugin.message(sender, "<red>Default board missing."); return; }
        if (args[1].equalsIgnoreCase("new")) {
            b.set("title", "DonutScoreboard");
            b.set("lines", List.of("<#00FF00>$ <white>0", "<#A503FC>★ <white>0", "<#FF0000>⚔ <white>0",
                "<#FC7703>☠ <white>0", "<#FFE600>⌚ <white>0"));
        } else {
            b.set("title", "<gradient:#007DFC:#00E8FC><bold>DonutSMP</bold></gradient>");
            b.set("lines", List.of(" ", "<#00FF00><bold>$</bold> <white>Money <#00FF00>0",
                "<#A503FC>★ <white>Shards <#A503FC>0", "<#FF0000>🗡 <white>Kills <#FF0000>0",
                "<#FC7703>☠ <white>Deaths <#FC7703>0", "<#00A6FF>⌛ <white>Keyall <#00A6FF>%donutscoreboard_keyall_countdown%",
                "<#FFE600>⌚ <white>Playtime <#FFE600>0", "<#00A6FF>🪓 <white>Team <#00A6FF>0", " ", "<gray>NA East <gray>(<#00A6FF>%ping%ms<gray>)"));
        }
        plugin.saveConfig();
        reloaded(sender, "<green>Style set to " + args[1] + ".");
    }

    /**
     * Sets numbers-visible on every board directly under scoreboards, then reloads once.
     */
    private void numbers(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.message(sender, "<red>Usage: scoreboard-numbers <enable|disable>"); return; }
        if (!args[1].equalsIgnoreCase("enable") && !args[1].equalsIgnoreCase("disable")) {
            plugin.message(sender, "<red>Usage: scoreboard-numbers <enable|disable>"); return;
        }
        boolean visible = args[1].equalsIgnoreCase("enable");
        var boards = plugin.getConfig().getConfigurationSection("scoreboards");
        if (boards != null) for (String id : boards.getKeys(false)) boards.set(id + ".numbers-visible", visible);
        plugin.saveConfig();
        reloaded(sender, "<green>Scoreboard numbers " + (visible ? "enabled" : "disabled") + ".");
    }

    /**
     * Both list and create run as storage tasks, and their replies are sent from the completion
     * callbacks.
     */
    private void export(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
            plugin.storage().submit(() -> {
                Path folder = plugin.getDataFolder().toPath().resolve("exports");
                // A missing exports folder counts as no exports and is not an error.
                if (!Files.isDirectory(folder)) return List.<String>of();
                try (var files = Files.list(folder)) {
                    // Only file names ending in .zip are listed, sorted by name.
                    return files.filter(path -> path.getFileName().toString().endsWith(".zip"))
                        .map(path -> path.getFileName().toString())
                        .sorted()
                        .toList();
                }
            }).whenComplete((files, failure) -> {
                if (failure != null) {
                    plugin.message(sender, "<red>Could not list exports.");
                } else if (files.isEmpty()) {
                    plugin.message(sender, "<gray>No exports.");
                } else {
                    files.forEach(name -> plugin.message(sender, "<gray>" + name));
                }
            });
        } else if (args.length >= 2 && args[1].equalsIgnoreCase("create")) {
            // The task's result is a Path, so the reply shows only the file name, not the full
            // path.
            plugin.storage().submit(() -> plugin.storage().export())
                .whenComplete((zip, failure) -> plugin.message(sender, failure == null ? "<green>Exported " + zip.getFileName() : "<red>Export failed."));
        } else {
            plugin.message(sender, "<red>Usage: export create|list");
        }
    }

    /**
     * Exactly one argument, the file name; the import and its reply go through plugin.importData
     * with the same error-callback contract as reload.
     */
    private void importZip(CommandSender sender, String[] args) {
        if (args.length != 2) { plugin.message(sender, "<red>Usage: /dsb import <filename>"); return; }
        plugin.importData(args[1], error -> reportReload(sender, "<green>Imported; previous data backed up.", error));
    }

    private void toggleOther(CommandSender sender, String[] args) {
        if (args.length < 2) { plugin.message(sender, "<red>Usage: /dsb toggle <player>"); return; }
        // Needs an exact, online player name.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) { plugin.message(sender, "<red>Player not found."); return; }
        // Runs on the target's scheduler. The visibility passed is the target's current hidden
        // state, which flips it, and the confirmation is sent without waiting for that task.
        plugin.scheduler().player(target, () -> plugin.setVisible(target, plugin.isHidden(target.getUniqueId()), true));
        plugin.message(sender, "<green>Toggled " + target.getName() + ".");
    }

    /**
     * List shows every board id with its condition, blank if unset. Edits need at least four
     * arguments, e.g. "board pvp title edit Hi" gives id "pvp" with the action at index 3.
     */
    private void board(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
            var boards = plugin.getConfig().getConfigurationSection("scoreboards");
            if (boards != null) for (String id : boards.getKeys(false))
                plugin.message(sender, "<gray>" + id + ": <white>" + boards.getString(id + ".condition", ""));
            return;
        }
        if (args.length >= 4) {
            String id = args[1];
            if (args[2].equalsIgnoreCase("title")) { title(sender, id, args, 3); return; }
            if (args[2].equalsIgnoreCase("line")) { line(sender, id, args, 3); return; }
        }
        plugin.message(sender, "<red>Usage: board list | board <id> title|line ...");
    }

    /**
     * Each value is concatenated as-is, so a null shows as the word "null".
     */
    private void debug(CommandSender sender) {
        plugin.message(sender, "<gray>Version: <white>" + plugin.getDescription().getVersion());
        plugin.message(sender, "<gray>Active boards: <white>" + plugin.boards().activeCount());
        plugin.message(sender, "<gray>PlaceholderAPI: <white>" + plugin.papi());
        plugin.message(sender, "<gray>Configuration: <white>" + plugin.configVersion());
        plugin.message(sender, "<gray>Storage error: <white>" + plugin.storage().error());
        plugin.message(sender, "<gray>Configuration error: <white>" + plugin.configError());
        plugin.message(sender, "<gray>Renderer error: <white>" + plugin.boards().error());
        plugin.message(sender, "<gray>Native text bridge: <white>" + NativeComponents.error());
        plugin.message(sender, "<gray>Packet bridge: <white>" + PacketBoards.supported());
        plugin.message(sender, "<gray>Packet error: <white>" + PacketBoards.error());
        plugin.message(sender, "<gray>Rendered text cache: <white>" + TextFormat.cacheSize());
        plugin.message(sender, "<gray>Experimental server: <white>" + plugin.experimentalServer());
        plugin.message(sender, "<gray>Update: <white>" + UpdateChecker.status());
    }

    /**
     * Runs outside execute, so hasPermission falls back to live checks on the sender.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 0) return List.of();
        if (args.length == 1) {
            var commands = List.of("help", "reload", "reset", "interval", "title", "line", "keyall", "world",
                "auto-world", "animation", "style", "scoreboard-numbers", "export", "import", "toggle", "board", "debug", "status");
            // "help" is always offered; every other subcommand is offered only if permitted allows
            // it.
            return filter(commands.stream().filter(sub -> sub.equals("help") || permitted(sender, sub)).toList(), args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Completes nothing beyond the first argument for a subcommand the sender can't use; an
        // unknown subcommand maps to a node under its own name.
        if (!permitted(sender, sub)) return List.of();
        List<String> options = List.of();
        if (sub.equals("board")) {
            if (args.length == 2) {
                // Board ids come from the loaded settings, not the raw config, so unsaved or
                // invalid boards are not suggested; "list" is added as an extra choice.
                var boards = new ArrayList<>(plugin.settings().boards().stream().map(Settings.Board::id).toList());
                boards.add("list");
                options = boards;
            } else if (args.length == 3) options = List.of("title", "line");
            else if (args.length == 4) options = args[2].equalsIgnoreCase("title")
                ? List.of("edit", "reset")
                : List.of("add", "edit", "delete", "empty", "reset", "swap");
        } else if (args.length == 2) options = switch (sub) {
            case "title" -> List.of("edit", "reset");
            case "line" -> List.of("add", "edit", "delete", "empty", "reset", "swap");
            case "keyall" -> List.of("time", "duration", "trigger");
            case "world" -> List.of("list", "enable", "disable");
            case "auto-world" -> List.of("list", "add", "remove");
            case "animation" -> List.of("preview", "interval", "delete");
            case "style" -> List.of("new", "old");
            case "scoreboard-numbers" -> List.of("enable", "disable");
            case "export" -> List.of("create", "list");
            // Suggests the names of online players for the target of toggle.
            case "toggle" -> Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            default -> List.of();
        };
        else if (args.length == 3) options = switch (sub) {
            // The third word is completed only after "time", offering set or reset.
            case "keyall" -> args[1].equalsIgnoreCase("time") ? List.of("set", "reset") : List.of();
            // Names come from the loaded animations, for all three animation actions.
            case "animation" -> List.copyOf(plugin.animations().all().keySet());
            case "world" -> Bukkit.getWorlds().stream().map(WorldInfo::getName).toList();
            case "auto-world" -> plugin.settings().autoDisableWorlds();
            default -> List.of();
        };
        // Only the word being typed is completed.
        return filter(options, args[args.length - 1]);
    }

    /**
     * Mirrors the node mapping in execute: board, status and debug need admin, toggle needs
     * toggle.others, and the rest use their own name.
     */
    private boolean permitted(CommandSender sender, String sub) {
        String node = switch (sub) {
            case "board", "status", "debug" -> "admin";
            case "toggle" -> "toggle.others";
            default -> sub;
        };
        return hasPermission(sender, "donutscoreboard.admin") || hasPermission(sender, "donutscoreboard." + node);
    }

    /**
     * Case-insensitive prefix match; an empty token matches every option.
     */
    private List<String> filter(List<String> options, String token) {
        String t = token.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(t)).toList();
    }
}
