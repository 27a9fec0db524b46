package com.garletra;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /garletra [logout|sessions|revokeall|status]
 */
public class GarleTraCommand implements CommandExecutor {

    private final GarleTra plugin;

    public GarleTraCommand(GarleTra plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        SessionManager sessions = plugin.getSessionManager();
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        switch (sub) {
            case "" -> {
                String token = sessions.createSession(sender.getName());
                if (token == null) {
                    sender.sendMessage("Session-Limit erreicht (" + sessions.getSessionCount() + "/"
                        + sessions.getMaxSessions() + "). Beende zuerst eine Session.");
                } else {
                    String host = plugin.getConfig().getString("web.host");
                    int port = plugin.getConfig().getInt("web.port");
                    sender.sendMessage("Web-Shell: http://" + host + ":" + port + "/?token=" + token);
                }
            }
            case "logout" -> {
                sessions.revokeAllByPlayer(sender.getName());
                sender.sendMessage("Deine Sessions wurden beendet.");
            }
            case "sessions" -> {
                for (SessionManager.SessionInfo s : sessions.listSessions())
                    sender.sendMessage("- " + s.playerName + " (noch " + s.remainingFormatted() + ")");
                sender.sendMessage("Sessions: " + sessions.getSessionCount() + "/" + sessions.getMaxSessions());
            }
            case "revokeall" -> {
                sessions.revokeAll();
                sender.sendMessage("Alle Sessions wurden beendet.");
            }
            case "status" -> {
                sender.sendMessage("JS-Handler: " + plugin.getScriptManager().getHandlerCount()
                    + ", Python-Handler: " + plugin.getPythonEngine().getHandlerCount());
                sender.sendMessage("Python: " + (plugin.getPythonEngine().isAvailable() ? "verfügbar" : "nicht verfügbar"));
                sender.sendMessage("Web-Session aktiv: " + (sessions.hasActiveSession() ? "ja" : "nein"));
            }
            default -> {
                return false;
            }
        }
        return true;
    }
}
