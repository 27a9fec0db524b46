/*
 * Keeps an ordered list of name/type pairs for scripts that run automatically, persisted as a
 * small JSON array in startup.json in the plugin data folder. The constructor reads the file once;
 * enable and disable change the in-memory list and rewrite the whole file through listJson. runAll
 * loads each script from the shared script folder via ScriptStorage with a null player name,
 * passes js code to the script manager and java code to the Java loader, and logs and skips any
 * entry that fails.
 */
package com.garletra;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Verwaltet Skripte die beim Serverstart automatisch ausgeführt werden.
 *
 * Die Liste wird als startup.json im Datenordner des Plugins gespeichert:
 *   [{"name":"mein_script","type":"js"},{"name":"GodMode","type":"java"}]
 */
public class StartupManager {

    public record Entry(String name, String type) {}

    private final GarleTra plugin;
    private final Logger log;
    private final Path listFile;
    /**
     * Insertion order is kept and is the order runAll executes in; enable keeps name/type pairs
     * unique.
     */
    private final List<Entry> entries = new ArrayList<>();

    public StartupManager(GarleTra plugin) {
        this.plugin   = plugin;
        this.log      = plugin.getLogger();
        this.listFile = plugin.getDataFolder().toPath().resolve("startup.json");
        load();
    }

    // ── Startup-Ausführung ─────────────────────────────────────────

    public void runAll() {
        if (entries.isEmpty()) return;
        log.info("Starte " + entries.size() + " Auto-Start Script(s)...");

        // Iterates over a copy so changes to entries during the run, such as a script calling
        // enable or disable, don't disturb the loop.
        for (Entry e : new ArrayList<>(entries)) {
            try {
                // A null player name makes ScriptStorage use the shared base folder, not a player
                // subfolder.
                String code = plugin.getScriptStorage().load(null, e.name(), e.type());
                if (e.type().equals("js")) {
                    plugin.getScriptManager().execute(code);
                    log.info("  [Auto-Start] JS: " + e.name());
                } else if (e.type().equals("java")) {
                    JavaLoader.LoadResult r = plugin.getJavaLoader().compile(code);
                    log.info("  [Auto-Start] Java: " + r.name() + " [" + r.kind() + "]");
                }
            } catch (Exception ex) {
                // Any exception, including a missing file, is logged with its message and the loop
                // moves on to the next entry.
                log.warning("  [Auto-Start] Fehler bei '" + e.name() + "." + e.type()
                    + "': " + ex.getMessage());
            }
        }
    }

    // ── Verwaltung ─────────────────────────────────────────────────

    public boolean enable(String name, String type) {
        // Duplicates are matched on exact name and type, so "a"/"js" and "a"/"java" are separate
        // entries.
        boolean exists = entries.stream().anyMatch(e -> e.name().equals(name) && e.type().equals(type));
        if (exists) return false;
        entries.add(new Entry(name, type));
        save();
        return true;
    }

    public boolean disable(String name, String type) {
        boolean removed = entries.removeIf(e -> e.name().equals(name) && e.type().equals(type));
        // The file is rewritten only when something was actually removed.
        if (removed) save();
        return removed;
    }

    public boolean isEnabled(String name, String type) {
        return entries.stream().anyMatch(e -> e.name().equals(name) && e.type().equals(type));
    }

    public String listJson() {
        var sb = new StringBuilder("[");
        boolean first = true;
        for (Entry e : entries) {
            if (!first) sb.append(",");
            sb.append("{\"name\":\"").append(esc(e.name()))
              .append("\",\"type\":\"").append(esc(e.type())).append("\"}");
            first = false;
        }
        return sb.append("]").toString();
    }

    // ── Persistenz ─────────────────────────────────────────────────

    private void load() {
        // Clearing first makes a repeated load replace the list rather than append to it.
        entries.clear();
        if (!Files.exists(listFile)) return;
        try {
            String json = Files.readString(listFile, StandardCharsets.UTF_8);
            int i = 0;
            while (i < json.length()) {
                // Each object is taken as the text from a '{' up to the next '}', and scanning
                // resumes just after that '}'.
                int s = json.indexOf('{', i);
                if (s < 0) break;
                int e = json.indexOf('}', s);
                if (e < 0) break;
                String chunk = json.substring(s, e + 1);
                String name  = jsonStr(chunk, "name");
                String type  = jsonStr(chunk, "type");
                // Entries with an empty name or a type other than js or java are skipped; repeated
                // pairs in the file are kept.
                if (!name.isEmpty() && (type.equals("js") || type.equals("java")))
                    entries.add(new Entry(name, type));
                i = e + 1;
            }
        } catch (IOException e) {
            log.warning("startup.json konnte nicht gelesen werden: " + e.getMessage());
        }
    }

    private void save() {
        try {
            // Creates the data folder if it does not exist yet, so the first enable can write the
            // file.
            Files.createDirectories(listFile.getParent());
            Files.writeString(listFile, listJson(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warning("startup.json konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    private static String jsonStr(String json, String key) {
        // For the chunk {"name":"abc","type":"js"} and key "name", the value starts after "name":"
        // and runs to the next double quote, giving "abc"; a missing key gives "".
        String search = "\"" + key + "\":\"";
        int start = json.indexOf(search);
        if (start < 0) return "";
        start += search.length();
        int end = json.indexOf('"', start);
        return end < 0 ? "" : json.substring(start, end);
    }

    private static String esc(String s) {
        // Escapes backslash and double quote so listJson output stays valid for load; null becomes
        // "".
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
