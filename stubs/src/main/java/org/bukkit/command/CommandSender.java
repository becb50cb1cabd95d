// Stand-in for the Bukkit API's CommandSender (stubs/): players and the console.
package org.bukkit.command;

public interface CommandSender {
    String getName();
    boolean hasPermission(String name);
    void sendMessage(String message);
}
