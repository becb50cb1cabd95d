// Stand-in for the Bukkit API's ServicesManager (stubs/): implemented by stubserver.StubServices.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregister(Class<?> service, Object provider);
    void unregisterAll(Plugin plugin);
    /** The highest-priority registration, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
