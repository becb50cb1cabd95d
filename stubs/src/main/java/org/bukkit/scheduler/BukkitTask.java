// Stand-in for the Bukkit API's BukkitTask (stubs/).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
