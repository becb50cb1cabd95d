// Stand-in for the Bukkit player implementation (stubs/): an online player with an inventory, an open
// menu, a location and every permission unless a test denies a node.
package stubserver;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StubPlayer implements Player {
    private final StubServer server;
    private final String name;
    private final UUID id;
    final StubPlayerInventory inventory;
    final Set<String> denied;
    private final View craftingView;
    private volatile Location location;
    private volatile View open; // a custom inventory, or null
    volatile boolean online = true;

    /** previous: the same player's last session, whose inventory, location and denied nodes carry over. */
    StubPlayer(StubServer server, String name, UUID id, StubPlayer previous) {
        this.server = server; this.name = name; this.id = id;
        this.inventory = previous == null ? new StubPlayerInventory() : previous.inventory;
        this.denied = previous == null ? ConcurrentHashMap.newKeySet() : previous.denied;
        this.location = previous == null ? new Location(server.world, 0, 64, 0) : previous.location;
        this.inventory.setHolder(this);
        this.craftingView = new View(new StubInventory(this, 5, "Crafting"));
    }

    /** Tests: this player no longer has the node (exact node, case-insensitive). */
    public void deny(String node) { denied.add(node.toLowerCase(Locale.ROOT)); }
    public void allow(String node) { denied.remove(node.toLowerCase(Locale.ROOT)); }
    public void teleport(Location to) { location = to.clone(); }
    /** The custom inventory that is open, or null. */
    public Inventory openTop() { View v = open; return v == null ? null : v.top; }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isValid() { return online; }
    /**
     * Any node not denied is granted in this stub; in Bukkit an unset, unregistered node is true
     * only for operators.
     */
    @Override public boolean hasPermission(String node) { return !denied.contains(node.toLowerCase(Locale.ROOT)); }
    @Override public void sendMessage(String message) { server.deliver(name, message); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override @Deprecated public ItemStack getItemInHand() { return inventory.getItemInMainHand(); }
    @Override public boolean performCommand(String command) { return server.dispatch(this, command); }
    @Override public InventoryView getOpenInventory() { View v = open; return v == null ? craftingView : v; }

    /** Fires the close event of the custom inventory it replaces first (while that one is still open). */
    @Override public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        open = new View(inventory);
        return open;
    }

    @Override public void closeInventory() {
        View v = open;
        if (v == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(v));
        if (open == v) open = null;
    }

    @Override public String toString() { return "StubPlayer{" + name + "}"; }

    private final class View implements InventoryView {
        final Inventory top;
        View(Inventory top) { this.top = top; }
        @Override public Inventory getTopInventory() { return top; }
        @Override public HumanEntity getPlayer() { return StubPlayer.this; }
    }
}
