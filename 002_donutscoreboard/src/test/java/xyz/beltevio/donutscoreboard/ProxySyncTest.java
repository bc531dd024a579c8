/*
 * Runs the plugin behind a BungeeCord or a Velocity proxy and drives both through console lines,
 * so every test runs once per proxy kind. The tests check that a toggle made on either side
 * reaches the other side and is saved in the proxy's toggles.dat, and that a server switch sends
 * state and proxy data which the board and placeholders show. A listener added in start records
 * the type of each message arriving on the plugin channel, which lets a test check their order.
 */
package xyz.beltevio.donutscoreboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import host.Console;
import host.HostServer;
import xyz.beltevio.donutscoreboard.common.ProxyProtocol;

/** Part 002 on the server and on BungeeCord or Velocity, driven through the console's lines. */
class ProxySyncTest {
    /**
     * Fresh for each test; the server's and the proxy's data folders both live under it.
     */
    @TempDir Path root;
    Console console;
    /** Types of what the server received from the proxy on the plug-in's channel. */
    final List<String> received = new CopyOnWriteArrayList<>();

    void start(String proxy) throws Exception {
        console = Console.fromClasspath(root, proxy);
        Plugin plugin = console.server().getPluginManager().getPlugin("DonutScoreboard");
        // Registered right after start and before any join, so the messages that a join causes are
        // all recorded in arrival order.
        console.server().getMessenger().registerIncomingPluginChannel(plugin, "donutscoreboard:main", (c, p, data) -> received.add(ProxyProtocol.decode(data).type()));
    }
    /**
     * Each line's output ends in a newline, so a contains check can match the reply to any of the
     * lines.
     */
    String run(String... lines) { StringBuilder out = new StringBuilder(); for (String line : lines) out.append(console.run(line)).append('\n'); return out.toString(); }
    /**
     * The two proxies name their data folders with different case, so the path is chosen per
     * proxy.
     */
    Path toggles(String proxy) { return root.resolve("proxy/plugins").resolve(proxy.equals("bungee") ? "DonutScoreboard" : "donutscoreboard").resolve("toggles.dat"); }
    /**
     * Closes the console even when an assertion failed partway; it is null when start never ran.
     */
    @AfterEach void stop() { if (console != null) console.close(); }

    @ParameterizedTest @ValueSource(strings = {"bungee", "velocity"})
    void proxyToggleIsSavedAndHidesTheBoardOnTheServer(String proxy) throws Exception {
        start(proxy);
        run("join Alice", "tick 5");
        assertEquals("[Alice] proxy chat: Scoreboard disabled.", console.run("proxy Alice: /dsb disable"));
        // Two ticks give the server time to receive the proxy's toggle and remove the sidebar.
        assertTrue(run("tick 2", "board Alice").contains("sidebar: (none)"));
        // toggles.dat holds one UUID per line, here only the player's offline-mode id.
        assertEquals(List.of(HostServer.offlineId("Alice").toString()), Files.readAllLines(toggles(proxy)));
        assertTrue(run("proxy Alice: /dsb maybe").contains("Usage: /dsb [enable|disable]"));
    }

    @ParameterizedTest @ValueSource(strings = {"bungee", "velocity"})
    void connectingSendsStateAndDataThroughTheNewServer(String proxy) throws Exception {
        start(proxy);
        run("join Alice");
        // Velocity sends SET and DATA after the connect, BungeeCord DATA; both answer the join QUERY with SET and DATA.
        assertEquals(proxy.equals("bungee") ? List.of("DATA", "SET", "DATA") : List.of("SET", "DATA", "SET", "DATA"), received);
        // The four proxy placeholders are read in one line, separated by slashes.
        String shown = run("tick 5", "board Alice", "papi Alice %donutscoreboard_proxy_server%/%donutscoreboard_proxy_online%/%donutscoreboard_proxy_ping%/%donutscoreboard_proxy_server_count%");
        // Traced in order, lobby/1/0/1 is server name lobby, 1 online, ping 0 and 1 server.
        assertTrue(shown.contains("| Server lobby (1)") && shown.contains("papi: lobby/1/0/1"), shown);
    }

    @ParameterizedTest @ValueSource(strings = {"bungee", "velocity"})
    void serverToggleIsStoredOnTheProxyAndRestoredAfterARestart(String proxy) throws Exception {
        start(proxy);
        // The toggle is typed on the server, yet the assertion below reads the proxy's file.
        run("join Alice", "tick 5", "Alice: /sb");
        assertEquals(List.of(HostServer.offlineId("Alice").toString()), Files.readAllLines(toggles(proxy)));
        console.close();
        // With the server's own toggles.dat deleted, the hidden state after the restart can only
        // come from the proxy.
        Files.delete(root.resolve("plugins/DonutScoreboard/toggles.dat"));
        start(proxy);
        assertTrue(run("join Alice", "tick 5", "board Alice").contains("sidebar: (none)"));
    }
}
