/*
 * Runs the plugin from target/classes inside the stub Bukkit server and drives it with console
 * lines, collecting every printed line in one list. write prepares files under plugins/CactusAFK
 * before start. start builds a new Server, loads the plugin and returns what enabling printed. run
 * returns only the lines its own commands printed. stop disables the plugins, which is when
 * balances get saved, and data reads data.yml from disk.
 */
package com.zalmerix.cactusafk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.ServerConsole;
import org.bukkit.configuration.file.YamlConfiguration;

/** The plugin loaded by the stand-in server from target/classes, driven by console lines as in the README. */
final class TestServer {
    /**
     * Sets arena corners at 10,64,10 and 19,70,19 and the spawn at 15,64,15, then moves Admin out
     * to 50,64,50 so he is not inside the arena.
     */
    static final String[] ARENA = {"join Admin", "op Admin",
            "move Admin 10 64 10", "chat Admin /cactusafk setpos1", "move Admin 19 70 19", "chat Admin /cactusafk setpos2",
            "move Admin 15 64 15", "chat Admin /cactusafk setspawn", "move Admin 50 64 50"};

    private final Path pluginsFolder;
    private final List<String> output = new ArrayList<>();
    private Server server;
    private ServerConsole console;

    TestServer(Path pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    /** Writes a file into plugins/CactusAFK, e.g. an admin's config.yml before the plugin is enabled. */
    TestServer write(String name, String content) throws IOException {
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), content);
        return this;
    }

    List<String> start() throws Exception {
        // The output list outlives each Server, so a restart appends to it and from marks where
        // this start's lines begin.
        int from = output.size();
        server = new Server(pluginsFolder.toFile(), output::add);
        server.loadPlugin(new File("target/classes"));
        console = new ServerConsole(server);
        return List.copyOf(output.subList(from, output.size()));
    }

    /** Runs console lines and returns all that they printed. */
    List<String> run(String... lines) throws InterruptedException {
        int from = output.size();
        for (String line : lines) {
            console.run(line);
        }
        return List.copyOf(output.subList(from, output.size()));
    }

    void stop() {
        if (server != null) {
            server.getPluginManager().disablePlugins();
        }
    }

    Path file(String name) {
        return pluginsFolder.resolve("CactusAFK").resolve(name);
    }

    long data(String player, String key) {
        // Reads data.yml afresh each call, so it shows only what the plugin has written; a missing
        // key gives -1.
        return YamlConfiguration.loadConfiguration(file("data.yml").toFile())
                .getLong("players." + Bukkit.getOfflinePlayer(player).getUniqueId() + "." + key, -1L);
    }

    static void assertHas(List<String> output, String... lines) {
        for (String line : lines) {
            // Order does not matter: each expected line must appear somewhere in the output, and
            // extra lines are allowed.
            assertTrue(output.contains(line), () -> "missing \"" + line + "\" in " + output);
        }
    }
}
