// Stand-in for the Bukkit API's Bukkit (stubs/): static access to the one running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;
    private Bukkit() {}

    public static Server getServer() { return server; }
    /** Set once per server; null resets it (stand-in server shutdown). */
    public static void setServer(Server value) {
        // Null clears the server here so a later one can be set; Bukkit throws whenever a server
        // is already set.
        if (value != null && server != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        server = value;
    }
    /**
     * With no server set, this stub returns the global logger, where Bukkit would fail.
     */
    public static Logger getLogger() { return server == null ? Logger.getGlobal() : server.getLogger(); }
    public static String getName() { return server.getName(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return server.createInventory(holder, size, title); }
}
