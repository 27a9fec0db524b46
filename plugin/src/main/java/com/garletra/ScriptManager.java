/*
 * Runs user-supplied JavaScript with Rhino against one global scope built at construction, which
 * holds on, off, log, print and a server object. execute evaluates code on the main thread in a
 * Context from the TIMED factory, which stops the script once its deadline has passed. on records
 * the callback together with the scope it was called in. The first handler for an event name
 * registers a Bukkit listener that leads into handleEvent, which takes a snapshot of the matching
 * entries and calls each one on the main thread in a fresh Context. Handler state is guarded by
 * the instance lock, and all messages go out through plugin.broadcastAll.
 */
package com.garletra;

import com.garletra.api.PlayerAPI;
import com.garletra.api.ServerAPI;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.EventExecutor;

/**
 * Führt JavaScript-Skripte mit Rhino aus und verwaltet Event-Handler.
 *
 * Unterstützte Events:
 *   playerJoin, playerQuit, playerDeath, playerRespawn,
 *   playerMove, playerInteract, playerChat, blockBreak, blockPlace
 */
public class ScriptManager {

    private static class HandlerEntry {
        final String id;
        final String eventName;
        final Function callback;
        /**
         * Used later both as the parent scope for event arguments and as the this value of the
         * callback call.
         */
        final Scriptable scope;

        HandlerEntry(String id, String eventName, Function callback, Scriptable scope) {
            this.id = id;
            this.eventName = eventName;
            this.callback = callback;
            this.scope = scope;
        }
    }

    private final GarleTra plugin;
    private final Logger log;
    private WebServer webServer;
    /**
     * Shared by every execute call, so top-level variables defined in one run stay visible in
     * later runs and in handlers.
     */
    private ScriptableObject globalScope;

    private final Map<String, HandlerEntry> handlers = new LinkedHashMap<>();
    /**
     * Ids count up from "h1" and are not reset by clearAllHandlers.
     */
    private final AtomicInteger idCounter = new AtomicInteger(0);

    /**
     * Entries are never removed, so a listener registered once stays for the lifetime of this
     * object.
     */
    private final Set<String> registeredEventTypes = new HashSet<>();

    /**
     * registerEvent needs a Listener instance; only the EventExecutor lambda does the actual
     * dispatch.
     */
    private final org.bukkit.event.Listener dummyListener = new org.bukkit.event.Listener() {};

    public ScriptManager(GarleTra plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        initScope();
    }

    public void setWebServer(WebServer ws) {
        this.webServer = ws;
    }

    // ── Scope-Initialisierung ────────────────────────────────────────────

    private void initScope() {
        // The Context is bound to the current thread and must be exited in the finally block on
        // that thread.
        Context cx = Context.enter();
        try {
            // Level -1 runs scripts in interpreted mode rather than compiling them to bytecode.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            globalScope = cx.initStandardObjects();

            // on(event, callback) ────────────────────────────────────────
            ScriptableObject.putProperty(globalScope, "on", new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // reportRuntimeError throws, so the script sees a JavaScript error rather than
                    // a return value.
                    if (args.length < 2 || !(args[1] instanceof Function)) {
                        throw Context.reportRuntimeError("on(event, function) erwartet");
                    }
                    String eventName = Context.toString(args[0]);
                    Function callback = (Function) args[1];
                    try {
                        // scope is the scope of the call site, and handlers later run against it.
                        // Unlike the Python engine, an unknown event name becomes a script error
                        // here instead of a null result.
                        return registerHandler(eventName, callback, scope);
                    } catch (IllegalArgumentException e) {
                        throw Context.reportRuntimeError(e.getMessage());
                    }
                }
            });

            // off(id) ────────────────────────────────────────────────────
            ScriptableObject.putProperty(globalScope, "off", new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // off() without arguments does nothing.
                    if (args.length < 1) return Undefined.instance;
                    removeHandler(Context.toString(args[0]));
                    return Undefined.instance;
                }
            });

            // log(msg) → Web-Shell ───────────────────────────────────────
            ScriptableObject.putProperty(globalScope, "log", new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // log() without arguments sends the literal text "undefined".
                    String msg = args.length > 0 ? jsArgsToString(cx, args) : "undefined";
                    broadcast("log", msg);
                    log.info("[Script] " + msg);
                    return Undefined.instance;
                }
            });

            // print = log ────────────────────────────────────────────────
            ScriptableObject.putProperty(globalScope, "print",
                    ScriptableObject.getProperty(globalScope, "log"));

            // server API ─────────────────────────────────────────────────
            ScriptableObject.putProperty(globalScope, "server",
                    Context.javaToJS(new ServerAPI(), globalScope));

        } finally {
            Context.exit();
        }
    }

    /** Enters the Context of execute(), whose script stops once its deadline has passed. */
    private static final ContextFactory TIMED = new ContextFactory() {
        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            // Rhino calls this about every threshold instructions set in execute. The deadline
            // comes from that Context's thread-local, so the check applies only to Contexts
            // entered through this factory.
            if (System.currentTimeMillis() > (Long) cx.getThreadLocal("deadline")) {
                throw new IllegalStateException("Zeitlimit überschritten: Script abgebrochen.");
            }
        }
    };

    /**
     * Converts each argument with JavaScript's string rules and joins them with single spaces, so
     * log("x", 2) gives "x 2".
     */
    private String jsArgsToString(Context cx, Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(" ");
            sb.append(Context.toString(args[i]));
        }
        return sb.toString();
    }

    // ── Skript-Ausführung ────────────────────────────────────────────────

    /**
     * Führt JS-Code synchron aus (auf dem Bukkit Main-Thread).
     * Wirft eine Exception bei Fehlern.
     */
    public String execute(String code) throws Exception {
        // Runs on the main thread; the caller waits up to 10 seconds and then gets a
        // TimeoutException, and a script still running then is stopped. Script errors reach the
        // caller wrapped in an ExecutionException.
        long deadline = System.currentTimeMillis() + 10_000;
        Future<String> future = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
            // The TIMED factory is what makes observeInstructionCount apply to this run.
            Context cx = TIMED.enterContext();
            try {
                cx.setOptimizationLevel(-1);
                cx.setLanguageVersion(Context.VERSION_ES6);
                // Each call stores its own deadline in its own Context, so runs do not share a
                // limit.
                cx.putThreadLocal("deadline", deadline);
                // Instruction counting needs interpreted mode, which level -1 above provides. The
                // deadline is checked every 10,000 instructions, so a script can run a little past
                // it.
                cx.setInstructionObserverThreshold(10_000);
                Object result = cx.evaluateString(globalScope, code, "<script>", 1, null);
                // A null or undefined result becomes "undefined". A script whose result is the
                // string "undefined" is also not echoed to the shell.
                String out = (result != null && result != Undefined.instance)
                        ? Context.toString(result) : "undefined";
                if (!out.equals("undefined")) {
                    broadcast("output", "→ " + out);
                }
                return out;
            } catch (RhinoException e) {
                // Only the error text goes to the web shell, without Rhino's location suffix.
                broadcast("error", e.details());
                throw e;
            } finally {
                Context.exit();
            }
        });
        // Unlike the Python engine, the ExecutionException is not unwrapped here.
        return future.get(10, TimeUnit.SECONDS);
    }

    // ── Registrierung von Event-Handlern ────────────────────────────────

    private synchronized String registerHandler(String eventName, Function callback, Scriptable scope) {
        // The id is drawn before the name is checked, so a rejected name still uses a number.
        String id = "h" + idCounter.incrementAndGet();

        if (!registeredEventTypes.contains(eventName)) {
            // Throws IllegalArgumentException for unknown names before anything is stored; the on
            // function turns it into a script error.
            Class<? extends Event> cls = resolveEventClass(eventName);
            EventExecutor executor = (listener, event) -> handleEvent(eventName, event);
            // ignoreCancelled is false, so handlers also receive cancelled events.
            Bukkit.getPluginManager().registerEvent(cls, dummyListener, EventPriority.NORMAL, executor, plugin, false);
            registeredEventTypes.add(eventName);
        }

        handlers.put(id, new HandlerEntry(id, eventName, callback, scope));
        broadcast("system", "Handler '" + id + "' registriert für '" + eventName + "'");
        return id;
    }

    public synchronized void removeHandler(String id) {
        if (handlers.remove(id) != null) {
            broadcast("system", "Handler '" + id + "' entfernt");
        }
    }

    private Class<? extends Event> resolveEventClass(String name) {
        return switch (name) {
            case "playerJoin"    -> PlayerJoinEvent.class;
            case "playerQuit"    -> PlayerQuitEvent.class;
            case "playerDeath"   -> PlayerDeathEvent.class;
            case "playerRespawn" -> PlayerRespawnEvent.class;
            case "playerMove"    -> PlayerMoveEvent.class;
            case "playerInteract"-> PlayerInteractEvent.class;
            case "playerChat"    -> AsyncChatEvent.class;
            case "blockBreak"    -> BlockBreakEvent.class;
            case "blockPlace"    -> BlockPlaceEvent.class;
            // The message lists every accepted name so the script author can see the valid
            // choices.
            default -> throw new IllegalArgumentException(
                    "Unbekanntes Event: '" + name + "'. " +
                    "Verfügbar: playerJoin, playerQuit, playerDeath, playerRespawn, " +
                    "playerMove, playerInteract, playerChat, blockBreak, blockPlace");
        };
    }

    // ── Event-Verarbeitung ───────────────────────────────────────────────

    private void handleEvent(String eventName, Event event) {
        List<HandlerEntry> entries;
        synchronized (this) {
            // The copy is taken under the lock so callbacks run without holding it and
            // registration changes do not affect this round.
            entries = handlers.values().stream()
                    .filter(h -> h.eventName.equals(eventName))
                    .toList();
        }
        if (entries.isEmpty()) return;

        Runnable task = () -> {
            // This Context comes from the global factory rather than TIMED, so no instruction
            // limit applies while handlers run.
            Context cx = Context.enter();
            try {
                cx.setOptimizationLevel(-1);
                cx.setLanguageVersion(Context.VERSION_ES6);
                for (HandlerEntry entry : entries) {
                    try {
                        // The arguments are built in each handler's own scope, so each callback
                        // gets objects tied to its scope.
                        Object[] args = buildEventArgs(event, cx, entry.scope);
                        entry.callback.call(cx, entry.scope, entry.scope, args);
                    } catch (Exception e) {
                        broadcast("error", "[" + entry.id + "] " + e.getMessage());
                    }
                }
            } finally {
                Context.exit();
            }
        };

        // Async events such as chat are queued for the next tick, so those handlers run after the
        // event has already been dispatched.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Player events pass one wrapped PlayerAPI. Chat adds the plain-text message as a Java String,
     * and block events add a block object.
     */
    private Object[] buildEventArgs(Event event, Context cx, Scriptable scope) {
        return switch (event) {
            case PlayerJoinEvent e    -> new Object[]{ wrap(new PlayerAPI(e.getPlayer()), scope) };
            case PlayerQuitEvent e    -> new Object[]{ wrap(new PlayerAPI(e.getPlayer()), scope) };
            case PlayerDeathEvent e   -> new Object[]{ wrap(new PlayerAPI(e.getEntity()), scope) };
            case PlayerRespawnEvent e -> new Object[]{ wrap(new PlayerAPI(e.getPlayer()), scope) };
            case PlayerMoveEvent e    -> new Object[]{ wrap(new PlayerAPI(e.getPlayer()), scope) };
            case PlayerInteractEvent e-> new Object[]{ wrap(new PlayerAPI(e.getPlayer()), scope) };
            case AsyncChatEvent e     -> {
                String msg = PlainTextComponentSerializer.plainText().serialize(e.message());
                yield new Object[]{ wrap(new PlayerAPI(e.getPlayer()), scope), msg };
            }
            case BlockBreakEvent e    -> {
                NativeObject block = makeBlockObj(e.getBlock(), cx, scope);
                yield new Object[]{ wrap(new PlayerAPI(e.getPlayer()), scope), block };
            }
            case BlockPlaceEvent e    -> {
                NativeObject block = makeBlockObj(e.getBlockPlaced(), cx, scope);
                yield new Object[]{ wrap(new PlayerAPI(e.getPlayer()), scope), block };
            }
            default -> new Object[0];
        };
    }

    private Object wrap(Object obj, Scriptable scope) {
        // The wrapper's parent scope is set to the handler's scope.
        return Context.javaToJS(obj, scope);
    }

    private NativeObject makeBlockObj(Block b, Context cx, Scriptable scope) {
        // The object is created in the handler's scope, so it gets that scope's Object prototype.
        NativeObject obj = (NativeObject) cx.newObject(scope);
        ScriptableObject.putProperty(obj, "type",  b.getType().name());
        ScriptableObject.putProperty(obj, "x",     b.getX());
        ScriptableObject.putProperty(obj, "y",     b.getY());
        ScriptableObject.putProperty(obj, "z",     b.getZ());
        ScriptableObject.putProperty(obj, "world", b.getWorld().getName());
        return obj;
    }

    // ── Handlerverwaltung ────────────────────────────────────────────────

    public synchronized String getHandlersJson() {
        // Built by hand without escaping; event names can only be the nine accepted names, and ids
        // have the form "h<n>". With no handlers the result is [].
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (HandlerEntry e : handlers.values()) {
            if (!first) sb.append(",");
            sb.append("{\"id\":\"").append(e.id)
              .append("\",\"event\":\"").append(e.eventName).append("\"}");
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    public synchronized void clearAllHandlers() {
        int count = handlers.size();
        // Listeners and registeredEventTypes stay in place, so later events find no entries and
        // return early.
        handlers.clear();
        if (count > 0) broadcast("system", count + " Handler entfernt.");
    }

    public synchronized int getHandlerCount() {
        return handlers.size();
    }

    public void cleanup() {
        clearAllHandlers();
    }

    // ── Hilfsmethoden ────────────────────────────────────────────────────

    private void broadcast(String type, String msg) {
        // Unlike the Python engine, messages go through the plugin rather than a stored WebServer,
        // so the webServer field is not used for output.
        plugin.broadcastAll(type, msg);
    }
}
