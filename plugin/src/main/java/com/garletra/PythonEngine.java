/*
 * Runs user-supplied Python code in one shared Jython interpreter and lets that code attach
 * callbacks to a fixed set of Bukkit events. initInterpreter sends the interpreter's stdout and
 * stderr to the web shell line by line. It also defines the Python helpers on, off and log, which
 * call back into registerHandler, removeHandler and pyLog. execute runs code on the main thread
 * under a per-line deadline check. The first handler for an event name registers one Bukkit
 * listener; when that event fires, handleEvent takes a snapshot of the matching entries under the
 * instance lock and calls each one on the main thread.
 */
package com.garletra;

import com.garletra.api.PlayerAPI;
import com.garletra.api.ServerAPI;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.EventExecutor;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyFrame;
import org.python.core.PyObject;
import org.python.core.ThreadState;
import org.python.core.TraceFunction;
import org.python.util.PythonInterpreter;

/**
 * Führt Python-Skripte mit Jython 2.7 aus.
 *
 * API in Python:
 *   def onJoin(p):
 *       log("Join:", p)
 *
 *   hid = on("playerJoin", onJoin)
 *   off(hid)
 *
 * Events: playerJoin, playerQuit, playerChat, playerDeath, playerMove,
 *         playerInteract, blockBreak, blockPlace, playerRespawn
 */
public class PythonEngine {

    /**
     * The id is stored as well as used as the map key, so error messages from handleEvent can name
     * the handler that failed.
     */
    private record HandlerEntry(String id, String eventName, PyObject handler) {}

    private final GarleTra plugin;
    private final Logger log;
    private WebServer webServer;
    private PythonInterpreter interp;
    /**
     * Set only after every setup step in initInterpreter succeeds; execute refuses to run while it
     * is false.
     */
    private boolean available = false;

    /**
     * Insertion-ordered, so handlers for one event run in the order they were registered, and
     * getHandlersJson lists them that way.
     */
    private final Map<String, HandlerEntry> handlers = new LinkedHashMap<>();
    /**
     * Starts at 0 and uses incrementAndGet, so the first id is "py1"; clearAllHandlers never
     * resets it, so ids are not reused.
     */
    private final AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * Names whose Bukkit listener is already registered. Names are never removed, so the listener
     * stays after its handlers are gone, and handleEvent then returns early on an empty list.
     */
    private final Set<String> registeredEventTypes = new HashSet<>();
    /**
     * registerEvent needs a Listener instance, but dispatch goes only through the EventExecutor
     * lambda, so this object just serves as the registration owner.
     */
    private final Listener dummyListener = new Listener() {};

    public PythonEngine(GarleTra plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        // If initialization fails, the constructor still completes and leaves available false, so
        // a failure surfaces in execute rather than here.
        initInterpreter();
    }

    public void setWebServer(WebServer ws) { this.webServer = ws; }
    public boolean isAvailable() { return available; }

    private void initInterpreter() {
        try {
            Properties props = new Properties();
            props.setProperty("python.home", plugin.getDataFolder() + "/python");
            props.setProperty("python.cachedir", plugin.getDataFolder() + "/python/cache");
            props.setProperty("python.cachedir.skip", "false");
            props.setProperty("python.import.site", "false");
            props.setProperty("python.verbose", "error");

            // A static, process-wide setup that merges the JVM properties with the ones above; it
            // must run before the first PythonInterpreter is created.
            PythonInterpreter.initialize(System.getProperties(), props, new String[]{});

            interp = new PythonInterpreter();

            // stdout/stderr → Web-Shell
            ByteArrayOutputStream outBuf = new LineBufferedStream("log");
            ByteArrayOutputStream errBuf = new LineBufferedStream("error");
            // Each write already flushes through LineBufferedStream, so output reaches the web
            // shell once a line is complete.
            interp.setOut(new java.io.PrintStream(outBuf, true, java.nio.charset.StandardCharsets.UTF_8));
            interp.setErr(new java.io.PrintStream(errBuf, true, java.nio.charset.StandardCharsets.UTF_8));

            // Java-Objekte in den Python-Namespace
            interp.set("__engine", this);
            interp.set("server",   new ServerAPI());

            // on/off und log Hilfsfunktionen
            interp.exec(
                "from __future__ import print_function\n" +
                "def on(event, handler):\n" +
                "    return __engine.registerHandler(event, handler)\n" +
                "def off(hid):\n" +
                "    __engine.removeHandler(hid)\n" +
                "def log(*args):\n" +
                "    __engine.pyLog(' '.join(str(a) for a in args))\n" +
                "print = log\n"
            );

            available = true;
            log.info("Python-Engine (Jython 2.7) bereit.");
        } catch (Exception e) {
            // Only the message is logged; interp may remain null, which the available flag keeps
            // execute from touching.
            log.warning("Python-Engine konnte nicht initialisiert werden: " + e.getMessage());
        }
    }

    // ── Ausführung ────────────────────────────────────────────────────

    public String execute(String code) throws Exception {
        if (!available) throw new RuntimeException("Python-Engine nicht verfügbar.");

        // Runs the code on the server main thread; the caller waits at most 15 seconds and then
        // gets a TimeoutException, and code still running then is stopped at its next line.
        long deadline = System.currentTimeMillis() + 15_000;
        Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
            // The trace function is installed on the main thread's ThreadState for this one run
            // only.
            ThreadState ts = Py.getThreadState();
            ts.tracefunc = new TraceFunction() {
                // Returning this from every hook keeps tracing active in nested frames, so the
                // line check also covers called functions.
                public TraceFunction traceCall(PyFrame frame) { return this; }
                public TraceFunction traceReturn(PyFrame frame, PyObject ret) { return this; }
                public TraceFunction traceException(PyFrame frame, PyException exc) { return this; }
                public TraceFunction traceLine(PyFrame frame, int line) {
                    // Checked only when a new Python line starts, so time spent inside a single
                    // line is not cut short. The RuntimeError raised here surfaces as the
                    // PyException caught below.
                    if (System.currentTimeMillis() > deadline)
                        throw Py.RuntimeError("Zeitlimit überschritten: Script abgebrochen.");
                    return this;
                }
            };
            try {
                interp.exec(code);
                return "OK";
            } catch (PyException e) {
                // The error goes to the web shell first and is then rethrown, so the caller also
                // receives it as the cause of an ExecutionException.
                String msg = e.toString();
                broadcast("error", msg);
                throw new RuntimeException(msg);
            } finally {
                // Cleared in finally so handlers later run on the main thread do not inherit an
                // expired deadline.
                ts.tracefunc = null;
            }
        });
        try {
            // The deadline was fixed when the task was submitted, so time spent waiting in the
            // scheduler queue also counts toward the 15 seconds.
            return future.get(15, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Rethrows the task's own exception, such as the RuntimeException built from a Python
            // error, instead of the wrapper.
            throw (Exception) e.getCause();
        }
    }

    // ── Handler ───────────────────────────────────────────────────────

    public synchronized String registerHandler(String eventName, PyObject pyHandler) {
        // The id is drawn before the event name is checked, so a rejected name still uses a
        // number: after py1, one failed call means the next success is py3.
        String id = "py" + idCounter.incrementAndGet();
        if (!registeredEventTypes.contains(eventName)) {
            try {
                registerBukkitListener(eventName);
                // Added only after registerEvent succeeds, so an unknown name is not remembered
                // and is checked again on the next attempt.
                registeredEventTypes.add(eventName);
            } catch (IllegalArgumentException e) {
                broadcast("error", "Unbekanntes Event: " + eventName);
                // The script receives None instead of an exception and can test the return value.
                return null;
            }
        }
        handlers.put(id, new HandlerEntry(id, eventName, pyHandler));
        broadcast("system", "Python-Handler '" + id + "' für '" + eventName + "' registriert");
        return id;
    }

    public synchronized void removeHandler(String id) {
        // An unknown or already removed id is ignored without any message.
        if (handlers.remove(id) != null)
            broadcast("system", "Python-Handler '" + id + "' entfernt");
    }

    public void pyLog(String msg) {
        broadcast("log", "[Python] " + msg);
        log.info("[Python] " + msg);
    }

    private void registerBukkitListener(String eventName) {
        Class<? extends Event> cls = resolveEventClass(eventName);
        EventExecutor executor = (listener, event) -> handleEvent(eventName, event);
        // ignoreCancelled is false, so handlers also run for events that other plugins have
        // cancelled.
        Bukkit.getPluginManager().registerEvent(cls, dummyListener, EventPriority.NORMAL, executor, plugin, false);
    }

    private Class<? extends Event> resolveEventClass(String name) {
        return switch (name) {
            case "playerJoin"    -> PlayerJoinEvent.class;
            case "playerQuit"    -> PlayerQuitEvent.class;
            case "playerDeath"   -> PlayerDeathEvent.class;
            case "playerRespawn" -> PlayerRespawnEvent.class;
            case "playerMove"    -> PlayerMoveEvent.class;
            case "playerInteract"-> PlayerInteractEvent.class;
            // Chat events can fire off the main thread; handleEvent moves those calls onto it.
            case "playerChat"    -> AsyncChatEvent.class;
            case "blockBreak"    -> BlockBreakEvent.class;
            case "blockPlace"    -> BlockPlaceEvent.class;
            default -> throw new IllegalArgumentException("Unbekanntes Event: " + name);
        };
    }

    private void handleEvent(String eventName, Event event) {
        List<HandlerEntry> entries;
        synchronized (this) {
            // A copy is taken under the lock, so registrations during dispatch do not change this
            // round, and Python code runs without holding the lock.
            entries = handlers.values().stream()
                    .filter(h -> h.eventName.equals(eventName)).toList();
        }
        if (entries.isEmpty()) return;

        Runnable task = () -> {
            for (HandlerEntry entry : entries) {
                try {
                    // The arguments are built for each entry, so every handler gets its own
                    // wrapper objects.
                    entry.handler.__call__(buildPyArgs(event));
                } catch (PyException e) {
                    broadcast("error", "[py:" + entry.id + "] " + e.toString());
                } catch (Exception e) {
                    broadcast("error", "[py:" + entry.id + "] " + e.getMessage());
                }
            }
        };
        // On an async thread the handlers are queued for the next tick, so they run after the
        // event has already been dispatched.
        if (Bukkit.isPrimaryThread()) task.run();
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /**
     * Player events pass one PlayerAPI argument. Chat adds the message as a unicode string, and
     * block events add a dict.
     */
    private PyObject[] buildPyArgs(Event event) {
        return switch (event) {
            case PlayerJoinEvent e  -> oneArg(new PlayerAPI(e.getPlayer()));
            case PlayerQuitEvent e  -> oneArg(new PlayerAPI(e.getPlayer()));
            case PlayerDeathEvent e -> oneArg(new PlayerAPI(e.getEntity()));
            case PlayerRespawnEvent e -> oneArg(new PlayerAPI(e.getPlayer()));
            case PlayerMoveEvent e  -> oneArg(new PlayerAPI(e.getPlayer()));
            case PlayerInteractEvent e -> oneArg(new PlayerAPI(e.getPlayer()));
            case AsyncChatEvent e   -> {
                // Plain-text serialization drops formatting and keeps only the visible characters.
                String msg = PlainTextComponentSerializer.plainText().serialize(e.message());
                yield new PyObject[]{Py.java2py(new PlayerAPI(e.getPlayer())), Py.newUnicode(msg)};
            }
            case BlockBreakEvent e  -> {
                PyObject block = makeBlockPy(e.getBlock());
                yield new PyObject[]{Py.java2py(new PlayerAPI(e.getPlayer())), block};
            }
            case BlockPlaceEvent e  -> {
                PyObject block = makeBlockPy(e.getBlockPlaced());
                yield new PyObject[]{Py.java2py(new PlayerAPI(e.getPlayer())), block};
            }
            default -> new PyObject[0];
        };
    }

    private static PyObject[] oneArg(Object o) {
        return new PyObject[]{Py.java2py(o)};
    }

    /**
     * Builds a dict with the keys type (the material name), x, y, z and world.
     */
    private PyObject makeBlockPy(Block b) {
        PyDictionary d = new PyDictionary();
        d.__setitem__(Py.newUnicode("type"),  Py.newUnicode(b.getType().name()));
        d.__setitem__(Py.newUnicode("x"),     Py.newInteger(b.getX()));
        d.__setitem__(Py.newUnicode("y"),     Py.newInteger(b.getY()));
        d.__setitem__(Py.newUnicode("z"),     Py.newInteger(b.getZ()));
        d.__setitem__(Py.newUnicode("world"), Py.newUnicode(b.getWorld().getName()));
        return d;
    }

    public synchronized String getHandlersJson() {
        // Values are appended without escaping; event names can only be the nine accepted names,
        // and ids have the form "py<n>". An empty map gives [], and one handler gives
        // [{"id":"py1","event":"playerJoin"}].
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (HandlerEntry e : handlers.values()) {
            if (!first) sb.append(",");
            sb.append("{\"id\":\"").append(e.id)
              .append("\",\"event\":\"").append(e.eventName).append("\"}");
            first = false;
        }
        return sb.append("]").toString();
    }

    public synchronized void clearAllHandlers() {
        int n = handlers.size();
        // Only handler entries are cleared; the Bukkit listeners and registeredEventTypes stay, so
        // later events find an empty list.
        handlers.clear();
        if (n > 0) broadcast("system", n + " Python-Handler entfernt.");
    }

    public synchronized int getHandlerCount() { return handlers.size(); }

    public void cleanup() { clearAllHandlers(); }

    private void broadcast(String type, String msg) {
        // Messages sent before setWebServer has been called are dropped.
        if (webServer != null) webServer.broadcast(type, msg);
    }

    // ── Hilfsklasse: gepufferter stdout → Web-Shell ───────────────────

    private class LineBufferedStream extends ByteArrayOutputStream {
        /**
         * The broadcast message type, "log" for stdout and "error" for stderr.
         */
        private final String type;
        LineBufferedStream(String type) { this.type = type; }

        @Override
        public void write(byte[] b, int off, int len) {
            super.write(b, off, len);
            // Every write checks for a complete line immediately, so output does not wait for an
            // explicit flush.
            flush();
        }

        @Override
        public synchronized void flush() {
            String s = toString(java.nio.charset.StandardCharsets.UTF_8);
            // Text is held until a newline arrives. The -1 limit keeps the segment after the last
            // newline, so "a\nb" broadcasts "a" and "b" and empties the buffer rather than keeping
            // "b". Blank segments are skipped.
            if (s.contains("\n")) {
                reset();
                for (String line : s.split("\n", -1)) {
                    if (!line.isBlank()) broadcast(type, "[Python] " + line);
                }
            }
        }
    }
}
