// The in-memory server's plug-in manager (stands in for SimplePluginManager): loading by plugin.yml, Bukkit's lifecycle, events, permissions.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

public final class HostPlugins implements PluginManager {
    public record Handler(Plugin plugin, Listener listener, Method method, Class<?> event, EventPriority priority, long order) {}

    private final HostServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private long order;

    HostPlugins(HostServer server) { this.server = server; }

    // ---- loading: own class loader over the jar (parent: the host's), or the class path for tests ----
    public JavaPlugin load(File jar) throws IOException, ReflectiveOperationException {
        try (JarFile file = new JarFile(jar)) {
            var entry = file.getJarEntry("plugin.yml");
            if (entry == null) throw new IOException(jar + " has no plugin.yml");
            try (Reader reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) { return load(new PluginDescriptionFile(reader), jar, HostPlugins.class.getClassLoader()); }
        }
    }
    public JavaPlugin loadFromClasspath(ClassLoader classpath) throws IOException, ReflectiveOperationException {
        URL url = classpath.getResource("plugin.yml");
        if (url == null) throw new IOException("no plugin.yml on the class path");
        // A server's getFile() is never null: a plug-in from a class-path folder (target/classes) gets that folder.
        File folder = url.getProtocol().equals("file") ? new File(URI.create(url.toString())).getParentFile() : null;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) { return load(new PluginDescriptionFile(reader), folder, classpath); }
    }
    public JavaPlugin load(PluginDescriptionFile description, File jar, ClassLoader parent) throws IOException, ReflectiveOperationException {
        if (getPlugin(description.getName()) != null) throw new IllegalStateException(description.getName() + " is already loaded");
        File data = server.pluginsFolder().resolve(description.getName()).toFile();
        JavaPlugin plugin = new PluginClassLoader(parent, server, description, data, jar, server.logger("console", "[" + description.getName() + "] ")).createPlugin();
        plugins.add(plugin);
        plugin.onLoad();
        return plugin;
    }
    /** Main-class packages of the loaded jars: threads running their code count as busy when settling. */
    Set<String> packages() {
        Set<String> result = new LinkedHashSet<>();
        for (JavaPlugin p : plugins) { String main = p.getDescription().getMain(); if (!main.startsWith("host.")) result.add(main.substring(0, main.lastIndexOf('.') + 1)); }
        return result;
    }

    // ---- lifecycle, in Bukkit's order ----
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        for (Permission p : plugin.getDescription().getPermissions()) permissions.putIfAbsent(p.getName().toLowerCase(Locale.ROOT), p);
        commands(plugin);
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try { PluginClassLoader.setEnabled((JavaPlugin) plugin, true); }
        catch (Throwable ex) { server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex); disablePlugin(plugin); }
    }
    /** Marked disabled before onDisable; then its tasks, services, listeners and channels go. */
    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try { PluginClassLoader.setEnabled((JavaPlugin) plugin, false); }
        catch (Throwable ex) { server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), ex); }
        server.getScheduler().cancelAll(plugin);
        server.getServicesManager().unregisterAll(plugin);
        unregisterListeners(h -> h.plugin() == plugin);
        server.getMessenger().unregisterIncomingPluginChannel(plugin);
        server.getMessenger().unregisterOutgoingPluginChannel(plugin);
    }
    public void disableAll() { plugins.reversed().forEach(this::disablePlugin); }

    private void commands(Plugin plugin) {
        plugin.getDescription().getCommands().forEach((name, values) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            if (values.get("usage") != null) command.setUsage(values.get("usage").toString());
            List<String> aliases = new ArrayList<>();
            if (values.get("aliases") instanceof List<?> l) l.forEach(a -> aliases.add(a.toString()));
            command.setAliases(aliases);
            server.getCommandMap().register(plugin.getDescription().getName(), command);
        });
    }

    @Override public Plugin getPlugin(String name) { for (JavaPlugin p : plugins) if (p.getName().equalsIgnoreCase(name.replace(' ', '_'))) return p; return null; }
    @Override public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    
    // ---- events: @EventHandler methods by priority, LOWEST first ----
    @Override public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        List<Handler> added = new ArrayList<>();
        for (Method m : methods) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) { plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m.toGenericString() + "\" in " + listener.getClass()); continue; }
            m.setAccessible(true);
            // Handlers are stored without the annotation's ignoreCancelled flag, so callEvent
            // hands a cancelled event to each matching handler. Bukkit instead skips a cancelled
            // event for a handler marked ignoreCancelled.
            added.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], annotation.priority(), order++));
        }
        handlers.addAll(added);
        handlers.sort(Comparator.comparing(Handler::priority).thenComparingLong(Handler::order));
    }
    public void unregisterListeners(Predicate<Handler> which) { handlers.removeIf(which); }
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.event().isInstance(event) || !h.plugin().isEnabled()) continue;
            try { h.method().invoke(h.listener(), event); }
            catch (InvocationTargetException ex) { server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getDescription().getFullName(), ex.getCause()); }
            catch (IllegalAccessException ex) { throw new IllegalStateException(ex); }
        }
    }

    // ---- permissions as PermissibleBase computes them: defaults of registered nodes, then attachments ----
    Map<String, Boolean> effective(boolean op, Map<String, Boolean> attachments) {
        Map<String, Boolean> result = new HashMap<>();
        // Each registered node is granted from its own default only, and its children are not
        // expanded. PermissibleBase also sets each child node of a granted permission.
        for (Permission p : permissions.values()) if (p.getDefault().getValue(op)) result.put(p.getName().toLowerCase(Locale.ROOT), true);
        result.putAll(attachments);
        return result;
    }
    boolean permitted(boolean op, Map<String, Boolean> attachments, String node) {
        String name = node.toLowerCase(Locale.ROOT);
        // An attachment counts only for the exact node looked up here. PermissibleBase also
        // applies an attached parent's value to that parent's child nodes.
        Boolean set = attachments.get(name);
        if (set != null) return set;
        Permission p = permissions.get(name);
        return (p == null ? Permission.DEFAULT_PERMISSION : p.getDefault()).getValue(op);
    }
}
