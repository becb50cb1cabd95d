// Stand-in for the Bukkit API's PluginCommand (stubs/): a plugin.yml command with its executor and tab completer.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Public here so the stand-in server can create the plugin.yml commands. */
    public PluginCommand(String name, Plugin owner) { super(name); this.owningPlugin = owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owningPlugin.isEnabled())
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
        // Skips Bukkit's permission check and usage message; Bukkit also runs the plugin itself
        // when no executor is set.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** The completer, else an executor that is a TabCompleter, else online player names (Bukkit's default). */
    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> result = c == null ? null : c.onTabComplete(sender, this, alias, args);
        if (result != null) return result;
        List<String> names = new ArrayList<>();
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(last)) names.add(p.getName());
        return names;
    }
}
