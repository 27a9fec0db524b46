package com.garletra.api;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Server API for scripts, wrapping Bukkit calls.
 */
public class ServerAPI {

    // ── Messaging ─────────────────────────────────────────────────

    /** Broadcast a message to all online players */
    public void broadcast(String message) {
        try { Bukkit.broadcast(Component.text(message)); } catch (Exception ignored) {}
    }

    // ── Players ───────────────────────────────────────────────────

    /** Array of online player names */
    public String[] getOnlinePlayers() {
        return Bukkit.getOnlinePlayers().stream()
            .map(Player::getName)
            .toArray(String[]::new);
    }

    /** Current online player count */
    public int getPlayerCount()   { return Bukkit.getOnlinePlayers().size(); }

    /** Maximum player slots */
    public int getMaxPlayers()    { return Bukkit.getMaxPlayers(); }

    // ── Commands ──────────────────────────────────────────────────

    /** Run a server command as console */
    public void runCommand(String command) {
        // Runs with console permissions; failures are swallowed.
        try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command); } catch (Exception ignored) {}
    }

    // ── Info ──────────────────────────────────────────────────────

    /** Full server version string */
    public String getVersion()    { return Bukkit.getVersion(); }

    /** Minecraft version only */
    public String getMinecraftVersion() { return Bukkit.getMinecraftVersion(); }

    /** Array of loaded world names */
    public String[] getWorlds() {
        return Bukkit.getWorlds().stream()
            .map(w -> w.getName())
            .toArray(String[]::new);
    }

    /** Current ticks per second (20 = perfect) */
    public double getTPS() {
        try {
            // tps[0] is the one-minute average, capped at 20 and rounded to two decimals, e.g.
            // 19.876 gives 19.88 and 20.03 gives 20.0. If the call fails, 20.0 is reported.
            double[] tps = Bukkit.getServer().getTPS();
            return Math.round(Math.min(20, tps[0]) * 100.0) / 100.0;
        } catch (Exception e) { return 20.0; }
    }

    // ── Player lookup ─────────────────────────────────────────────

    /** Get a player object (or null if offline) */
    public PlayerAPI getPlayer(String name) {
        try {
            Player p = Bukkit.getPlayer(name);
            // Each call builds a new snapshot; null when no such player is online.
            return p != null ? new PlayerAPI(p) : null;
        } catch (Exception e) { return null; }
    }

    @Override
    public String toString() {
        return "Server{version=" + getMinecraftVersion()
            + ", players=" + getPlayerCount() + "}";
    }
}
