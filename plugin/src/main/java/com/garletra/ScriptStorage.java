/*
 * Keeps script source text as files under a scripts folder in the plugin's data folder, either in
 * one shared folder or in one subfolder per player, chosen once by the global flag. Every read,
 * write and delete first checks the type against the js/java set, then builds the path from
 * resolveDir plus the sanitized name with the type as extension, so the same arguments always
 * reach the same file. list scans only that one folder, and listJson turns its result into a JSON
 * array by hand.
 */
package com.garletra;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Speichert und lädt Skripte auf dem Dateisystem.
 *
 * Ordnerstruktur im Datenordner des Plugins:
 *   scripts/{player}/{name}.{js|java}   (pro Spieler)
 *   scripts/{name}.{js|java}            (global)
 *
 * Unterstützte Typen: js, java
 */
public class ScriptStorage {

    private final GarleTra plugin;
    /**
     * When true, resolveDir ignores the player name, so every caller shares the base folder.
     */
    private final boolean global; // true = Skripte gehören allen (kein Spieler-Unterordner)

    private static final Set<String> ALLOWED_TYPES = Set.of("js", "java");

    public ScriptStorage(GarleTra plugin, boolean global) {
        this.plugin = plugin;
        this.global = global;
        // A failure here is swallowed; save creates its target folder again, load then throws and
        // list returns an empty list.
        try { Files.createDirectories(baseDir()); } catch (IOException ignored) {}
    }

    // ── Schreiben ──────────────────────────────────────────────────

    public void save(String playerName, String name, String type, String code) throws IOException {
        validateType(type);
        Path d = resolveDir(playerName);
        Files.createDirectories(d);
        // An existing file with the same name and type is overwritten. Because sanitize turns
        // every character outside letters, digits, underscore and hyphen into an underscore, "my
        // script" and "my_script" both end up in my_script.js.
        Files.writeString(d.resolve(sanitize(name) + "." + type), code, StandardCharsets.UTF_8);
    }

    // ── Lesen ──────────────────────────────────────────────────────

    public String load(String playerName, String name, String type) throws IOException {
        validateType(type);
        // Throws an IOException when no file exists for this name and type.
        return Files.readString(resolveDir(playerName).resolve(sanitize(name) + "." + type), StandardCharsets.UTF_8);
    }

    // ── Löschen ────────────────────────────────────────────────────

    public void delete(String playerName, String name, String type) throws IOException {
        validateType(type);
        // A missing file is not an error here.
        Files.deleteIfExists(resolveDir(playerName).resolve(sanitize(name) + "." + type));
    }

    // ── Auflisten ──────────────────────────────────────────────────

    public List<ScriptMeta> list(String playerName) {
        List<ScriptMeta> result = new ArrayList<>();
        Path dir = resolveDir(playerName);
        // Files.list sees only direct children, so player subfolders under the base folder are not
        // scanned; their sanitized names contain no dot and the extension filter drops them.
        try (Stream<Path> files = Files.list(dir)) {
            // Only files whose last extension, lower-cased, is js or java remain, sorted by file
            // name so the order is stable between calls.
            files
                .filter(p -> ALLOWED_TYPES.contains(ext(p.getFileName().toString())))
                .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                .forEach(p -> {
                    String fn  = p.getFileName().toString();
                    // The filter has already required a dot, so the split is at the last dot:
                    // "a.b.js" gives name "a.b" and type "js".
                    int    dot = fn.lastIndexOf('.');
                    String nm  = dot >= 0 ? fn.substring(0, dot) : fn;
                    String tp  = dot >= 0 ? fn.substring(dot + 1) : "js";
                    long   mod = 0;
                    // If the timestamp can't be read, the entry stays in the list with modifiedAt
                    // 0.
                    try { mod = Files.getLastModifiedTime(p).toMillis(); } catch (IOException ignored) {}
                    result.add(new ScriptMeta(nm, tp, mod));
                });
        } catch (IOException ignored) {}
        return result;
    }

    /**
     * Produces e.g. [{"name":"a","type":"js","modifiedAt":1700}], or [] when there are no scripts.
     */
    public String listJson(String playerName) {
        var sb    = new StringBuilder("[");
        boolean first = true;
        for (ScriptMeta m : list(playerName)) {
            if (!first) sb.append(",");
            sb.append("{\"name\":\"").append(esc(m.name()))
              .append("\",\"type\":\"").append(esc(m.type()))
              .append("\",\"modifiedAt\":").append(m.modifiedAt()).append("}");
            first = false;
        }
        return sb.append("]").toString();
    }

    // ── Internals ──────────────────────────────────────────────────

    private Path baseDir() {
        return plugin.getDataFolder().toPath().resolve("scripts");
    }

    private Path resolveDir(String playerName) {
        // A null or blank player name also selects the shared folder; StartupManager.runAll relies
        // on this by loading with null.
        if (global || playerName == null || playerName.isBlank())
            return baseDir();
        return baseDir().resolve(sanitize(playerName));
    }

    private void validateType(String type) {
        if (!ALLOWED_TYPES.contains(type))
            throw new IllegalArgumentException("Ungültiger Script-Typ: " + type);
    }

    private static String sanitize(String name) {
        return name.replaceAll("[^a-zA-Z0-9_\\-]", "_");
    }

    private static String ext(String filename) {
        int dot = filename.lastIndexOf('.');
        // Returns "" when the name has no dot, which list's filter then rejects.
        return dot >= 0 ? filename.substring(dot + 1).toLowerCase() : "";
    }

    private static String esc(String s) {
        // Only backslash and double quote are escaped, and null becomes an empty string.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ── DTO ────────────────────────────────────────────────────────

    public record ScriptMeta(String name, String type, long modifiedAt) {}
}
