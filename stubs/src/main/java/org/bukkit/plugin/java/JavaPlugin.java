// Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: lifecycle, data folder, bundled resources and config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, file, configFile;
    private ClassLoader classLoader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration newConfig;

    /** As in Bukkit, only the plug-in class loader may construct a plug-in. */
    public JavaPlugin() { PluginClassLoader.initialize(this); }

    final void init(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader, Logger logger) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.file = file; this.classLoader = classLoader; this.logger = logger;
        this.configFile = new File(dataFolder, "config.yml");
    }

    /** Marked before onEnable/onDisable run, as in Bukkit. */
    final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final File getDataFolder() { return dataFolder; }
    protected final File getFile() { return file; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public final String getName() { return description.getName(); }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        Command command = server.getCommandMap().getCommand(alias);
        if (!(command instanceof PluginCommand pc) || pc.getPlugin() != this) command = server.getCommandMap().getCommand(description.getName().toLowerCase(Locale.ROOT) + ":" + alias);
        return command instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }

    @Override public FileConfiguration getConfig() { if (newConfig == null) reloadConfig(); return newConfig; }
    @Override public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }
    @Override public void saveConfig() {
        try { getConfig().save(configFile); } catch (IOException ex) { logger.log(Level.SEVERE, "Could not save config to " + configFile, ex); }
    }
    @Override public void saveDefaultConfig() { if (!configFile.exists()) saveResource("config.yml", false); }
    @Override public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            Files.createDirectories(outFile.getParentFile().toPath());
            if (!outFile.exists() || replace) Files.write(outFile.toPath(), in.readAllBytes());
            else logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
        } catch (IOException ex) { logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex); }
    }
    @Override public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection(); connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) { return null; }
    }

    @Override public String toString() { return description.getFullName(); }
}
