// Stand-in for Paper's PluginManager (not the real API): enables and disables the loaded
// plug-ins and passes events to the handlers registered for them.
package org.bukkit.plugin;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.HandlerList.Registration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private static final Logger LOG = Logger.getLogger("Server");
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();

    public List<JavaPlugin> getPlugins() { return plugins; }

    public void enablePlugin(JavaPlugin plugin) {
        LOG.info("Enabling " + plugin.getName());
        plugins.add(plugin);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error enabling " + plugin.getName(), t);
        }
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) {
            LOG.info("Disabling " + plugin.getName());
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error disabling " + plugin.getName(), t);
            }
            Bukkit.getScheduler().cancelTasks(plugin);
            HandlerList.unregisterAll(plugin);
        }
        plugins.clear();
    }

    /**
     * Paper refuses registration for a plug-in that is not enabled; this stub has no such check.
     */
    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        HandlerList.REGISTRATIONS.add(new Registration(type, listener, priority, executor, plugin, ignoreCancelled));
    }

    public void callEvent(Event event) {
        // Registrations for any supertype of the event match here, whereas Paper uses only the
        // handler list the event itself returns.
        List<Registration> matching = HandlerList.REGISTRATIONS.stream()
            .filter(r -> r.type().isInstance(event))
            .sorted(Comparator.comparing(Registration::priority)).toList();
        for (Registration r : matching) {
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.executor().execute(r.listener(), event);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getEventName() + " to " + r.plugin().getName(), t);
            }
        }
    }
}
