package com.garletra;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebServerTest {

    static TestServer s;
    static String token;
    /** Lines of one open /events stream. */
    static final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        s = new TestServer(Files.createTempDirectory("garletra"), "");
        token = s.plugin.getSessionManager().createSession("Alice");
        s.http.sendAsync(HttpRequest.newBuilder(URI.create("http://localhost:" + s.port + "/events?token=" + token)).build(),
            HttpResponse.BodyHandlers.ofLines()).thenAccept(r -> r.body().forEach(events::add));
        s.server.console("join Alice");
    }

    @AfterAll
    static void stop() throws Exception {
        s.server.stop();
    }

    static String run(String lang, String code) throws Exception {
        return s.send("POST", "/run?lang=" + lang + "&token=" + token, code).body();
    }

    static void awaitEvent(String json) throws InterruptedException {
        TestServer.await("event " + json, () -> events.stream().anyMatch(l -> l.contains(json)));
    }

    @Test
    void wrongTokenAndLoggedOutTokenAreRefused() throws Exception {
        assertEquals(401, s.send("GET", "/handlers", "").statusCode());
        assertEquals(401, s.send("GET", "/handlers?token=falsch", "").statusCode());
        String own = s.plugin.getSessionManager().createSession("Bob");
        assertEquals(200, s.send("GET", "/handlers?token=" + own, "").statusCode());
        assertEquals("{\"ok\":true}", s.send("POST", "/logout?token=" + own, "").body());
        assertEquals(401, s.send("GET", "/scripts?token=" + own, "").statusCode());
    }

    @Test
    void javaScriptResultsGlobalsAndErrors() throws Exception {
        assertEquals("{\"ok\":true,\"result\":\"42\"}", run("js", "var g = 41; g + 1"));
        assertEquals("{\"ok\":true,\"result\":\"43\"}", run("js", "g + 2"));
        assertTrue(run("js", "nichtDa()").startsWith("{\"ok\":false,\"error\":\"ReferenceError"));
        run("js", "print('zeile \"1\"\\nzeile 2')");
        awaitEvent("{\"type\":\"log\",\"msg\":\"zeile \\\"1\\\"\\nzeile 2\"}");
        run("js", "while (true) {}");
        assertEquals("{\"ok\":true,\"result\":\"2\"}", run("js", "1 + 1"));
    }

    @Test
    void javaScriptHandlerRunsUntilOff() throws Exception {
        String id = run("js", "var joined = []; on('playerJoin', function(p) { joined.push(p.name); })");
        s.server.console("join Bob");
        run("js", "off('" + id.replaceAll(".*\"(h\\d+)\".*", "$1") + "')");
        s.server.console("join Carl");
        assertEquals("{\"ok\":true,\"result\":\"Bob\"}", run("js", "joined.join()"));
        assertTrue(run("js", "on('playerFly', function() {})").contains("Unbekanntes Event"));
    }

    @Test
    void pythonPrintsHandlesChatAndReportsErrors() throws Exception {
        assertTrue(s.plugin.getPythonEngine().isAvailable());
        assertEquals("{\"ok\":true,\"result\":\"OK\"}", run("python", "print('a', 1)"));
        awaitEvent("{\"type\":\"log\",\"msg\":\"[Python] a 1\"}");
        run("python", "def chat(p, msg):\n    log('chat', p.name, msg)\non('playerChat', chat)");
        s.server.console("chat Alice hallo welt");
        awaitEvent("[Python] chat Alice hallo welt");
        assertTrue(run("python", "def (").startsWith("{\"ok\":false,\"error\":\"SyntaxError"));
        run("python", "while True:\n    pass");
        assertEquals("{\"ok\":true,\"result\":\"OK\"}", run("python", "print('wieder da')"));
    }

    @Test
    void scriptsActOnTheServer() throws Exception {
        run("python", "p = server.getPlayer('Alice')\np.setGameMode('creative')\np.teleport(5, 70, 6)");
        run("js", "server.getPlayer('Alice').setHealth(3); server.getPlayer('Alice').heal(); server.runCommand('say von js')");
        Player alice = s.server.getPlayer("Alice");
        assertEquals(GameMode.CREATIVE, alice.getGameMode());
        assertEquals(5.0, alice.getLocation().getX());
        assertEquals(20.0, alice.getHealth());
        assertTrue(s.printed("[CONSOLE] von js"));
    }

    @Test
    void handlerListAndClear() throws Exception {
        run("js", "on('blockBreak', function(p, b) {})");
        run("python", "on('blockPlace', lambda p, b: None)");
        String list = s.send("GET", "/handlers?token=" + token, "").body();
        assertTrue(list.matches("\\{\"js\":\\[.*\"blockBreak\".*],\"python\":\\[.*\"blockPlace\".*]}"), list);
        s.send("POST", "/handlers/clear?token=" + token, "");
        assertEquals("{\"js\":[],\"python\":[]}", s.send("GET", "/handlers?token=" + token, "").body());
    }

    @Test
    void saveListLoadDeleteScripts() throws Exception {
        String q = "/script?name=gruss&type=js&token=" + token;
        assertEquals("{\"ok\":true}", s.send("POST", q, "log('hallo')").body());
        assertTrue(s.send("GET", "/scripts?token=" + token, "").body().contains("{\"name\":\"gruss\",\"type\":\"js\""));
        assertEquals("log('hallo')", s.send("GET", q, "").body());
        s.send("DELETE", q, "");
        assertEquals("[]", s.send("GET", "/scripts?token=" + token, "").body());
        HttpResponse<String> py = s.send("POST", "/script?name=x&type=py&token=" + token, "");
        assertEquals(400, py.statusCode());
        assertTrue(py.body().contains("Ungültiger Script-Typ: py"));
    }

    @Test
    void autoStartBox() throws Exception {
        s.send("POST", "/startup?name=gruss&type=js&enabled=true&token=" + token, "");
        assertEquals("[{\"name\":\"gruss\",\"type\":\"js\"}]", s.send("GET", "/startup?token=" + token, "").body());
        assertTrue(Files.readString(s.plugin.getDataFolder().toPath().resolve("startup.json")).contains("gruss"));
        s.send("POST", "/startup?name=gruss&type=js&enabled=false&token=" + token, "");
        assertEquals("[]", s.send("GET", "/startup?token=" + token, "").body());
    }
}
