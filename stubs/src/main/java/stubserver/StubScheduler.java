// Stand-in for the Bukkit scheduler implementation (stubs/): sync tasks run by StubServer.tick() on the main thread.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StubScheduler implements BukkitScheduler {
    private final StubServer server;
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>(); // main thread only
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long currentTick;

    StubScheduler(StubServer server) { this.server = server; }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, period == 0 ? 1 : period); }

    private Task add(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null || runnable == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new RuntimeException("Plugin attempted to register task while disabled"); // Bukkit: IllegalPluginAccessException
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, currentTick + Math.max(0, delay), period);
        incoming.add(task);
        return task;
    }

    @Override public void cancelTasks(Plugin plugin) {
        for (Task t : incoming) if (t.plugin == plugin) t.cancel();
        synchronized (tasks) { for (Task t : tasks) if (t.plugin == plugin) t.cancel(); }
    }

    /** Runs the tasks due at this tick; tasks added while it runs wait for the next tick. */
    void tick(long tick) {
        currentTick = tick;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task t; (t = incoming.poll()) != null; ) tasks.add(t);
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.next <= tick) due.add(t);
        }
        due.sort(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled || !t.plugin.isEnabled()) { t.cancel(); continue; }
            if (t.period > 0) t.next = tick + t.period; else t.cancel();
            try {
                t.runnable.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.plugin.getDescription().getFullName() + " generated an exception", e);
            }
        }
    }

    private static final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        volatile long next;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, long next, long period) { this.id = id; this.plugin = plugin; this.runnable = runnable; this.next = next; this.period = period; }

        @Override public void cancel() { cancelled = true; }
    }
}
