package com.garletra;

import java.nio.file.Path;

import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JavaLoaderTest {

    /** The examples of EngineScript's and ScriptContext's javadoc, unchanged. */
    static final String EXAMPLES = """
        import com.garletra.api.*;
        import net.kyori.adventure.text.Component;
        import org.bukkit.Bukkit;
        import org.bukkit.entity.Player;
        import org.bukkit.event.block.BlockBreakEvent;
        import org.bukkit.event.player.PlayerJoinEvent;

        public class MyFeature extends EngineScript {
            @Override
            public void onEnable(ScriptContext ctx) {
                ctx.listen(PlayerJoinEvent.class, ev -> {
                    Player p = ev.getPlayer();
                    p.sendMessage(Component.text("Willkommen " + p.getName() + "!"));
                });
                ctx.listen(BlockBreakEvent.class, event -> {
                    event.setCancelled(true);
                });
                ctx.scheduleRepeating(() -> {
                    Bukkit.broadcast(Component.text("Heartbeat"));
                }, 0, 200);
            }
        }
        """;

    @TempDir Path dir;
    TestServer s;
    String token;

    @BeforeEach
    void start() throws Exception {
        s = new TestServer(dir, "");
        token = s.plugin.getSessionManager().createSession("Alice");
    }

    @AfterEach
    void stop() throws Exception {
        s.server.stop();
    }

    String run(String code) throws Exception {
        return s.send("POST", "/run?lang=java&token=" + token, code).body();
    }

    @Test
    void javadocExamplesRunAndReloadReplacesTheOldClass() throws Exception {
        assertEquals("{\"ok\":true,\"result\":\"MyFeature [loaded]\"}", run(EXAMPLES));
        s.server.console("join Alice");
        s.server.console("break Alice STONE 1 64 1");
        assertTrue(s.printed("[-> Alice] Willkommen Alice!"));
        assertTrue(s.printed("Alice was refused: break STONE at 1 64 1"));
        TestServer.await("heartbeat", () -> s.printed("[Broadcast] Heartbeat"));

        assertEquals("{\"ok\":true,\"result\":\"MyFeature [reloaded]\"}", run(EXAMPLES));
        assertEquals(1, HandlerList.REGISTRATIONS.stream().filter(r -> r.type() == BlockBreakEvent.class).count());
    }

    @Test
    void compileErrorsAndOtherClassesAreRefused() throws Exception {
        String error = run("public class Kaputt extends com.garletra.api.EngineScript {\n"
            + "  public void onEnable(com.garletra.api.ScriptContext ctx) {\n    int x = \"s\";\n  }\n}");
        assertTrue(error.startsWith("{\"ok\":false,\"error\":\"Kompilierfehler:\\nZeile 3: incompatible types"), error);
        Exception e = assertThrows(IllegalArgumentException.class,
            () -> s.plugin.getJavaLoader().compile("public class Fremd { }"));
        assertEquals("Fremd muss EngineScript erweitern.", e.getMessage());
    }
}
