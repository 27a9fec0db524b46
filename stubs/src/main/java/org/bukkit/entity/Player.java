// Stand-in for Paper's Player (not the real API): a player held in memory; what the player is sent
// is printed on the console.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {
    private static final Logger LOG = Logger.getLogger("Server");

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private volatile Location location;
    private volatile double health = 20;
    private volatile int foodLevel = 20;
    private volatile int level;
    private volatile int totalExperience;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile boolean allowFlight;
    private volatile boolean flying;

    public Player(String name, Location location, boolean op) {
        this.name = name;
        this.location = location;
        this.op = op;
    }

    @Override public String getName() { return name; }
    /** Offline-mode id, derived from the name. */
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location; }
    public boolean teleport(Location to) { location = to; return true; }
    /** No network connection stands behind a player of the stand-in. */
    public InetSocketAddress getAddress() { return null; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }

    @Override public void sendMessage(String message) { LOG.info("[-> " + name + "] " + message); }
    public void kick(Component reason) {
        LOG.info(name + " was kicked: " + PlainTextComponentSerializer.plainText().serialize(reason));
        // Goes straight to quitting the player without firing a kick event, whereas Paper fires
        // PlayerKickEvent first and lets it be cancelled.
        Bukkit.getServer().quit(this);
    }
    public boolean performCommand(String command) { return Bukkit.dispatchCommand(this, command); }
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        // Only logs the sound's name to this player's console line; location, volume and pitch are
        // ignored.
        sendMessage("(sound " + sound + ")");
    }

    public double getHealth() { return health; }
    /**
     * Accepts any value, while Paper throws IllegalArgumentException for health below zero or
     * above the maximum.
     */
    public void setHealth(double health) { this.health = health; }
    public double getMaxHealth() { return 20; }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getTotalExperience() { return totalExperience; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public PlayerInventory getInventory() { return inventory; }
    public void setAllowFlight(boolean allow) { allowFlight = allow; if (!allow) flying = false; }

    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }
}
