// Stand-in for Bukkit's org.bukkit.command.Command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String label, permission, usageMessage;
    private List<String> aliases;
    private CommandMap commandMap;

    protected Command(String name) { this(name, "", "/" + name, new ArrayList<>()); }
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name; this.label = name; this.usageMessage = usageMessage; this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Bukkit's default: names of online players starting with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 0) return List.of();
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        // Unlike Bukkit, this stub does not leave out players the sending player cannot see.
        for (Player player : Bukkit.getOnlinePlayers()) if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(player.getName());
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public String getName() { return name; }
    public String getLabel() { return label; }
    public boolean setLabel(String label) { if (isRegistered()) return false; this.label = label; return true; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        return false;
    }
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        // This stub always sends Bukkit's default text; Bukkit sends a permission message instead
        // when one has been set.
        target.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        return false;
    }

    /** As in Bukkit: binds to one map; unregistering only detaches, the map keeps its entries. */
    public boolean register(CommandMap map) { if (commandMap != null && commandMap != map) return false; commandMap = map; return true; }
    public boolean unregister(CommandMap map) { if (commandMap != null && commandMap != map) return false; commandMap = null; return true; }
    public boolean isRegistered() { return commandMap != null; }
    @Override public String toString() { return getClass().getName() + "(" + name + ")"; }
}
