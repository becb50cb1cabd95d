// Stand-in for the Bukkit API's InventoryMoveItemEvent (stubs/): e.g. a hopper moving an item.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Inventory source, destination;
    private boolean cancelled;

    /**
     * Bukkit also passes the moved item and the initiator; neither exists here.
     */
    public InventoryMoveItemEvent(Inventory source, Inventory destination) { this.source = source; this.destination = destination; }

    public Inventory getSource() { return source; }
    public Inventory getDestination() { return destination; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
