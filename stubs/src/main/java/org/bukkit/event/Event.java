// Stand-in for the Bukkit API's Event (stubs/): a synchronous event with its HandlerList.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
    public String getEventName() { return getClass().getSimpleName(); }
}
