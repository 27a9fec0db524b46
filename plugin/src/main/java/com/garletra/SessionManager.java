/*
 * Holds login sessions in memory as a map from a random 64-character hex token to the owning
 * player and an expiry time. createSession purges expired entries, enforces the cap and issues a
 * token; isValidToken pushes the expiry forward on each successful check, so a session only lapses
 * after durationMs without use. Expired entries are removed lazily by the counting and listing
 * methods and, once startCleaner has run, every minute by a daemon thread until stopCleaner.
 */
package com.garletra;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Thread-sichere, in-memory Session-Verwaltung.
 *
 * Jede Session hat:
 *  - einen 64-stelligen hex-Token
 *  - einen Spielernamen (Eigentümer)
 *  - einen Ablauf (wird bei Nutzung erneuert)
 */
public class SessionManager {

    /**
     * A concurrent map because the cleaner thread and request callers read and remove entries at
     * the same time.
     */
    private final ConcurrentHashMap<String, SessionInfo> sessions = new ConcurrentHashMap<>();
    private final int   maxSessions;
    private final long  durationMs;
    private ScheduledExecutorService cleaner;

    public static class SessionInfo {
        public final String token;
        public final String playerName;
        public final long   createdAt;
        /**
         * Volatile so a touch on one thread is seen by isExpired on the cleaner thread.
         */
        private volatile long expiresAt;

        SessionInfo(String token, String playerName, long durationMs) {
            this.token      = token;
            this.playerName = playerName;
            this.createdAt  = System.currentTimeMillis();
            this.expiresAt  = createdAt + durationMs;
        }

        /**
         * Strictly greater: at exactly expiresAt the session still counts as valid.
         */
        public boolean isExpired()  { return System.currentTimeMillis() > expiresAt; }
        public void touch(long dur) { expiresAt = System.currentTimeMillis() + dur; }

        public long remainingMs() {
            return Math.max(0L, expiresAt - System.currentTimeMillis());
        }

        public String remainingFormatted() {
            long ms = remainingMs();
            // Minutes and zero-padded seconds, e.g. 125000 ms gives 2 and 5000/1000 = 5, so
            // "2:05".
            return String.format("%d:%02d", ms / 60_000, (ms % 60_000) / 1000);
        }
    }

    public SessionManager(int maxSessions, int durationMinutes) {
        this.maxSessions = maxSessions;
        // Long multiplication keeps large minute counts from overflowing int; 30 minutes gives
        // 1800000 ms.
        this.durationMs  = durationMinutes * 60_000L;
    }

    // ── Lifecycle ─────────────────────────────────────────────────

    public void startCleaner() {
        cleaner = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "GarleTra-SessionCleaner");
            // A daemon thread does not keep the JVM alive at shutdown.
            t.setDaemon(true);
            return t;
        });
        // Alle 60 s abgelaufene Sessions entfernen
        cleaner.scheduleAtFixedRate(this::purgeExpired, 1, 1, TimeUnit.MINUTES);
    }

    public void stopCleaner() {
        if (cleaner != null) cleaner.shutdownNow();
    }

    // ── API ───────────────────────────────────────────────────────

    /** Erstellt neue Session. Gibt null zurück wenn Limit erreicht. */
    public synchronized String createSession(String playerName) {
        purgeExpired();
        // The method is synchronized so two concurrent creates can't both pass this check; the cap
        // counts sessions of all players together.
        if (sessions.size() >= maxSessions) return null;

        // Each UUID without hyphens is 32 hex characters, so two of them make the 64-character
        // token.
        String token = UUID.randomUUID().toString().replace("-", "")
                     + UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new SessionInfo(token, playerName, durationMs));
        return token;
    }

    /** Prüft ob Token gültig ist und erneuert den Ablauf. */
    public boolean isValidToken(String token) {
        if (token == null) return false;
        SessionInfo s = sessions.get(token);
        if (s == null)    return false;
        // An expired token is removed as soon as it is seen, even before the cleaner runs.
        if (s.isExpired()) { sessions.remove(token); return false; }
        // Sliding expiry: every successful check restarts the full duration.
        s.touch(durationMs);
        return true;
    }

    public boolean revokeSession(String token) {
        // True only if the token was present.
        return sessions.remove(token) != null;
    }

    public void revokeAllByPlayer(String playerName) {
        // Removes every session whose owner name matches exactly, case included.
        sessions.entrySet().removeIf(e -> e.getValue().playerName.equals(playerName));
    }

    public void revokeAll() {
        sessions.clear();
    }

    public boolean hasActiveSession() {
        purgeExpired();
        return !sessions.isEmpty();
    }

    public List<SessionInfo> listSessions() {
        purgeExpired();
        return new ArrayList<>(sessions.values());
    }

    public int getSessionCount()   { purgeExpired(); return sessions.size(); }
    public int getMaxSessions()    { return maxSessions; }

    // ── Intern ────────────────────────────────────────────────────

    private void purgeExpired() {
        sessions.entrySet().removeIf(e -> e.getValue().isExpired());
    }
}
