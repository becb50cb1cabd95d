// Stand-in for the Bukkit API's BukkitScheduler (stubs/): main-thread tasks; implemented by stubserver.StubScheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs on the main thread on the next tick; callable from any thread. */
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    void cancelTasks(Plugin plugin);
}
