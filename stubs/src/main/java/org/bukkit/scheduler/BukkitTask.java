// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task due at a tick; a repeating one moves on by its period. */
public final class BukkitTask {
    final Plugin owner;
    final Runnable body;
    final long period;
    final boolean nextTick;
    long due;
    volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable body, long due, long period, boolean nextTick) { this.owner = owner; this.body = body; this.due = due; this.period = period; this.nextTick = nextTick; }

    public void cancel() { cancelled = true; }
}
