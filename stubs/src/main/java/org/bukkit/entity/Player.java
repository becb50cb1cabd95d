// Stand-in for the Bukkit API's Player (stubs/): implemented by stubserver.StubPlayer.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    boolean performCommand(String command);
}
