// Stand-in for Paper's JavaPlugin (not the real API): loads a plug-in from its jar (or folder) as
// the host does, with plugin.yml's main, name, commands and libraries, the last taken from the
// local Maven repository.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private Logger logger;
    private URLClassLoader classLoader;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public void onEnable() {}
    public void onDisable() {}

    @Override public final String getName() { return name; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    public final Server getServer() { return Bukkit.getServer(); }
    public PluginCommand getCommand(String command) { return commands.get(command); }

    /** Copies the config.yml inside the plug-in to the data folder, unless one is there already. */
    public void saveDefaultConfig() {
        Path target = dataFolder.toPath().resolve("config.yml");
        if (Files.exists(target)) return;
        // A jar without config.yml fails here with a NullPointerException; Paper throws
        // IllegalArgumentException from saveResource.
        try (InputStream in = classLoader.findResource("config.yml").openStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            Path file = dataFolder.toPath().resolve("config.yml");
            // Here a jar without config.yml throws, while Paper then simply has no defaults.
            try (InputStream defaults = classLoader.findResource("config.yml").openStream()) {
                Map<?, ?> values = Map.of();
                if (Files.exists(file)) {
                    try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { values = orEmpty(new Yaml().load(r)); }
                }
                config = new FileConfiguration(values, orEmpty(new Yaml().load(defaults)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    private static Map<?, ?> orEmpty(Object yaml) { return yaml instanceof Map<?, ?> m ? m : Map.of(); }

    /** Reads plugin.yml from the jar or folder, builds the plug-in's class loader and creates its main class. */
    public static JavaPlugin load(Path source, Path pluginsDir) throws Exception {
        URL url = source.toUri().toURL();
        Map<?, ?> desc;
        try (URLClassLoader probe = new URLClassLoader(new URL[]{url}, null);
             InputStream in = probe.findResource("plugin.yml").openStream()) {
            desc = new Yaml().load(in);
        }
        List<URL> urls = new ArrayList<>(List.of(url));
        Path repo = Path.of(System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository"));
        // Paper downloads these libraries from Maven Central; here they come only from the local
        // repository, and a missing jar just logs a warning.
        for (Object lib : desc.get("libraries") instanceof List<?> l ? l : List.of()) {
            String[] c = lib.toString().split(":");
            Path jar = repo.resolve(c[0].replace('.', '/')).resolve(c[1]).resolve(c[2]).resolve(c[1] + "-" + c[2] + ".jar");
            if (!Files.exists(jar)) Logger.getLogger("Server").warning("Library not in the local Maven repository: " + jar);
            urls.add(jar.toUri().toURL());
        }
        URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), JavaPlugin.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) desc.get("main")).getDeclaredConstructor().newInstance();
        String name = (String) desc.get("name");
        plugin.name = name;
        plugin.classLoader = loader;
        plugin.dataFolder = pluginsDir.resolve(name).toFile();
        // Paper's plug-in logger uses plugin.yml's prefix when one is given; this one always
        // prefixes the name.
        plugin.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                super.log(record);
            }
        };
        plugin.logger.setParent(Logger.getLogger(""));
        if (desc.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((cmd, spec) -> {
                Map<?, ?> s = spec instanceof Map<?, ?> m ? m : Map.of();
                plugin.commands.put(cmd.toString(), new PluginCommand(cmd.toString(),
                    (String) s.get("permission"), (String) s.get("usage")));
            });
        }
        return plugin;
    }
}
