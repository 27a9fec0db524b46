// Stand-in for the Paper server (not the real server): loads the plug-ins in plugins/, ticks one
// main thread 20 times a second, keeps players in memory and reads console lines, see README.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A concrete class with its own main method here, while Bukkit's Server is an interface that the
 * server software implements.
 */
public class Server {
    private static final Logger LOG = Logger.getLogger("Server");

    private final Path dir;
    private final World world = new World("world");
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    /** Start times of the last 1200 ticks (one minute), for getTPS. */
    private final long[] tickStarts = new long[1200];
    private long ticks;
    private volatile Thread mainThread;
    private volatile boolean running;

    public Server(Path dir) {
        this.dir = dir;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] %5$s%6$s%n");
        Server server = new Server(Path.of("").toAbsolutePath());
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            try {
                server.console(line);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Console line failed: " + line, e);
            }
        }
        server.mainThread.join();
        System.exit(0);
    }

    // ── Start and stop ────────────────────────────────────────────

    /** Starts the main thread, which enables every jar in plugins/ and the extra sources, then ticks; returns once they are enabled. */
    public void start(Path... extraPlugins) throws Exception {
        Path pluginsDir = dir.resolve("plugins");
        Files.createDirectories(pluginsDir);
        List<Path> sources = new ArrayList<>();
        try (Stream<Path> jars = Files.list(pluginsDir)) {
            jars.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(sources::add);
        }
        sources.addAll(List.of(extraPlugins));
        CountDownLatch enabled = new CountDownLatch(1);
        running = true;
        mainThread = new Thread(() -> {
            for (Path source : sources) {
                try {
                    pluginManager.enablePlugin(JavaPlugin.load(source, pluginsDir));
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Could not load " + source, e);
                }
            }
            LOG.info("Done. Console lines: join, quit, chat, move, interact, die, respawn, break, place, sudo, say, stop");
            enabled.countDown();
            // Ticks are due every 50 ms from the start, so a late tick does not delay the ones after it.
            long due = System.nanoTime();
            while (running) {
                tickStarts[(int) (ticks++ % tickStarts.length)] = System.nanoTime();
                scheduler.tick();
                due += 50_000_000;
                long sleep = due - System.nanoTime();
                if (sleep > 0) {
                    try { Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000)); } catch (InterruptedException e) { return; }
                }
            }
        }, "Server thread");
        mainThread.start();
        enabled.await();
    }

    /** Disables the plug-ins on the main thread and ends the tick loop. */
    public void stop() throws Exception {
        LOG.info("Stopping the server");
        scheduler.callSyncMethod(null, () -> {
            pluginManager.disablePlugins();
            running = false;
            return null;
        });
        mainThread.join();
    }

    // ── Console ───────────────────────────────────────────────────

    /** Runs one console line and returns when it is done; chat runs on the calling thread, the rest on the main thread. */
    public void console(String line) throws Exception {
        String[] a = line.trim().split("\\s+", 3);
        if (a[0].equals("stop")) {
            stop();
        } else if (a[0].equals("chat") && a.length == 3) {
            Player p = player(a[1]);
            if (p == null) return;
            AsyncChatEvent event = new AsyncChatEvent(p, Component.text(a[2]));
            if (fire(event)) broadcastMessage("<" + p.getName() + "> " + a[2]);
        } else {
            try {
                scheduler.callSyncMethod(null, () -> { consoleOnMainThread(line.trim()); return null; }).get();
            } catch (ExecutionException e) {
                throw (Exception) e.getCause();
            }
        }
    }

    private void consoleOnMainThread(String line) {
        String[] a = line.split("\\s+");
        if (a[0].equals("join") && a.length == 2) {
            // Every joining player is made an operator here, so each permission check passes; on
            // Paper a player is op only when listed as one.
            Player p = new Player(a[1], world.getSpawnLocation(), true);
            players.put(a[1].toLowerCase(Locale.ROOT), p);
            LOG.info(a[1] + " joined the game");
            fire(new PlayerJoinEvent(p));
            return;
        }
        String[] verbs = {"quit", "move", "interact", "die", "respawn", "break", "place", "sudo"};
        if (a.length < 2 || !Arrays.asList(verbs).contains(a[0])) {
            dispatchCommand(console, line);
            return;
        }
        Player p = player(a[1]);
        if (p == null) return;
        switch (a[0]) {
            case "quit" -> quit(p);
            case "move" -> {
                Location to = new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                if (fire(new PlayerMoveEvent(p, p.getLocation(), to))) p.teleport(to);
                LOG.info(p.getName() + " is at " + p.getLocation());
            }
            case "interact" -> fire(new PlayerInteractEvent(p));
            case "die" -> {
                p.setHealth(0);
                LOG.info(p.getName() + " died");
                fire(new PlayerDeathEvent(p));
            }
            case "respawn" -> {
                p.setHealth(p.getMaxHealth());
                p.setFoodLevel(20);
                p.teleport(world.getSpawnLocation());
                LOG.info(p.getName() + " respawned");
                fire(new PlayerRespawnEvent(p));
            }
            case "break", "place" -> {
                Material m = Material.matchMaterial(a[2]);
                if (m == null) { LOG.warning("Unknown material: " + a[2]); return; }
                Block b = new Block(world, Integer.parseInt(a[3]), Integer.parseInt(a[4]), Integer.parseInt(a[5]), m);
                boolean done = fire(a[0].equals("break") ? new BlockBreakEvent(b, p) : new BlockPlaceEvent(b, p));
                LOG.info(p.getName() + (done ? " did " : " was refused: ") + a[0] + " " + b);
            }
            default -> dispatchCommand(p, line.split("\\s+", 3)[2]);
        }
    }

    /** Calls the event; true when it is not cancelled. */
    private boolean fire(Event event) {
        pluginManager.callEvent(event);
        return !(event instanceof Cancellable c && c.isCancelled());
    }

    private Player player(String name) {
        Player p = getPlayer(name);
        if (p == null) LOG.warning("No player online named " + name);
        return p;
    }

    public void quit(Player p) {
        fire(new PlayerQuitEvent(p));
        players.remove(p.getName().toLowerCase(Locale.ROOT));
        p.setOnline(false);
        LOG.info(p.getName() + " left the game");
    }

    // ── Commands ──────────────────────────────────────────────────

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] a = line.trim().replaceFirst("^/", "").split("\\s+");
        String label = a[0].toLowerCase(Locale.ROOT);
        if (label.equals("say") && a.length > 1) {
            broadcastMessage("[" + sender.getName() + "] " + String.join(" ", Arrays.copyOfRange(a, 1, a.length)));
            return true;
        }
        // Looks a command up only by its exact name, taking the first plug-in that declares it;
        // Bukkit also resolves aliases and the form prefixed with the plug-in's name.
        PluginCommand cmd = pluginManager.getPlugins().stream()
            .map(p -> p.getCommand(label)).filter(c -> c != null).findFirst().orElse(null);
        if (cmd == null || cmd.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (cmd.getPermission() != null && !sender.hasPermission(cmd.getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        if (!cmd.getExecutor().onCommand(sender, cmd, label, Arrays.copyOfRange(a, 1, a.length)) && cmd.getUsage() != null) {
            sender.sendMessage(cmd.getUsage().replace("<command>", label));
        }
        return true;
    }

    // ── What Bukkit hands on ──────────────────────────────────────

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayer(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    /**
     * Fixed at 20 here, while Paper takes the player limit from its server settings.
     */
    public int getMaxPlayers() { return 20; }
    public String getVersion() { return "GarleTra stand-in server (MC: " + getMinecraftVersion() + ")"; }
    public String getMinecraftVersion() { return "1.21.4"; }
    public List<World> getWorlds() { return List.of(world); }
    /**
     * Compares the name case-sensitively, while Paper's world lookup ignores case.
     */
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }

    /** Sent to every player and printed once on the console. */
    public int broadcastMessage(String message) {
        // Only logs the text and returns the count of online players without sending it to any of
        // them, whereas Paper delivers a broadcast to each player.
        LOG.info("[Broadcast] " + message);
        return players.size();
    }

    public int broadcast(Component message) {
        return broadcastMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Ticks per second over the last minute, last five and fifteen minutes (all from the same window). */
    public double[] getTPS() {
        long n = Math.min(ticks, tickStarts.length);
        if (n < 2) return new double[]{20, 20, 20};
        long newest = tickStarts[(int) ((ticks - 1) % tickStarts.length)];
        long oldest = tickStarts[(int) ((ticks - n) % tickStarts.length)];
        double tps = (n - 1) * 1e9 / (newest - oldest);
        return new double[]{tps, tps, tps};
    }
}
