package com.garletra;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GarleTraCommandTest {

    @TempDir Path dir;

    @Test
    void linkLimitLogoutAndRevokeAll() throws Exception {
        TestServer s = new TestServer(dir, "  host: mc.example\nsessions:\n  max: 2\n");
        try {
            s.server.console("join Alice");
            s.server.console("join Bob");
            String alice = link(s, "Alice");
            String bob = link(s, "Bob");
            assertEquals(200, s.send("GET", "/handlers?token=" + alice, "").statusCode());

            s.server.console("garletra");
            assertTrue(s.printed("Session-Limit erreicht (2/2)"));
            s.server.console("garletra sessions");
            assertTrue(s.printed("Sessions: 2/2"));

            s.server.console("sudo Alice garletra logout");
            assertEquals(401, s.send("GET", "/handlers?token=" + alice, "").statusCode());
            assertEquals(200, s.send("GET", "/handlers?token=" + bob, "").statusCode());
            s.server.console("garletra revokeall");
            assertEquals(401, s.send("GET", "/handlers?token=" + bob, "").statusCode());
        } finally {
            s.server.stop();
        }
    }

    /** Runs /garletra as the player and returns the token of the link the player is sent. */
    static String link(TestServer s, String player) throws Exception {
        s.server.console("sudo " + player + " garletra");
        Pattern p = Pattern.compile("\\[-> " + player + "] Web-Shell: http://mc\\.example:" + s.port + "/\\?token=(\\w+)");
        Matcher m = s.console.stream().map(p::matcher).filter(Matcher::find).reduce((a, b) -> b).orElseThrow();
        return m.group(1);
    }
}
