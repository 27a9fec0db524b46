/*
 * Wraps one Bukkit Player for scripts. The constructor copies name, position, health, level and
 * similar values into public final fields once, so they describe the player at creation time and
 * do not follow later changes, while the methods act on the live Player. Every action method
 * catches any exception and ignores it, so a script gets no error from a failed call, and
 * hasPermission returns false instead. Health, food, level and item amounts are clamped before
 * they reach Bukkit.
 */
package com.garletra.api;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Player proxy exposed to scripts via ServerAPI.getPlayer(name).
 * Maps to Bukkit Player for all common operations.
 */
public class PlayerAPI {

    /**
     * The live player that all action methods operate on.
     */
    private final Player player;

    // Readable properties, captured once when the proxy is created
    public final String     name;
    public final String     uuid;
    public final String     world;
    public final double     x, y, z;
    public final double     health;
    public final double     maxHealth;
    public final int        foodLevel;
    public final int        level;
    public final int        xp;
    public final String     gameMode;
    public final boolean    op;
    public final boolean    online;
    public final String     address;

    public PlayerAPI(Player player) {
        this.player    = player;
        this.name      = player.getName();
        this.uuid      = player.getUniqueId().toString();
        this.world     = player.getWorld().getName();
        Location loc   = player.getLocation();
        // Rounds to two decimals: 12.3456 becomes 1234.56, rounds to 1235, then becomes 12.35.
        this.x         = Math.round(loc.getX() * 100.0) / 100.0;
        this.y         = Math.round(loc.getY() * 100.0) / 100.0;
        this.z         = Math.round(loc.getZ() * 100.0) / 100.0;
        this.health    = player.getHealth();
        this.maxHealth = player.getMaxHealth();
        this.foodLevel = player.getFoodLevel();
        this.level     = player.getLevel();
        // Total experience points collected, not progress within the current level.
        this.xp        = player.getTotalExperience();
        // E.g. SURVIVAL becomes "survival", which setGameMode accepts back because it upper-cases
        // its input.
        this.gameMode  = player.getGameMode().name().toLowerCase();
        this.op        = player.isOp();
        this.online    = player.isOnline();
        // Only the host address text is kept, without the port; a null socket address gives
        // "unknown".
        this.address   = player.getAddress() != null
            ? player.getAddress().getAddress().getHostAddress() : "unknown";
    }

    // ── Communication ─────────────────────────────────────────────

    public void sendMessage(String message) {
        try { player.sendMessage(message); } catch (Exception ignored) {}
    }

    public void sendTitle(String title, String subtitle) {
        try {
            // Title and subtitle are sent as chat messages
            player.sendMessage("§l" + title);
            // The subtitle line is sent only when it is non-null and non-empty.
            if (subtitle != null && !subtitle.isEmpty()) player.sendMessage(subtitle);
        } catch (Exception ignored) {}
    }

    public void kick(String reason) {
        try { player.kick(Component.text(reason)); } catch (Exception ignored) {}
    }

    // ── Position & Movement ───────────────────────────────────────

    public void teleport(double tx, double ty, double tz) {
        try {
            // Stays in the player's current world; only the coordinates change.
            player.teleport(new Location(player.getWorld(), tx, ty, tz));
        } catch (Exception ignored) {}
    }

    public void teleportWorld(String worldName, double tx, double ty, double tz) {
        try {
            World w = Bukkit.getWorld(worldName);
            // An unknown world name does nothing.
            if (w != null) player.teleport(new Location(w, tx, ty, tz));
        } catch (Exception ignored) {}
    }

    // ── Health & Food ─────────────────────────────────────────────

    public void setHealth(double h) {
        // Clamped to 0..max health: 25 with a maximum of 20 becomes 20, and -3 becomes 0.
        try { player.setHealth(Math.max(0, Math.min(h, player.getMaxHealth()))); } catch (Exception ignored) {}
    }

    public void heal() {
        try {
            player.setHealth(player.getMaxHealth());
            // 20 is the same food ceiling that setFoodLevel clamps to.
            player.setFoodLevel(20);
        } catch (Exception ignored) {}
    }

    public void setFoodLevel(int food) {
        try { player.setFoodLevel(Math.max(0, Math.min(20, food))); } catch (Exception ignored) {}
    }

    // ── Game Mode ─────────────────────────────────────────────────

    public void setGameMode(String mode) {
        // Case-insensitive; an unknown or null mode throws, the exception is caught, and the game
        // mode stays unchanged.
        try { player.setGameMode(GameMode.valueOf(mode.toUpperCase())); }
        catch (Exception ignored) {}
    }

    public void setOp(boolean isOp) {
        try { player.setOp(isOp); } catch (Exception ignored) {}
    }

    // ── Inventory ─────────────────────────────────────────────────

    public void giveItem(String material, int amount) {
        try {
            Material mat = Material.matchMaterial(material);
            // An unknown material name does nothing, and amounts below 1 become 1; any leftover
            // that addItem returns is not handed out.
            if (mat != null) player.getInventory().addItem(new ItemStack(mat, Math.max(1, amount)));
        } catch (Exception ignored) {}
    }

    public void clearInventory() {
        try { player.getInventory().clear(); } catch (Exception ignored) {}
    }

    // ── Commands & Permissions ────────────────────────────────────

    public void runCommand(String command) {
        // Runs as the player, so the player's own permissions decide whether the command succeeds.
        try { player.performCommand(command); } catch (Exception ignored) {}
    }

    public boolean hasPermission(String perm) {
        try { return player.hasPermission(perm); } catch (Exception e) { return false; }
    }

    // ── XP ────────────────────────────────────────────────────────

    public void setLevel(int lvl) {
        // Negative levels become 0.
        try { player.setLevel(Math.max(0, lvl)); } catch (Exception ignored) {}
    }

    // ── Flight ────────────────────────────────────────────────────

    public void setFlying(boolean flying) {
        // Both values are set together, so passing false also removes the ability to fly, not just
        // the current flight.
        try { player.setAllowFlight(flying); player.setFlying(flying); }
        catch (Exception ignored) {}
    }

    // ── Sound ─────────────────────────────────────────────────────

    public void playSound(String sound) {
        try {
            // The name must match a Sound constant after upper-casing; anything else throws and is
            // ignored.
            Sound s = Sound.valueOf(sound.toUpperCase());
            // Plays at the player's position with volume and pitch 1.
            player.playSound(player.getLocation(), s, 1f, 1f);
        } catch (Exception ignored) {}
    }

    @Override
    public String toString() {
        // Reports the position captured at construction, not the live one.
        return "Player{name=" + name + ", world=" + world
            + ", x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
