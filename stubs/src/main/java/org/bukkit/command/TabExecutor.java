// Stand-in for the Bukkit API's TabExecutor (stubs/).
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {}
