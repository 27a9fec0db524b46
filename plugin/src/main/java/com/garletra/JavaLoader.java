package com.garletra;

import com.garletra.api.EngineScript;
import com.garletra.api.ScriptContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;

/**
 * Kompiliert Java-Skripte (Unterklassen von EngineScript) zur Laufzeit im Speicher,
 * lädt und aktiviert sie. Dieselbe Klasse erneut ersetzt die laufende.
 */
public class JavaLoader {

    public record LoadResult(String name, String kind) {}

    private record Loaded(EngineScript script, ScriptContext ctx) {}

    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
    private static final Pattern CLASS   = Pattern.compile("\\bclass\\s+(\\w+)");

    private final GarleTra plugin;
    /** Running scripts by fully qualified class name. */
    private final Map<String, Loaded> loaded = new ConcurrentHashMap<>();

    public JavaLoader(GarleTra plugin) {
        this.plugin = plugin;
    }

    // ── Kompilieren und Laden ─────────────────────────────────────

    public LoadResult compile(String code) throws Exception {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null)
            throw new IllegalStateException("Kein Java-Compiler gefunden: der Server muss mit einem JDK laufen, nicht mit einer JRE.");

        Matcher cm = CLASS.matcher(code);
        if (!cm.find()) throw new IllegalArgumentException("Keine Klasse im Code gefunden.");
        Matcher pm = PACKAGE.matcher(code);
        String name = (pm.find() ? pm.group(1) + "." : "") + cm.group(1);

        // Compiled classes, inner and anonymous ones included, by binary name.
        Map<String, ByteArrayOutputStream> classes = new ConcurrentHashMap<>();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        JavaFileObject source = new SimpleJavaFileObject(
                URI.create("string:///" + name.replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override public CharSequence getCharContent(boolean ignoreEncodingErrors) { return code; }
        };
        JavaFileManager files = new ForwardingJavaFileManager<>(compiler.getStandardFileManager(diagnostics, null, null)) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + ".class"), kind) {
                    @Override public OutputStream openOutputStream() {
                        return classes.computeIfAbsent(className, k -> new ByteArrayOutputStream());
                    }
                };
            }
        };
        List<String> options = List.of("-classpath", classPath(), "-proc:none");
        if (!compiler.getTask(null, files, diagnostics, options, null, List.of(source)).call()) {
            String errors = diagnostics.getDiagnostics().stream()
                .filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
                .map(d -> "Zeile " + d.getLineNumber() + ": " + d.getMessage(null))
                .collect(Collectors.joining("\n"));
            throw new IllegalArgumentException("Kompilierfehler:\n" + errors);
        }

        ClassLoader loader = new ClassLoader(plugin.getClass().getClassLoader()) {
            @Override
            protected Class<?> findClass(String n) throws ClassNotFoundException {
                ByteArrayOutputStream bytes = classes.get(n);
                if (bytes == null) throw new ClassNotFoundException(n);
                byte[] b = bytes.toByteArray();
                return defineClass(n, b, 0, b.length);
            }
        };
        Class<?> cls = loader.loadClass(name);
        if (!EngineScript.class.isAssignableFrom(cls))
            throw new IllegalArgumentException(name + " muss EngineScript erweitern.");

        // Enabling registers listeners and tasks, so it happens on the main thread.
        try {
            return Bukkit.getScheduler().callSyncMethod(plugin, () -> {
                Loaded old = loaded.remove(name);
                if (old != null) unload(old);
                EngineScript script = (EngineScript) cls.getDeclaredConstructor().newInstance();
                ScriptContext ctx = new ScriptContext(plugin, plugin::broadcastAll);
                // Listed before onEnable, so a script that fails half-way can still be replaced.
                loaded.put(name, new Loaded(script, ctx));
                script.onEnable(ctx);
                return new LoadResult(name, old != null ? "reloaded" : "loaded");
            }).get(15, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** The running class path plus where the host API, Adventure and the plug-in come from. */
    private static String classPath() throws Exception {
        Set<String> paths = new LinkedHashSet<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (Class<?> c : List.of(Bukkit.class, Component.class, EngineScript.class))
            paths.add(Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
        return String.join(File.pathSeparator, paths);
    }

    // ── Entladen ──────────────────────────────────────────────────

    private void unload(Loaded l) {
        try {
            l.script().onDisable();
        } finally {
            l.ctx().cleanup();
        }
    }

    public void unloadAll() {
        loaded.values().forEach(this::unload);
        loaded.clear();
    }
}
