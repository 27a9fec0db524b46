package com.garletra.api;

/**
 * Basis-Klasse für GarleTra Java-Skripte.
 *
 * <p>Unterklassen registrieren ihre Listener und Tasks in {@link #onEnable(ScriptContext)}
 * über den übergebenen {@link ScriptContext}.</p>
 *
 * <pre>{@code
 * public class MyFeature extends EngineScript {
 *
 *     @Override
 *     public void onEnable(ScriptContext ctx) {
 *         // Lauscher auf Events registrieren
 *         ctx.listen(PlayerJoinEvent.class, ev -> {
 *             Player p = ev.getPlayer();
 *             p.sendMessage(Component.text("Willkommen " + p.getName() + "!"));
 *         });
 *     }
 *
 *     @Override
 *     public void onDisable() {
 *         // (optional) Aufräumen
 *     }
 * }
 * }</pre>
 */
public abstract class EngineScript {

    /**
     * Wird aufgerufen wenn das Script aktiviert wird.
     * Nutze {@code ctx} um Events, Tasks und andere Bukkit-Ressourcen zu registrieren.
     * Über {@code ctx} registrierte Listener und Tasks werden von
     * {@link ScriptContext#cleanup()} wieder entfernt.
     */
    public abstract void onEnable(ScriptContext ctx);

    /**
     * Optionale Bereinigungslogik beim Entladen, für Aufräumschritte
     * über die von {@code ctx} registrierten Listener/Tasks hinaus.
     */
    public void onDisable() {}
}
