/*
 * Runs the plugin's admin command. onCommand lowercases the first argument, checks either the
 * blanket admin node or a node for that subcommand, and passes control to one private handler per
 * subcommand. Most handlers change the in-memory config (or animations.yml), save it, and then
 * call reloaded, which reloads the plugin and reports either success or the error the plugin
 * recorded. The top-level title and line subcommands and "board <id>" share the same handlers,
 * with a different board id and argument offset. Export and import run through the plugin
 * scheduler's async method.
 */
package xyz.beltevio.donutscoreboard.command;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.common.Durations;

public final class AdminCommand implements TabExecutor {
    private final DonutScoreboard plugin;

    public AdminCommand(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true when the sender has the blanket admin node or the given node. Otherwise it
     * sends the refusal message itself, so callers only skip the action on false. The board and
     * debug subcommands pass the admin node itself, so only that node unlocks them.
     */
    private boolean allowed(CommandSender sender, String node) {
        if (sender.hasPermission("donutscoreboard.admin") || sender.hasPermission(node)) {
            return true;
        }
        plugin.message(sender, "<red>No permission.");
        return false;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command shows the help text, and so does any unknown subcommand through the
        // default branch.
        if (args.length == 0) {
            info(sender);
            return true;
        }
        // Locale.ROOT keeps matching independent of the server locale; under a Turkish locale, for
        // example, "LINE" would otherwise lowercase to a dotless-i form and miss the "line" case.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> { if (allowed(sender, "donutscoreboard.reload")) reloaded(sender, "<green>Reloaded."); }
            // saveResource with replace set to true overwrites config.yml in the data folder with
            // the bundled copy before the reload picks it up.
            case "reset" -> { if (allowed(sender, "donutscoreboard.reset")) { plugin.saveResource("config.yml", true); reloaded(sender, "<green>Config reset."); } }
            case "interval" -> { if (allowed(sender, "donutscoreboard.interval")) interval(sender, args); }
            case "title" -> { if (allowed(sender, "donutscoreboard.title")) title(sender, "default", args, 1); }
            case "line" -> { if (allowed(sender, "donutscoreboard.line")) line(sender, "default", args, 1); }
            case "keyall" -> { if (allowed(sender, "donutscoreboard.keyall")) keyall(sender, args); }
            case "world" -> { if (allowed(sender, "donutscoreboard.world")) world(sender, args); }
            case "auto-world" -> { if (allowed(sender, "donutscoreboard.auto-world")) autoWorld(sender, args); }
            case "animation" -> { if (allowed(sender, "donutscoreboard.animation")) animation(sender, args); }
            case "style" -> { if (allowed(sender, "donutscoreboard.style")) style(sender, args); }
            case "toggle-placeholder" -> { if (allowed(sender, "donutscoreboard.toggle-placeholder")) togglePlaceholder(sender, args); }
            case "scoreboard-numbers" -> { if (allowed(sender, "donutscoreboard.scoreboard-numbers")) numbers(sender, args); }
            case "export" -> { if (allowed(sender, "donutscoreboard.export")) export(sender, args); }
            case "import" -> { if (allowed(sender, "donutscoreboard.import")) importZip(sender, args); }
            case "toggle" -> { if (allowed(sender, "donutscoreboard.toggle.others")) toggleOther(sender, args); }
            case "board" -> { if (allowed(sender, "donutscoreboard.admin")) board(sender, args); }
            case "debug" -> { if (allowed(sender, "donutscoreboard.admin")) debug(sender); }
            default -> info(sender);
        }
        // Returning true on every path stops Bukkit from also printing the plugin.yml usage
        // string, since each handler sends its own usage message.
        return true;
    }

    private void info(CommandSender sender) {
        plugin.message(sender, "<gradient:#007DFC:#00E8FC><bold>DonutScoreboard</bold></gradient> <gray>2.0");
        plugin.message(sender, "<gray>/dsb reload | reset | interval | title | line | keyall | world | auto-world | animation | style | export | import | toggle | board | debug");
    }

    private void interval(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.message(sender, "<red>Usage: /dsb interval <seconds>");
            return;
        }
        try {
            // parseDouble accepts forms such as "1.5" or "2e0", so the range check below does the
            // real validation.
            double seconds = Double.parseDouble(args[1]);
            // Out-of-range values are routed into the same catch as unparsable input, so both give
            // one message. Example: "0.01", "NaN" and "abc" are all refused.
            if (!Double.isFinite(seconds) || seconds < 0.05 || seconds > 60) {
                throw new NumberFormatException();
            }
            plugin.getConfig().set("update-interval", seconds);
            plugin.saveConfig();
            reloaded(sender, "<green>Interval set to " + seconds + "s.");
        } catch (Exception e) {
            plugin.message(sender, "<red>Interval must be 0.05-60 seconds.");
        }
    }

    /**
     * configError is read after reload, so it reflects this reload. Callers save the config before
     * calling, which means the file on disk keeps the edit even when the reload reports an error
     * and the old settings stay live.
     */
    private void reloaded(CommandSender sender, String success) {
        plugin.reload();
        String error = plugin.configError();
        if (error != null) {
            plugin.message(sender, "<red>Config error: " + error + " <gray>(previous settings kept)");
        } else {
            plugin.message(sender, success);
        }
    }

    /**
     * Parses the config.yml bundled in the plugin jar again on each call. It returns null when the
     * resource is absent, and also when reading or parsing fails, because every exception becomes
     * null.
     */
    private YamlConfiguration resourceDefaults() {
        YamlConfiguration defaults = new YamlConfiguration();
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                defaults.load(reader);
            }
            return defaults;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks up the board's lines in the bundled defaults and falls back to the default board's
     * lines. The result is still null when neither list exists or the resource could not be read,
     * and line reset reports that case as a failure.
     */
    private List<?> defaultLines(String id) {
        YamlConfiguration defaults = resourceDefaults();
        if (defaults == null) {
            return null;
        }
        List<?> lines = defaults.getList("scoreboards." + id + ".lines");
        return lines != null ? lines : defaults.getList("scoreboards.default.lines");
    }

    /**
     * Uses the same fallback chain as defaultLines, but ends at the literal "DonutScoreboard"
     * rather than null, so title reset always has a value to write.
     */
    private String defaultTitle(String id) {
        YamlConfiguration defaults = resourceDefaults();
        if (defaults == null) {
            return "DonutScoreboard";
        }
        String title = defaults.getString("scoreboards." + id + ".title");
        if (title == null) {
            title = defaults.getString("scoreboards.default.title");
        }
        return title == null ? "DonutScoreboard" : title;
    }

    /**
     * Returns null for a board id that is not under "scoreboards", and both title and line report
     * that as an unknown board.
     */
    private ConfigurationSection boardSection(String id) {
        return plugin.getConfig().getConfigurationSection("scoreboards." + id);
    }

    /**
     * "reset" is checked first. "edit" needs at least one word after it, and every remaining
     * argument is joined with spaces; for example, args ["title","edit","My","Board"] with start 1
     * gives the title "My Board".
     */
    private void title(CommandSender sender, String id, String[] args, int start) {
        ConfigurationSection b = boardSection(id);
        if (b == null) {
            plugin.message(sender, "<red>Unknown board: " + id);
            return;
        }
        if (args.length > start && args[start].equalsIgnoreCase("reset")) {
            b.set("title", defaultTitle(id));
            plugin.saveConfig();
            reloaded(sender, "<green>Title reset.");
            return;
        }
        if (args.length > start + 1 && args[start].equalsIgnoreCase("edit")) {
            b.set("title", String.join(" ", Arrays.copyOfRange(args, start + 1, args.length)));
            plugin.saveConfig();
            reloaded(sender, "<green>Title updated.");
            return;
        }
        plugin.message(sender, "<red>Usage: title edit <text> | title reset");
    }

    /**
     * Copies the list into a mutable ArrayList so edits happen on the copy and reach the config
     * only through b.set. A missing list becomes an empty one, so "add" works on a board with no
     * lines.
     */
    private List<Object> lines(ConfigurationSection b) {
        List<?> raw = b.getList("lines");
        return raw == null ? new ArrayList<>() : new ArrayList<>(raw);
    }

    /**
     * Line numbers in the arguments are 1-based and are converted with "- 1". A non-numeric
     * number, a missing argument or an index out of range all throw, and the catch below turns
     * every such failure into one generic message with nothing saved.
     */
    private void line(CommandSender sender, String id, String[] args, int start) {
        ConfigurationSection b = boardSection(id);
        if (b == null) {
            plugin.message(sender, "<red>Unknown board: " + id);
            return;
        }
        if (args.length <= start) {
            plugin.message(sender, "<red>Usage: line add|edit|delete|empty|reset|swap ...");
            return;
        }
        List<Object> lines = lines(b);
        String action = args[start].toLowerCase(Locale.ROOT);
        try {
            switch (action) {
                // With no text after "add", copyOfRange gives an empty array, so an empty line is
                // appended.
                case "add" -> lines.add(String.join(" ", Arrays.copyOfRange(args, start + 1, args.length)));
                case "edit", "set" -> {
                    // Example: "edit 3 hello world" gives index 2 and the text "hello world".
                    int i = Integer.parseInt(args[start + 1]) - 1;
                    String text = String.join(" ", Arrays.copyOfRange(args, start + 2, args.length));
                    setLine(lines, i, text);
                }
                case "delete" -> lines.remove(Integer.parseInt(args[start + 1]) - 1);
                case "empty" -> setLine(lines, Integer.parseInt(args[start + 1]) - 1, "");
                case "swap" -> {
                    List<Integer> indexes = new ArrayList<>();
                    for (int i = start + 1; i < args.length && indexes.size() < 2; i++) {
                        if (args[i].matches("\\d+")) {
                            indexes.add(Integer.parseInt(args[i]) - 1);
                        }
                    }
                    if (indexes.size() < 2) {
                        throw new IllegalArgumentException("two line numbers required");
                    }
                    int first = indexes.get(0), second = indexes.get(1);
                    Object tmp = lines.get(first);
                    lines.set(first, lines.get(second));
                    lines.set(second, tmp);
                }
                // Replaces the whole list with the bundled defaults and returns early, so it skips
                // the 15-line check and the write-back below.
                case "reset" -> {
                    List<?> defaults = defaultLines(id);
                    if (defaults == null) {
                        plugin.message(sender, "<red>Could not reset lines.");
                        return;
                    }
                    b.set("lines", defaults);
                    plugin.saveConfig();
                    reloaded(sender, "<green>Lines reset.");
                    return;
                }
                default -> {
                    plugin.message(sender, "<red>Unknown line action.");
                    return;
                }
            }
            // The limit is checked on the edited copy. When it is exceeded nothing is written, and
            // the config keeps its previous lines.
            if (lines.size() > 15) {
                plugin.message(sender, "<red>A scoreboard can have at most 15 lines.");
                return;
            }
            b.set("lines", lines);
            plugin.saveConfig();
            reloaded(sender, "<green>Lines updated.");
        } catch (Exception e) {
            plugin.message(sender, "<red>Invalid line number or arguments.");
        }
    }

    // Map entries keep their other keys; only the text is replaced.
    @SuppressWarnings("unchecked")
    private void setLine(List<Object> lines, int index, String text) {
        // get throws for an index out of range, and the exception propagates to the catch in line.
        // The new LinkedHashMap keeps the entry's key order, and the put changes the copy rather
        // than the map held in the list.
        Object old = lines.get(index);
        if (old instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) map);
            copy.put("text", text);
            lines.set(index, copy);
        } else {
            lines.set(index, text);
        }
    }

    /**
     * The branches are tried in order. "time set" needs four arguments and accepts zero, while
     * "duration" rejects anything not above zero; in both, a negative result from parseSeconds
     * counts as invalid input.
     */
    private void keyall(CommandSender sender, String[] args) {
        if (args.length >= 4 && args[1].equalsIgnoreCase("time") && args[2].equalsIgnoreCase("set")) {
            long seconds = Durations.parseSeconds(args[3]);
            if (seconds < 0) {
                plugin.message(sender, "<red>Invalid time.");
                return;
            }
            // Only the live countdown changes here; nothing is written to the config and no reload
            // happens.
            plugin.countdown().setRemaining(seconds);
            plugin.message(sender, "<green>Keyall time set.");
            return;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("time") && args[2].equalsIgnoreCase("reset")) {
            // Rewinds the countdown to the full duration it currently holds.
            plugin.countdown().setRemaining(plugin.countdown().duration());
            plugin.message(sender, "<green>Keyall reset.");
            return;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("duration")) {
            long seconds = Durations.parseSeconds(args[2]);
            if (seconds <= 0) {
                plugin.message(sender, "<red>Invalid duration.");
                return;
            }
            // The duration is both persisted and pushed to the live countdown, so it takes effect
            // without a reload.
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

    private void world(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
            for (World w : Bukkit.getWorlds()) {
                // Reads the disabled worlds from the loaded settings rather than the raw config,
                // so the list reflects the last successful reload. Names are compared exactly as
                // stored.
                plugin.message(sender, "<gray>" + w.getName() + ": " + (plugin.settings().disabledWorlds().contains(w.getName()) ? "<red>disabled" : "<green>enabled"));
            }
            return;
        }
        if (args.length >= 3) {
            // Works on a copy of the config list. Disable skips duplicates, and enabling a name
            // that is not listed changes nothing but still saves and reloads. The name is not
            // checked against loaded worlds.
            List<String> list = new ArrayList<>(plugin.getConfig().getStringList("disabled-worlds"));
            if (args[1].equalsIgnoreCase("disable")) {
                if (!list.contains(args[2])) {
                    list.add(args[2]);
                }
            } else if (args[1].equalsIgnoreCase("enable")) {
                list.remove(args[2]);
            } else {
                plugin.message(sender, "<red>Usage: world list|enable|disable <world>");
                return;
            }
            plugin.getConfig().set("disabled-worlds", list);
            plugin.saveConfig();
            reloaded(sender, "<green>World updated.");
            return;
        }
        plugin.message(sender, "<red>Usage: world list|enable|disable <world>");
    }

    private void autoWorld(CommandSender sender, String[] args) {
        // Shows raw config values, so an empty list prints an empty gray line. Add skips
        // duplicates, and remove matches the entry text exactly.
        List<String> list = new ArrayList<>(plugin.getConfig().getStringList("auto-disable-worlds"));
        if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
            plugin.message(sender, "<gray>" + String.join(", ", list));
            return;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("add")) {
            if (!list.contains(args[2])) {
                list.add(args[2]);
            }
        } else if (args.length >= 3 && args[1].equalsIgnoreCase("remove")) {
            list.remove(args[2]);
        } else {
            plugin.message(sender, "<red>Usage: auto-world list|add|remove <pattern>");
            return;
        }
        plugin.getConfig().set("auto-disable-worlds", list);
        plugin.saveConfig();
        reloaded(sender, "<green>Auto-world updated.");
    }

    private void animation(CommandSender sender, String[] args) {
        if (args.length >= 3 && args[1].equalsIgnoreCase("preview")) {
            // The preview renders the frame for the plugin's current tick; a null frame means the
            // name is unknown.
            String frame = plugin.animations().frame(args[2], plugin.tick());
            plugin.message(sender, frame == null ? "<red>Unknown animation." : frame);
            return;
        }
        File file = new File(plugin.getDataFolder(), "animations.yml");
        // Edits animations.yml in the data folder directly. loadConfiguration yields an empty
        // configuration when the file is missing, so a save can create the file.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        if (args.length >= 4 && args[1].equalsIgnoreCase("interval")) {
            try {
                // A non-numeric tick count or a failed save ends in the catch, and nothing is
                // reloaded.
                yaml.set("animations." + args[2] + ".interval", Long.parseLong(args[3]));
                yaml.save(file);
                reloaded(sender, "<green>Animation interval updated.");
            } catch (Exception e) {
                plugin.message(sender, "<red>Could not update animation.");
            }
            return;
        }
        if (args.length >= 3 && args[1].equalsIgnoreCase("delete")) {
            try {
                // Setting the path to null removes the animation's section. An unknown name still
                // saves and reloads.
                yaml.set("animations." + args[2], null);
                yaml.save(file);
                reloaded(sender, "<green>Animation deleted.");
            } catch (Exception e) {
                plugin.message(sender, "<red>Could not delete animation.");
            }
            return;
        }
        plugin.message(sender, "<red>Usage: animation preview|interval|delete <name> [ticks]");
    }

    private void style(CommandSender sender, String[] args) {
        if (args.length >= 2 && (args[1].equalsIgnoreCase("new") || args[1].equalsIgnoreCase("old"))) {
            // Only the default board is changed. Its title and lines are overwritten with one of
            // two fixed presets, and its other keys are left as they were.
            ConfigurationSection b = boardSection("default");
            if (b == null) {
                plugin.message(sender, "<red>Default board missing.");
                return;
            }
            if (args[1].equalsIgnoreCase("new")) {
                b.set("title", "%player%");
                b.set("lines", List.of(
                        "<#00FF00>$ <white>%vault_eco_balance_formatted%",
                        "<#A503FC>★ <white>%vault_eco_balance_formatted%",
                        "<#FF0000>⚔ <white>%kills%",
                        "<#FC7703>☠ <white>%deaths%",
                        "<#FFE600>⌚ <white>%playtime%"
                ));
            } else {
                b.set("title", "<gradient:#007DFC:#00E8FC><bold>DonutSMP</bold></gradient>");
                b.set("lines", List.of(
                        " ",
                        "<#00FF00><bold>$</bold> <white>Money <#00FF00>%vault_eco_balance_formatted%",
                        "<#A503FC>★ <white>Shards <#A503FC>0",
                        "<#FF0000>🗡 <white>Kills <#FF0000>%kills%",
                        "<#FC7703>☠ <white>Deaths <#FC7703>%deaths%",
                        "<#00A6FF>⌛ <white>Keyall <#00A6FF>%keyall%",
                        "<#FFE600>⌚ <white>Playtime <#FFE600>%playtime%",
                        "<#00A6FF>🪓 <white>Team <#00A6FF>%group%",
                        " ",
                        "<gray>NA East <gray>(<#00A6FF>%ping%ms<gray>)"
                ));
            }
            plugin.saveConfig();
            reloaded(sender, "<green>Style set to " + args[1] + ".");
            return;
        }
        plugin.message(sender, "<red>Usage: /dsb style <new|old>");
    }

    private void togglePlaceholder(CommandSender sender, String[] args) {
        if (args.length >= 3 && args[1].equalsIgnoreCase("set-true")) {
            // Every argument after set-true or set-false is joined with spaces to form the stored
            // format string.
            plugin.getConfig().set("toggle-placeholder.format-on", String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        } else if (args.length >= 3 && args[1].equalsIgnoreCase("set-false")) {
            plugin.getConfig().set("toggle-placeholder.format-off", String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        } else {
            plugin.message(sender, "<red>Usage: toggle-placeholder set-true|set-false <format>");
            return;
        }
        plugin.saveConfig();
        reloaded(sender, "<green>Toggle placeholder updated.");
    }

    private void numbers(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.message(sender, "<red>Usage: scoreboard-numbers <enable|disable>");
            return;
        }
        // Any second argument other than "enable" (case-insensitive) counts as disable; for
        // example, "off" hides the numbers.
        boolean visible = args[1].equalsIgnoreCase("enable");
        ConfigurationSection boards = plugin.getConfig().getConfigurationSection("scoreboards");
        if (boards != null) {
            // Sets numbers-visible on every board directly under "scoreboards", so the setting
            // cannot be chosen per board here.
            for (String id : boards.getKeys(false)) {
                boards.set(id + ".numbers-visible", visible);
            }
        }
        plugin.saveConfig();
        reloaded(sender, "<green>Scoreboard numbers " + (visible ? "enabled" : "disabled") + ".");
    }

    private void export(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
            // listFiles returns null when the exports folder does not exist, and that is reported
            // the same as having no zip files.
            File[] files = new File(plugin.getDataFolder(), "exports").listFiles((d, n) -> n.endsWith(".zip"));
            if (files == null || files.length == 0) {
                plugin.message(sender, "<gray>No exports.");
            } else {
                for (File f : files) {
                    plugin.message(sender, "<gray>" + f.getName());
                }
            }
            return;
        }
        if (args.length >= 2 && args[1].equalsIgnoreCase("create")) {
            plugin.scheduler().async(() -> {
                try {
                    // The export and its result message both run inside the async task, so the
                    // command returns before the zip is written.
                    Path zip = plugin.storage().export();
                    plugin.message(sender, "<green>Exported " + zip.getFileName());
                } catch (Exception e) {
                    plugin.message(sender, "<red>Export failed.");
                }
            });
            return;
        }
        plugin.message(sender, "<red>Usage: export create|list");
    }

    private void importZip(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.message(sender, "<red>Usage: /dsb import <filename>");
            return;
        }
        plugin.scheduler().async(() -> {
            try {
                // The filename goes to importZip as typed. On success the config and data reloads
                // are scheduled on the global scheduler, and "Imported." is sent right after
                // scheduling, before those reloads run.
                plugin.storage().importZip(args[1]);
                plugin.scheduler().global(() -> { plugin.reload(); plugin.reloadData(); });
                plugin.message(sender, "<green>Imported.");
            } catch (Exception e) {
                plugin.message(sender, "<red>Import failed: " + e.getMessage());
            }
        });
    }

    private void toggleOther(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.message(sender, "<red>Usage: /dsb toggle <player>");
            return;
        }
        // getPlayerExact finds only online players whose name matches exactly.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.message(sender, "<red>Player not found.");
            return;
        }
        // Passing isHidden as the new visibility flips the current state: a hidden board is shown
        // and a shown one is hidden.
        plugin.setVisible(target, plugin.isHidden(target.getUniqueId()), true);
        plugin.message(sender, "<green>Toggled " + target.getName() + ".");
    }

    private void board(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
            ConfigurationSection boards = plugin.getConfig().getConfigurationSection("scoreboards");
            if (boards != null) {
                for (String id : boards.getKeys(false)) {
                    // Prints each board id with its condition string, or an empty string when none
                    // is set.
                    plugin.message(sender, "<gray>" + id + ": <white>" + boards.getString(id + ".condition", ""));
                }
            }
            return;
        }
        // The form is "board <id> title|line <action> ...", handled by the shared methods with
        // start index 3. For example, "/dsb board vip line add Hello" appends "Hello" to the vip
        // board.
        if (args.length >= 4) {
            String id = args[1];
            if (args[2].equalsIgnoreCase("title")) {
                title(sender, id, args, 3);
                return;
            }
            if (args[2].equalsIgnoreCase("line")) {
                line(sender, id, args, 3);
                return;
            }
        }
        plugin.message(sender, "<red>Usage: board list | board <id> title|line ...");
    }

    private void debug(CommandSender sender) {
        plugin.message(sender, "<gray>Tick: <white>" + plugin.tick());
        plugin.message(sender, "<gray>Active boards: <white>" + plugin.boards().activeCount());
        plugin.message(sender, "<gray>PlaceholderAPI: <white>" + plugin.papi());
        plugin.message(sender, "<gray>Config version: <white>" + plugin.configVersion());
        // The renderer label depends only on packetMode.
        plugin.message(sender, "<gray>Renderer: <white>" + (plugin.boards().packetMode() ? "Folia packets" : "Bukkit scoreboard"));
        plugin.message(sender, "<gray>Keyall: <white>" + plugin.countdown().formatted());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument completes against all subcommand names, including toggle-placeholder
        // and scoreboard-numbers, which the help text leaves out.
        if (args.length == 1) {
            return filter(List.of("reload", "reset", "interval", "title", "line", "keyall", "world", "auto-world", "animation", "style", "toggle-placeholder", "scoreboard-numbers", "export", "import", "toggle", "board", "debug"), args[0]);
        }
        // After "board", the configured board ids plus "list" are offered. Any other position
        // returns an empty list, which suggests nothing rather than falling back to player names.
        if (args.length == 2 && args[0].equalsIgnoreCase("board")) {
            List<String> ids = new ArrayList<>();
            ConfigurationSection boards = plugin.getConfig().getConfigurationSection("scoreboards");
            if (boards != null) {
                ids.addAll(boards.getKeys(false));
            }
            ids.add("list");
            return filter(ids, args[1]);
        }
        return List.of();
    }

    /**
     * Lowercases the typed token and keeps options that start with it. An empty token keeps every
     * option.
     */
    private List<String> filter(List<String> options, String token) {
        String t = token.toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.startsWith(t)).toList();
    }
}
