// Stand-in for Paper's BukkitTask (not the real API): one scheduled piece of work.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin owner;
    final Runnable work;
    /** Ticks between runs; 0 runs once. */
    final long period;
    /** For work on the main thread: the tick it runs next. */
    volatile long nextTick;
    /** For work off the main thread: its handle in the thread pool. */
    volatile Future<?> future;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable work, long period) {
        this.owner = owner;
        this.work = work;
        this.period = period;
    }

    /** True after cancel, and, as in the host, once a one-shot task on the main thread has run. */
    public boolean isCancelled() { return cancelled; }

    public void cancel() {
        cancelled = true;
        if (future != null) future.cancel(false);
    }
}
