// Stand-in for the Bukkit API's HandlerList (stubs/): the handlers of one event class, by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<Registered> handlers = new ArrayList<>();

    /** One registered handler (Bukkit's RegisteredListener). */
    public record Registered(Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    public HandlerList() { synchronized (ALL) { ALL.add(this); } }

    /** Stand-in server use: adds a handler; same-priority handlers keep their registration order. */
    public synchronized void register(Registered handler) {
        handlers.add(handler);
        handlers.sort(Comparator.comparing(Registered::priority));
    }

    /** A snapshot in priority order. */
    public synchronized List<Registered> getRegisteredListeners() { return new ArrayList<>(handlers); }

    public synchronized void unregister(Listener listener) { handlers.removeIf(h -> h.listener() == listener); }
    public synchronized void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin() == plugin); }

    public static void unregisterAll(Listener listener) { for (HandlerList list : all()) list.unregister(listener); }
    public static void unregisterAll(Plugin plugin) { for (HandlerList list : all()) list.unregister(plugin); }
    private static List<HandlerList> all() { synchronized (ALL) { return new ArrayList<>(ALL); } }
}
