// Stand-in for the Bukkit API's Player (stubs/): implemented by stubserver.StubPlayer.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean performCommand(String command);
}
