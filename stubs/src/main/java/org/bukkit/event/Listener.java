// Stand-in for the Bukkit API's Listener (stubs/): marker interface.
package org.bukkit.event;

public interface Listener {}
