// Stand-in for the Bukkit services manager implementation (stubs/): the highest priority registration wins.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Returns the highest-priority registration for a service, earliest on ties; unlike Bukkit's
 * manager, registering and unregistering fire no service events.
 */
final class StubServices implements ServicesManager {
    private final List<RegisteredServiceProvider<?>> registrations = new ArrayList<>();

    @Override public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }
    @Override public synchronized void unregister(Class<?> service, Object provider) {
        registrations.removeIf(r -> r.getService() == service && r.getProvider() == provider);
    }
    @Override public synchronized void unregisterAll(Plugin plugin) { registrations.removeIf(r -> r.getPlugin() == plugin); }

    @SuppressWarnings("unchecked")
    @Override public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (RegisteredServiceProvider<?> r : registrations)
            if (r.getService() == service && (best == null || r.getPriority().compareTo(best.getPriority()) > 0)) best = r;
        return (RegisteredServiceProvider<T>) best;
    }
}
