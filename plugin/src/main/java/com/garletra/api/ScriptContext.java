package com.garletra.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Passed to Java scripts as {@code ctx} in {@link EngineScript#onEnable(ScriptContext)}.
 *
 * <p>All listeners and scheduled tasks registered through this object
 * are removed by {@link #cleanup()}.</p>
 *
 * <pre>{@code
 * ctx.listen(BlockBreakEvent.class, event -> {
 *     event.setCancelled(true);
 * });
 *
 * ctx.scheduleRepeating(() -> {
 *     Bukkit.broadcast(Component.text("Heartbeat"));
 * }, 0, 200);
 * }</pre>
 */
public final class ScriptContext {

    private final Plugin plugin;
    private final BiConsumer<String, String> broadcaster;
    /**
     * Both lists hold everything cleanup() undoes; one-shot tasks stay listed after they have run
     * until cleanup().
     */
    private final List<Listener>  listeners = new ArrayList<>();
    private final List<BukkitTask> tasks    = new CopyOnWriteArrayList<>();

    public ScriptContext(Plugin plugin, BiConsumer<String, String> broadcaster) {
        this.plugin     = plugin;
        this.broadcaster = broadcaster;
    }

    // ── Event listening ───────────────────────────────────────────

    /**
     * Registers a Bukkit event listener. Removed by {@link #cleanup()}.
     *
     * @param eventClass the Bukkit event type to listen for
     * @param handler    callback receiving the event instance
     */
    public <T extends Event> void listen(Class<T> eventClass, Consumer<T> handler) {
        listen(eventClass, EventPriority.NORMAL, handler);
    }

    /** Same as {@link #listen(Class, Consumer)} but with an explicit priority. */
    public <T extends Event> void listen(Class<T> eventClass, EventPriority priority, Consumer<T> handler) {
        // Use a real Listener instance so we can call unregisterAll(listener) on cleanup
        Listener marker = new Listener() {};

        // A new empty listener per registration lets unregisterAll() remove exactly this handler.
        // The instance check keeps out events of other types that share the same handler list.
        EventExecutor executor = (l, event) -> {
            if (eventClass.isInstance(event)) {
                try {
                    handler.accept(eventClass.cast(event));
                } catch (Exception e) {
                    broadcaster.accept("error", "[Java-Script] " + e.getMessage());
                }
            }
        };

        // ignoreCancelled is false, so the handler also sees events already cancelled by other
        // listeners.
        Bukkit.getPluginManager().registerEvent(
            eventClass, marker, priority, executor, plugin, /*ignoreCancelled=*/false);
        listeners.add(marker);
    }

    // ── Scheduler ─────────────────────────────────────────────────

    /**
     * Runs {@code task} once after {@code delayTicks} ticks on the server main thread.
     * The task is cancelled by {@link #cleanup()}.
     */
    public BukkitTask schedule(Runnable task, long delayTicks) {
        // Delays are in server ticks, 20 per second under normal load.
        BukkitTask t = Bukkit.getScheduler().runTaskLater(plugin, safeWrap(task), delayTicks);
        tasks.add(t);
        return t;
    }

    /**
     * Runs {@code task} once after {@code delayTicks} ticks asynchronously.
     * Do not call Bukkit world/entity APIs from here.
     */
    public BukkitTask scheduleAsync(Runnable task, long delayTicks) {
        BukkitTask t = Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, safeWrap(task), delayTicks);
        tasks.add(t);
        return t;
    }

    /**
     * Runs {@code task} repeatedly with a fixed delay between runs (in ticks).
     * Cancelled by {@link #cleanup()}.
     *
     * @param task       the work to run (runs on main thread)
     * @param delayTicks initial delay before the first run
     * @param periodTicks interval between subsequent runs
     */
    public BukkitTask scheduleRepeating(Runnable task, long delayTicks, long periodTicks) {
        // E.g. delay 0 and period 200 runs on the next tick, then every 200 ticks, about 10
        // seconds at 20 TPS.
        BukkitTask t = Bukkit.getScheduler().runTaskTimer(plugin, safeWrap(task), delayTicks, periodTicks);
        tasks.add(t);
        return t;
    }

    /** Like {@link #scheduleRepeating(Runnable, long, long)} but runs asynchronously. */
    public BukkitTask scheduleRepeatingAsync(Runnable task, long delayTicks, long periodTicks) {
        BukkitTask t = Bukkit.getScheduler().runTaskTimerAsynchronously(
            plugin, safeWrap(task), delayTicks, periodTicks);
        tasks.add(t);
        return t;
    }

    // ── Convenience ───────────────────────────────────────────────

    /**
     * Sends a message to the broadcaster and to the plugin's logger.
     */
    public void log(String message) {
        // Goes to the broadcaster on the "log" channel and also to the server log under a
        // different prefix.
        broadcaster.accept("log", "[Java] " + message);
        plugin.getLogger().info("[Script] " + message);
    }

    /** Broadcasts a chat message to all online players. */
    public void broadcast(String message) {
        // Uses the legacy string broadcast, so § formatting codes in the message take effect.
        Bukkit.broadcastMessage(message);
    }

    /**
     * Dispatches a server command as the console.
     * Off the main thread, the command is scheduled onto the main thread.
     */
    public void runCommand(String command) {
        // Commands must be dispatched on the main thread; from another thread the command runs on
        // a later tick, after this method has returned.
        if (Bukkit.isPrimaryThread()) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        } else {
            Bukkit.getScheduler().runTask(plugin, () ->
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
        }
    }

    /** The hosting plugin instance. */
    public Plugin getPlugin()   { return plugin; }

    /** The Bukkit server instance. */
    public Server getServer()   { return Bukkit.getServer(); }

    /** The plugin's logger. */
    public Logger getLogger()   { return plugin.getLogger(); }

    // ── Internals ─────────────────────────────────────────────────

    private Runnable safeWrap(Runnable r) {
        // Exceptions from scheduled work are reported instead of reaching the scheduler, so a
        // repeating task keeps running after a failed run.
        return () -> {
            try { r.run(); }
            catch (Exception e) { broadcaster.accept("error", "[Java-Script] " + e.getMessage()); }
        };
    }

    /** Unregisters all listeners and cancels all tasks registered through this context. */
    public void cleanup() {
        // Listeners are unregistered and tasks cancelled before the lists are cleared; afterwards
        // the context is empty and can register again.
        listeners.forEach(HandlerList::unregisterAll);
        tasks.stream().filter(t -> !t.isCancelled()).forEach(BukkitTask::cancel);
        listeners.clear();
        tasks.clear();
    }
}
