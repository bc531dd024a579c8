package xyz.beltevio.donutscoreboard;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import host.Console;

/** Runs the plug-in on the host console, as typed lines; data in a fresh folder per test. */
abstract class ServerTest {
    @TempDir Path root;
    Console console;

    Path data(String name) { return root.resolve("plugins/DonutScoreboard").resolve(name); }

    /** Starts the server and returns its start-up log. */
    String start() throws Exception { console = Console.fromClasspath(root); return console.output(); }

    /** Starts with the bundled config.yml changed by the YAML given (a scoreboards section replaces the bundled boards). */
    String start(String yaml) throws Exception { config(yaml); return start(); }

    void config(String yaml) throws Exception {
        YamlConfiguration config = new YamlConfiguration(), changes = new YamlConfiguration();
        try (var in = new InputStreamReader(getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) { config.load(in); }
        changes.loadFromString(yaml);
        if (changes.contains("scoreboards")) config.set("scoreboards", null);
        for (String key : changes.getKeys(true)) if (!changes.isConfigurationSection(key)) config.set(key, changes.get(key));
        write("config.yml", config.saveToString());
    }

    void write(String name, String text) throws Exception { Files.createDirectories(data(name).getParent()); Files.writeString(data(name), text); }
    String read(String name) throws Exception { return Files.readString(data(name)); }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) { String printed = console.run(line); if (!printed.isEmpty()) out.append(printed).append('\n'); }
        return out.toString().stripTrailing();
    }

    /** What "board <player>" prints for that title and those lines. */
    static String board(String player, String title, String... lines) {
        StringBuilder out = new StringBuilder("[" + player + "] sidebar: " + title);
        for (String line : lines) out.append("\n[").append(player).append("] | ").append(line);
        return out.toString();
    }

    @AfterEach void stop() { if (console != null) console.close(); }
}
