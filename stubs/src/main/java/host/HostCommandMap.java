// The in-memory server's command map (stands in for SimpleCommandMap): labels, "prefix:label" fallbacks and aliases in knownCommands.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public class HostCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    @Override public synchronized boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT).trim(), prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        // Unlike Bukkit's SimpleCommandMap, which removes aliases that fail to register from the
        // command's alias list and relabels a command whose label is taken as "prefix:label", this
        // stub leaves the aliases and the label as they were.
        boolean registered = register(label, prefix, command, false);
        for (String alias : command.getAliases()) register(alias.toLowerCase(Locale.ROOT).trim(), prefix, command, true);
        command.register(this);
        return registered;
    }
    /** As Bukkit: the fallback always goes in; an alias never displaces anything, a label only an alias. */
    private boolean register(String label, String prefix, Command command, boolean alias) {
        knownCommands.put(prefix + ":" + label, command);
        if (alias && knownCommands.containsKey(label)) return false;
        Command conflict = knownCommands.get(label);
        if (conflict != null && conflict.getLabel().equals(label)) return false;
        if (!alias) command.setLabel(label);
        knownCommands.put(label, command);
        return true;
    }
    @Override public synchronized Command getCommand(String name) { return knownCommands.get(name.toLowerCase(Locale.ROOT)); }

    @Override public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        if (args.length == 0) return false;
        String label = args[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) return false;
        try { target.execute(sender, label, Arrays.copyOfRange(args, 1, args.length)); }
        catch (CommandException ex) { throw ex; }
        catch (Throwable ex) { throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, ex); }
        return true;
    }
    /** Completions for "label args..." (the last argument may be empty); null for an unknown or forbidden command. */
    @Override public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            synchronized (this) { knownCommands.forEach((name, command) -> { if (name.startsWith(commandLine.toLowerCase(Locale.ROOT)) && command.testPermissionSilent(sender)) labels.add("/" + name); }); }
            labels.sort(null);
            return labels;
        }
        String label = commandLine.substring(0, space).toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null || !target.testPermissionSilent(sender)) return null;
        try { return target.tabComplete(sender, label, commandLine.substring(space + 1).split(" ", -1)); }
        catch (CommandException ex) { throw ex; }
        catch (Throwable ex) { throw new CommandException("Unhandled exception executing tab-completer for '" + commandLine + "' in " + target, ex); }
    }
}
