package com.garletra;

import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GarleTraTest {

    @TempDir Path dir;

    @Test
    void enablesEveryPartAndUndoesThemOnStop() throws Exception {
        TestServer s = new TestServer(dir, "");
        assertTrue(s.plugin.getPythonEngine().isAvailable());
        assertEquals(200, s.send("GET", "/", "").statusCode());
        String token = s.plugin.getSessionManager().createSession("Alice");
        assertEquals("{\"ok\":true,\"result\":\"h1\"}",
            s.send("POST", "/run?lang=js&token=" + token, "on('playerJoin', function(p) {})").body());
        s.plugin.getJavaLoader().compile("""
            public class Stopper extends com.garletra.api.EngineScript {
                public void onEnable(com.garletra.api.ScriptContext ctx) {}
                public void onDisable() { System.setProperty("stopper.disabled", "yes"); }
            }""");

        s.server.stop();

        assertEquals("yes", System.getProperty("stopper.disabled"));
        assertEquals(0, s.plugin.getScriptManager().getHandlerCount());
        assertThrows(ConnectException.class, () -> s.send("GET", "/", ""));
    }

    @Test
    void autoStartRunsSavedScriptsAndSkipsFailingOnes() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/GarleTra/scripts"));
        Files.writeString(data.resolve("broken.js"), "this is not (javascript");
        Files.writeString(data.resolve("good.js"), "var autoRan = 'ja';");
        Files.writeString(data.resolve("../startup.json"),
            "[{\"name\":\"broken\",\"type\":\"js\"},{\"name\":\"missing\",\"type\":\"java\"},{\"name\":\"good\",\"type\":\"js\"}]");
        TestServer s = new TestServer(dir, "");
        try {
            TestServer.await("good.js ran", () -> s.printed("[Auto-Start] JS: good"));
            assertEquals("ja", s.plugin.getScriptManager().execute("autoRan"));
            assertTrue(s.printed("Fehler bei 'broken.js'"));
            assertTrue(s.printed("Fehler bei 'missing.java'"));
        } finally {
            s.server.stop();
        }
    }
}
