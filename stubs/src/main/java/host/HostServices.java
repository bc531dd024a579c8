// The in-memory server's services manager (stands in for SimpleServicesManager): with one priority (Normal), the first provider registered for a service answers.
package host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

public final class HostServices implements ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    @Override public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) { providers.add(new RegisteredServiceProvider<>(service, provider, plugin)); }
    void unregisterAll(Plugin plugin) { providers.removeIf(p -> p.getPlugin() == plugin); }
    @SuppressWarnings("unchecked")
    @Override public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.stream().filter(p -> p.getService() == service).findFirst().orElse(null);
    }
}
