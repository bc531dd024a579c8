// Stand-in for Bukkit's org.bukkit.plugin.java.PluginClassLoader: loads a plug-in (from its jar, or from the class path in tests) and switches it on and off.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {
    private static final ThreadLocal<PluginClassLoader> CREATING = new ThreadLocal<>();
    private final Server server; private final PluginDescriptionFile description; private final File dataFolder, file; private final Logger logger;

    /** file null: the plug-in's classes and resources come from the parent (the test class path). */
    public PluginClassLoader(ClassLoader parent, Server server, PluginDescriptionFile description, File dataFolder, File file, Logger logger) throws MalformedURLException {
        super(file == null ? new URL[0] : new URL[] {file.toURI().toURL()}, parent);
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.file = file; this.logger = logger;
    }

    public JavaPlugin createPlugin() throws ReflectiveOperationException {
        Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, this).asSubclass(JavaPlugin.class);
        CREATING.set(this);
        try { return main.getDeclaredConstructor().newInstance(); } finally { CREATING.remove(); }
    }

    static void initialize(JavaPlugin plugin) {
        PluginClassLoader loader = CREATING.get();
        if (loader == null) throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        CREATING.remove();
        plugin.init(loader.server, loader.description, loader.dataFolder, loader.file, loader, loader.logger);
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) { plugin.setEnabled(enabled); }

    /** The plug-in's own resources win over the parent's (its config.yml, not another one on the class path). */
    @Override public URL getResource(String name) { URL own = findResource(name); return own != null ? own : super.getResource(name); }
}
