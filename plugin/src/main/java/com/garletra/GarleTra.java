package com.garletra;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hauptklasse: erstellt alle Teile, verbindet sie und baut sie beim Abschalten wieder ab.
 */
public class GarleTra extends JavaPlugin {

    private ScriptStorage scriptStorage;
    private ScriptManager scriptManager;
    private PythonEngine pythonEngine;
    private JavaLoader javaLoader;
    private StartupManager startupManager;
    private SessionManager sessionManager;
    private WebServer webServer;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        FileConfiguration cfg = getConfig();

        scriptStorage  = new ScriptStorage(this, cfg.getBoolean("scripts.global"));
        scriptManager  = new ScriptManager(this);
        pythonEngine   = new PythonEngine(this);
        javaLoader     = new JavaLoader(this);
        startupManager = new StartupManager(this);
        sessionManager = new SessionManager(cfg.getInt("sessions.max"), cfg.getInt("sessions.minutes"));
        sessionManager.startCleaner();

        webServer = new WebServer(this, cfg.getInt("web.port"));
        try {
            webServer.start();
            getLogger().info("Web-Shell läuft auf Port " + cfg.getInt("web.port"));
        } catch (Exception e) {
            getLogger().severe("Web-Server konnte nicht starten: " + e.getMessage());
        }
        scriptManager.setWebServer(webServer);
        pythonEngine.setWebServer(webServer);

        getCommand("garletra").setExecutor(new GarleTraCommand(this));

        // execute() waits for the main thread, so the auto-start list must run off it.
        Bukkit.getScheduler().runTaskAsynchronously(this, startupManager::runAll);
    }

    @Override
    public void onDisable() {
        if (javaLoader != null) javaLoader.unloadAll();
        if (scriptManager != null) scriptManager.cleanup();
        if (pythonEngine != null) pythonEngine.cleanup();
        if (sessionManager != null) sessionManager.stopCleaner();
        if (webServer != null) webServer.stop();
    }

    /** Sends a message to every open web shell. */
    public void broadcastAll(String type, String msg) {
        if (webServer != null) webServer.broadcast(type, msg);
    }

    public ScriptStorage getScriptStorage()   { return scriptStorage; }
    public ScriptManager getScriptManager()   { return scriptManager; }
    public PythonEngine getPythonEngine()     { return pythonEngine; }
    public JavaLoader getJavaLoader()         { return javaLoader; }
    public StartupManager getStartupManager() { return startupManager; }
    public SessionManager getSessionManager() { return sessionManager; }
}
