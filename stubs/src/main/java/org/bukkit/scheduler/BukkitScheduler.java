// Stand-in for Paper's BukkitScheduler (not the real API): work for the main thread waits for its
// tick (Server's tick loop calls tick 20 times a second); asynchronous work runs in a thread pool.
package org.bukkit.scheduler;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Server");
    private static final long TICK_MS = 50;

    private final Queue<BukkitTask> syncTasks = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Server-Async");
        t.setDaemon(true);
        return t;
    });
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return sync(plugin, task, 0, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return sync(plugin, task, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return sync(plugin, task, delay, period); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return async(plugin, task, 0, 0); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return async(plugin, task, delay, 0); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return async(plugin, task, delay, period); }

    /** The Future completes on the main thread, at the next tick. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    public void cancelTasks(Plugin plugin) {
        // Only main-thread tasks are cancelled here; Paper's cancelTasks also cancels the
        // plug-in's asynchronous ones.
        syncTasks.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel);
    }

    private BukkitTask sync(Plugin plugin, Runnable work, long delay, long period) {
        // A period of 0 runs once here; Paper treats 0 as every tick.
        BukkitTask task = new BukkitTask(plugin, work, Math.max(0, period));
        task.nextTick = currentTick + Math.max(1, delay);
        syncTasks.add(task);
        return task;
    }

    private BukkitTask async(Plugin plugin, Runnable work, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, work, Math.max(0, period));
        Runnable guarded = () -> run(task);
        // Asynchronous delays and periods run on wall-clock time, 50 ms a tick, rather than on
        // counted server ticks as in Paper.
        task.future = period > 0
            ? pool.scheduleAtFixedRate(guarded, delay * TICK_MS, period * TICK_MS, TimeUnit.MILLISECONDS)
            : pool.schedule(guarded, delay * TICK_MS, TimeUnit.MILLISECONDS);
        return task;
    }

    /** One tick of the main thread: runs each task that is due. */
    public void tick() {
        currentTick++;
        for (Iterator<BukkitTask> it = syncTasks.iterator(); it.hasNext(); ) {
            BukkitTask task = it.next();
            if (!task.isCancelled() && task.nextTick > currentTick) continue;
            if (!task.isCancelled()) run(task);
            if (task.period > 0 && !task.isCancelled()) {
                task.nextTick = currentTick + task.period;
            } else {
                task.cancel();
                it.remove();
            }
        }
    }

    private static void run(BukkitTask task) {
        try {
            task.work.run();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Task of " + (task.owner == null ? "the server" : task.owner.getName()) + " failed", t);
        }
    }
}
