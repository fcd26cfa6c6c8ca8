// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** The main thread's tick queue. Any thread may add to it; tasks run only in tick(), on the host's thread. */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 1, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period)); }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable body, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register a task while disabled");
        BukkitTask task = new BukkitTask(plugin, body, currentTick + Math.max(1, delay), period, delay <= 1 && period < 0);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs what is due then, in the order it was scheduled. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (BukkitTask task : tasks) if (task.due <= currentTick) due.add(task);
            tasks.removeIf(task -> task.due <= currentTick && task.period < 0 || task.cancelled);
        }
        for (BukkitTask task : due) {
            if (task.cancelled) continue;
            if (task.period > 0) task.due += task.period;
            try { task.body.run(); }
            catch (RuntimeException ex) { Logger.getLogger(task.owner.getName()).log(Level.WARNING, "Task threw an exception", ex); }
        }
    }

    /** Whether a task given to runTask, for the next tick, is waiting. */
    public synchronized boolean hasDueTask() { return tasks.stream().anyMatch(task -> task.nextTick); }

    public synchronized void cancelTasks(Plugin plugin) { tasks.removeIf(task -> task.owner == plugin); }
}
