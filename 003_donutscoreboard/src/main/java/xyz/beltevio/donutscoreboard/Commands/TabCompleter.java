/*
 * Builds tab-completion suggestions for the plugin's main command from the number of words typed
 * so far and from the first word. At the first position it offers only subcommands the sender
 * holds the matching permission for, or the admin node. At later positions it returns nothing
 * unless hasAny confirms that permission. Deeper suggestions come from live plugin state: disabled
 * and loaded worlds, animation names, zip files in the exports folder, and the current lines and
 * title. Lines and title come from the sender's world override when one exists, otherwise from the
 * global data. Most branches match by case-insensitive prefix.
 */
package xyz.beltevio.donutscoreboard.Commands;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import xyz.beltevio.donutscoreboard.DonutScoreboard;
import xyz.beltevio.donutscoreboard.Managers.LineEntry;
import xyz.beltevio.donutscoreboard.Managers.ScoreboardManager;
import xyz.beltevio.donutscoreboard.Managers.WorldConfigLoader;

public class TabCompleter {

    private final DonutScoreboard plugin;

    public TabCompleter(DonutScoreboard plugin) {
        this.plugin = plugin;
    }

    /**
     * args holds the words after the label, with the word still being typed last, possibly empty.
     * Some branches return Collections.emptyList or singletonList, which are immutable, so callers
     * should not add to the result.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> opts = new ArrayList<>();
            addIfPerm(sender, opts, "reload", "donutscoreboard.reload");
            addIfPerm(sender, opts, "reset", "donutscoreboard.reset");
            addIfPerm(sender, opts, "keyall", "donutscoreboard.keyall");
            addIfPerm(sender, opts, "world", "donutscoreboard.world");
            addIfPerm(sender, opts, "auto-world", "donutscoreboard.auto-world");
            addIfPerm(sender, opts, "line", "donutscoreboard.line");
            addIfPerm(sender, opts, "title", "donutscoreboard.title");
            addIfPerm(sender, opts, "interval", "donutscoreboard.interval");
            addIfPerm(sender, opts, "animation", "donutscoreboard.animation");
            addIfPerm(sender, opts, "style", "donutscoreboard.style");
            addIfPerm(sender, opts, "toggle-placeholder", "donutscoreboard.toggle-placeholder");
            addIfPerm(sender, opts, "scoreboard-numbers", "donutscoreboard.scoreboard-numbers");
            addIfPerm(sender, opts, "export", "donutscoreboard.export");
            addIfPerm(sender, opts, "import", "donutscoreboard.import");
            // Toggle is gated on the toggle.others node rather than a plain toggle node, and
            // hasAny uses the same node for it.
            addIfPerm(sender, opts, "toggle", "donutscoreboard.toggle.others");
            return filter(opts, args[0]);
        }

        // The subcommand is lowercased once, so every equals check below and the switch in hasAny
        // accept any casing the sender typed.
        String sub = args[0].toLowerCase();
        // An unknown subcommand also ends here, because the default branch of hasAny returns
        // false.
        if (!hasAny(sender, sub)) return Collections.emptyList();

        // At the second position each subcommand contributes its fixed action words, which are
        // then filtered by args[1]. A subcommand with none, such as reload, leaves opts empty and
        // gets an empty result.
        if (args.length == 2) {
            List<String> opts = new ArrayList<>();
            if (sub.equals("keyall")) opts.addAll(Arrays.asList("time", "duration", "trigger"));
            if (sub.equals("world")) opts.addAll(Arrays.asList("enable", "disable", "list"));
            if (sub.equals("auto-world")) opts.addAll(Arrays.asList("add", "remove", "list"));
            if (sub.equals("line")) {
                opts.addAll(Arrays.asList("edit", "set", "delete", "empty", "reset", "add", "swap"));
                // Shadow needs server support and its own node or admin. hasAny also accepts
                // line.shadow alone for line, so a sender holding only that node still sees the
                // other line actions.
                if (ScoreboardManager.isShadowSupported() && (sender.hasPermission("donutscoreboard.line.shadow") || sender.hasPermission("donutscoreboard.admin"))) {
                    opts.add("shadow");
                }
            }
            if (sub.equals("title")) opts.addAll(Arrays.asList("edit", "reset"));
            if (sub.equals("animation")) opts.addAll(Arrays.asList("preview", "interval", "delete"));
            if (sub.equals("style")) opts.addAll(Arrays.asList("new", "old"));
            if (sub.equals("toggle-placeholder")) opts.addAll(Arrays.asList("set-true", "set-false"));
            if (sub.equals("scoreboard-numbers")) opts.addAll(Arrays.asList("enable", "disable"));
            if (sub.equals("export")) opts.addAll(Arrays.asList("create", "list"));
            // Import returns directly instead of going through filter. It lists the names of files
            // ending in ".zip" (case-sensitive) in the exports folder under the data folder whose
            // lowercased name starts with the lowercased input. listFiles returns null when the
            // path is not a readable directory.
            if (sub.equals("import")) {
                File exportsDir = new File(plugin.getDataFolder(), "exports");
                if (!exportsDir.exists()) return Collections.emptyList();
                File[] exports = exportsDir.listFiles((dir, name) -> name.endsWith(".zip"));
                if (exports == null) return Collections.emptyList();
                List<String> r = new ArrayList<>();
                for (File f : exports) {
                    if (f.getName().toLowerCase().startsWith(args[1].toLowerCase())) r.add(f.getName());
                }
                return r;
            }
            // Toggle suggests the names of every online player, narrowed by filter below.
            if (sub.equals("toggle")) {
                for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) opts.add(p.getName());
            }
            return filter(opts, args[1]);
        }


        if (args.length == 3) {
            // Time is the only keyall action with a third word; duration and trigger fall through
            // to the empty result at the end.
            if (sub.equals("keyall") && args[1].equalsIgnoreCase("time")) {
                return filter(Arrays.asList("set", "reset"), args[2]);
            }

            if (sub.equals("world")) {
                String action = args[1].toLowerCase();
                List<String> r = new ArrayList<>();
                // Enable suggests worlds already in the disabled list, and disable suggests loaded
                // worlds not in it, so each world appears under only one of the two. Any other
                // action, such as list, yields an empty list.
                if (action.equals("enable")) {
                    for (String wn : plugin.getDisabledWorlds()) if (wn.toLowerCase().startsWith(args[2].toLowerCase())) r.add(wn);
                } else if (action.equals("disable")) {
                    for (World bw : Bukkit.getWorlds()) {
                        if (!plugin.getDisabledWorlds().contains(bw.getName()) && bw.getName().toLowerCase().startsWith(args[2].toLowerCase())) r.add(bw.getName());
                    }
                }
                return r;
            }

            if (sub.equals("line")) {
                String action = args[1].toLowerCase();
                if (action.equals("shadow")) {
                    if (!ScoreboardManager.isShadowSupported()) return Collections.emptyList();
                    return filter(Arrays.asList("enable", "disable"), args[2]);
                }

                // These actions take a line number, so the numbers 1 to the context line count are
                // suggested. This is a plain prefix test on digits: with 12 lines and "1" typed it
                // returns 1, 10, 11 and 12. Add is not listed here and falls through to the empty
                // result.
                if (action.equals("edit") || action.equals("set") || action.equals("delete") || action.equals("empty") || action.equals("swap") || action.equals("reset")) {
                    int c = getContextLineCount(sender);
                    List<String> r = new ArrayList<>();
                    for (int i = 1; i <= c; i++) {
                        String s = String.valueOf(i);
                        if (s.startsWith(args[2])) r.add(s);
                    }
                    return r;
                }
            }

            // The whole current title is offered as one suggestion so the sender can edit it in
            // place. Empty input always gets it, and a prefix that does not match gets nothing.
            if (sub.equals("title") && args[1].equalsIgnoreCase("edit")) {
                String current = getContextTitleForSender(sender);
                if (!args[2].isEmpty() && !current.toLowerCase().startsWith(args[2].toLowerCase())) {
                    return Collections.emptyList();
                }
                return Collections.singletonList(current);
            }

            // Every second word under animation, including unknown ones, gets the animation names
            // at this position.
            if (sub.equals("animation")) {
                List<String> r = new ArrayList<>();
                for (String name : plugin.getAnimationManager().getAnimationNames()) {
                    if (name.toLowerCase().startsWith(args[2].toLowerCase())) r.add(name);
                }
                return r;
            }

            if (sub.equals("toggle-placeholder")) {
                String action = args[1].toLowerCase();
                // set-true maps to the configured on format and set-false to the off format. Any
                // other action gives null and an empty result.
                String current = action.equals("set-true") ? plugin.getToggleFormatOn() : (action.equals("set-false") ? plugin.getToggleFormatOff() : null);
                if (current != null && (args[2].isEmpty() || current.toLowerCase().startsWith(args[2].toLowerCase()))) return Collections.singletonList(current);
                return Collections.emptyList();
            }
        }

        // For line shadow <enable|disable> <n>, the fourth word is a line number. The third word
        // is not checked here.
        if (args.length == 4 && sub.equals("line") && args[1].equalsIgnoreCase("shadow")) {
            int c = getContextLineCount(sender);
            List<String> r = new ArrayList<>();
            for (int i = 1; i <= c; i++) {
                String s = String.valueOf(i);
                if (s.startsWith(args[3])) r.add(s);
            }
            return r;
        }

        // For edit and set, the fourth word is prefilled with the current text of the chosen line.
        // For example, "line edit 2 " with at least two lines returns lines.get(1).text. A
        // non-numeric or out-of-range number returns an empty list.
        if (args.length == 4 && sub.equals("line") && (args[1].equalsIgnoreCase("edit") || args[1].equalsIgnoreCase("set"))) {
            try {
                int num = Integer.parseInt(args[2]);
                List<LineEntry> lines = getContextLinesForSender(sender);
                if (num >= 1 && num <= lines.size()) {
                    String current = lines.get(num - 1).text;
                    if (args[3].isEmpty() || current.toLowerCase().startsWith(args[3].toLowerCase())) {
                        return Collections.singletonList(current);
                    }
                }
            } catch (NumberFormatException ignored) {}
            return Collections.emptyList();
        }

        // Swap reads as "swap <n> with <m>", so the only fourth word offered is "with".
        if (args.length == 4 && sub.equals("line") && args[1].equalsIgnoreCase("swap")) {
            List<String> r = new ArrayList<>();
            if ("with".startsWith(args[3].toLowerCase())) r.add("with");
            return r;
        }

        // The fifth word of a swap is the second line number, offered only after the literal
        // "with" in any case.
        if (args.length == 5 && sub.equals("line") && args[1].equalsIgnoreCase("swap") && args[3].equalsIgnoreCase("with")) {
            int c = getContextLineCount(sender);
            List<String> r = new ArrayList<>();
            for (int i = 1; i <= c; i++) {
                String s = String.valueOf(i);
                if (s.startsWith(args[4])) r.add(s);
            }
            return r;
        }

        return Collections.emptyList();
    }

    /**
     * The admin node unlocks every subcommand, both here and in hasAny.
     */
    private void addIfPerm(CommandSender sender, List<String> opts, String name, String perm) {
        if (sender.hasPermission(perm) || sender.hasPermission("donutscoreboard.admin")) opts.add(name);
    }

    /**
     * The cases here must match the subcommands offered at the first position. A subcommand
     * missing here gets no suggestions beyond the first word, because the default is false.
     */
    private boolean hasAny(CommandSender sender, String sub) {
        switch (sub) {
            case "reload":
                return sender.hasPermission("donutscoreboard.reload") || sender.hasPermission("donutscoreboard.admin");
            case "reset":
                return sender.hasPermission("donutscoreboard.reset") || sender.hasPermission("donutscoreboard.admin");
            case "interval":
                return sender.hasPermission("donutscoreboard.interval") || sender.hasPermission("donutscoreboard.admin");
            case "title":
                return sender.hasPermission("donutscoreboard.title") || sender.hasPermission("donutscoreboard.admin");
            case "line":
                return sender.hasPermission("donutscoreboard.line") || sender.hasPermission("donutscoreboard.line.shadow") || sender.hasPermission("donutscoreboard.admin");
            case "keyall":
                return sender.hasPermission("donutscoreboard.keyall") || sender.hasPermission("donutscoreboard.admin");
            case "world":
                return sender.hasPermission("donutscoreboard.world") || sender.hasPermission("donutscoreboard.admin");
            case "auto-world":
                return sender.hasPermission("donutscoreboard.auto-world") || sender.hasPermission("donutscoreboard.admin");
            case "animation":
                return sender.hasPermission("donutscoreboard.animation") || sender.hasPermission("donutscoreboard.admin");
            case "style":
                return sender.hasPermission("donutscoreboard.style") || sender.hasPermission("donutscoreboard.admin");
            case "toggle-placeholder":
                return sender.hasPermission("donutscoreboard.toggle-placeholder") || sender.hasPermission("donutscoreboard.admin");
            case "export":
                return sender.hasPermission("donutscoreboard.export") || sender.hasPermission("donutscoreboard.admin");
            case "import":
                return sender.hasPermission("donutscoreboard.import") || sender.hasPermission("donutscoreboard.admin");
            case "toggle":
                return sender.hasPermission("donutscoreboard.toggle.others") || sender.hasPermission("donutscoreboard.admin");
            case "scoreboard-numbers":
                return sender.hasPermission("donutscoreboard.scoreboard-numbers") || sender.hasPermission("donutscoreboard.admin");
            default:
                return false;
        }
    }

    /**
     * Keeps the order and original casing of opts. Empty input returns every option, because any
     * string starts with "".
     */
    private List<String> filter(List<String> opts, String input) {
        List<String> r = new ArrayList<>();
        String lower = input.toLowerCase();
        for (String o : opts) if (o.toLowerCase().startsWith(lower)) r.add(o);
        return r;
    }

    /**
     * A player standing in a world with an override is counted against that override's lines; the
     * console and other senders use the cached global lines. The logic mirrors
     * getContextLinesForSender, so the numbers offered match the lines that text lookup indexes.
     */
    private int getContextLineCount(CommandSender sender) {
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(((Player) sender).getWorld().getName());
            if (ov != null) return ov.lines.size();
        }
        return plugin.getCachedLines().size();
    }

    private List<LineEntry> getContextLinesForSender(CommandSender sender) {
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(((Player) sender).getWorld().getName());
            if (ov != null) return ov.lines;
        }
        return plugin.getCachedLines();
    }

    /**
     * Without an override the title is read from scoreboard.title in config, with "" when the key
     * is absent.
     */
    private String getContextTitleForSender(CommandSender sender) {
        if (sender instanceof Player) {
            WorldConfigLoader.WorldOverride ov = plugin.getWorldConfigLoader().getOverride(((Player) sender).getWorld().getName());
            if (ov != null) return ov.title;
        }
        return plugin.getConfig().getString("scoreboard.title", "");
    }
}
