// Stand-in for Paper's Bukkit facade (not the real API): hands every call on to the one stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Overwrites any earlier server, whereas Bukkit throws UnsupportedOperationException when the
     * server is set a second time.
     */
    public static void setServer(Server s) { server = s; }
    public static Server getServer() { return server; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static int broadcast(Component message) { return server.broadcast(message); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    /**
     * Only an exact, case-insensitive name matches here; Bukkit also falls back to a player whose
     * name starts with the given text.
     */
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
}
