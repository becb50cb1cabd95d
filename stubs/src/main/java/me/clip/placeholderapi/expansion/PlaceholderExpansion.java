// Stand-in for the PlaceholderAPI's PlaceholderExpansion (stubs/): register() puts the expansion in
// the running stand-in server's registry (stubserver.StubServer.expansions), keyed by identifier.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import stubserver.StubServer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** False when the identifier is already registered. */
    public boolean register() { return server().expansions.putIfAbsent(key(), this) == null; }
    public void unregister() { server().expansions.remove(key(), this); }

    private String key() { return getIdentifier().toLowerCase(Locale.ROOT); }
    private static StubServer server() { return (StubServer) Bukkit.getServer(); }
}
