package com.garletra;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs the stand-in server in a temporary folder with the plug-in from target/classes, as the host would. */
class TestServer {
    final Server server;
    final GarleTra plugin;
    final int port;
    final HttpClient http = HttpClient.newHttpClient();
    /** Everything the server and the plug-in printed on the console. */
    final List<String> console = new CopyOnWriteArrayList<>();

    TestServer(Path dir, String config) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Path data = Files.createDirectories(dir.resolve("plugins/GarleTra"));
        Files.writeString(data.resolve("config.yml"), "web:\n  port: " + port + "\n" + config);
        Logger.getLogger("").addHandler(new Handler() {
            @Override public void publish(LogRecord r) { console.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        server = new Server(dir);
        server.start(Path.of(GarleTra.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        plugin = (GarleTra) server.getPluginManager().getPlugins().get(0);
    }

    HttpResponse<String> send(String method, String pathAndQuery, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + pathAndQuery))
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    boolean printed(String text) {
        return console.stream().anyMatch(l -> l.contains(text));
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean(), what);
    }
}
