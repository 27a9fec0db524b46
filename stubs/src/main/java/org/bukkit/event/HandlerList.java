// Stand-in for Paper's HandlerList (not the real API): one list of every registered handler.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public class HandlerList {

    public record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
                               EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    /**
     * Shared by all event types; Bukkit keeps a HandlerList per event class.
     */
    public static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();

    public static void unregisterAll(Listener listener) {
        REGISTRATIONS.removeIf(r -> r.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        REGISTRATIONS.removeIf(r -> r.plugin() == plugin);
    }
}
