/*
 * Runs the server with a BungeeCord or Velocity proxy and checks the toggle sync over the
 * donutscoreboard:main channel. start registers an extra incoming listener on the server, so every
 * message the proxy sends to a player is decoded into received. fromServer sends a message the way
 * the server would, and answer sends a QUERY, runs one tick and returns the single reply. The
 * tests check that a proxy-side toggle hides the board and is written to toggles.dat, and that a
 * state set on the server survives a restart and is sent back twice on join. They also check that
 * STATE for another player, or from a server the player has left, is refused.
 */
package xyz.beltevio.donutscoreboard.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import host.BungeeProxy;
import host.Console;
import host.HostServer;
import host.VelocityProxy;
import net.md_5.bungee.api.connection.Server;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import xyz.beltevio.donutscoreboard.common.ProxyProtocol;
import xyz.beltevio.donutscoreboard.common.ProxyProtocol.Message;

/** Proxy sync between the server and the plug-in on BungeeCord or Velocity, driven through the host console. */
class ProxySyncTest {
    private static final String CHANNEL = "donutscoreboard:main";
    /**
     * offlineId derives each id from the name, so the same ids hold across a restart.
     */
    private static final UUID ALICE = HostServer.offlineId("Alice"), BOB = HostServer.offlineId("Bob");

    @TempDir Path root;
    private Console console;
    private Plugin plugin;
    /** What the server's players received from the proxy. */
    private final List<Message> received = new CopyOnWriteArrayList<>();

    private void start(String proxy) throws Exception {
        console = Console.fromClasspath(root, proxy);
        plugin = console.server().getPluginManager().getPlugin("DonutScoreboard");
        // decode returns null for a bad payload, so received can hold null entries.
        console.server().getMessenger().registerIncomingPluginChannel(plugin, CHANNEL, (channel, player, data) -> received.add(ProxyProtocol.decode(data)));
    }
    @AfterEach void stop() { if (console != null) console.close(); }

    /**
     * server is "" rather than null because decoding turns a null server into "".
     */
    private static Message message(String type, UUID player, boolean visible) { return new Message(type, player, visible, "", 0, 0, 0); }
    /** Sent by the server on that player's connection, as the plug-in's ProxyBridge does. */
    private void fromServer(String player, Message message) {
        console.server().player(player).sendPluginMessage(plugin, CHANNEL, ProxyProtocol.encode(message));
    }
    /** The proxy's state for the player, as its answer to a QUERY shows it. */
    private Message answer(String player, UUID id) {
        // The list is cleared first so that exactly one reply, the answer to this QUERY, is
        // counted.
        received.clear();
        fromServer(player, message("QUERY", id, true));
        console.run("tick");
        assertEquals(1, received.size());
        return received.getFirst();
    }

    @ParameterizedTest @ValueSource(strings = {"bungee", "velocity"})
    void proxyToggleIsSavedAndHidesTheBoard(String proxy) throws Exception {
        start(proxy);
        console.run("join Alice");
        console.run("tick 5");
        assertEquals("[Alice] sidebar: DonutScoreboard", console.run("board Alice").lines().findFirst().orElseThrow());
        assertEquals("[Alice] proxy chat: Scoreboard disabled.", console.run("proxy Alice: /dsb disable"));
        console.run("tick");
        assertEquals("[Alice] sidebar: (none)", console.run("board Alice"));
        // The proxy's data folder is DonutScoreboard on BungeeCord and donutscoreboard on
        // Velocity; toggles.dat lists one UUID per line, here the player who turned the board off.
        Path toggles = root.resolve("proxy/plugins").resolve(proxy.equals("bungee") ? "DonutScoreboard" : "donutscoreboard").resolve("toggles.dat");
        assertEquals(List.of(ALICE.toString()), Files.readAllLines(toggles));
    }

    /** The stored state reaches the server twice on join: SET on connect, then SET as the answer to the join QUERY. */
    @ParameterizedTest @ValueSource(strings = {"bungee", "velocity"})
    void stateFromTheServerIsKeptOverARestartAndSetOnConnectAndOnQuery(String proxy) throws Exception {
        start(proxy);
        console.run("join Alice");
        console.run("tick 5");
        // /sb on the server turns the board off, which is the state the proxy must keep.
        assertEquals("[Alice] chat: Scoreboard disabled.", console.run("Alice: /sb"));
        console.close();
        received.clear();
        start(proxy);
        console.run("join Alice");
        // One SET arrives on connect and another answers the join QUERY, and both carry visible
        // false.
        assertEquals(List.of(message("SET", ALICE, false), message("SET", ALICE, false)), received);
    }

    @ParameterizedTest @ValueSource(strings = {"bungee", "velocity"})
    void stateForAnotherPlayerOrFromAServerTheyLeftIsRefused(String proxy) throws Exception {
        start(proxy);
        console.run("join Alice");
        console.run("join Bob");
        // Alice's connection carries a STATE for Bob, and the proxy ignores it, so Bob stays
        // visible.
        fromServer("Alice", message("STATE", BOB, false));
        assertEquals(message("SET", BOB, true), answer("Bob", BOB));

        // Alice's server connection is captured before she quits, so after she rejoins it is a
        // connection she has left.
        Object left = console.proxy() instanceof BungeeProxy bungee ? bungee.getPlayer(ALICE).getServer()
                : ((VelocityProxy) console.proxy()).getPlayer(ALICE).orElseThrow().getCurrentServer().orElseThrow();
        console.run("quit Alice");
        console.run("join Alice");
        byte[] hide = ProxyProtocol.encode(message("STATE", ALICE, false));
        // The event is fired straight on the proxy with the old connection as source, and the hide
        // is refused.
        if (console.proxy() instanceof BungeeProxy bungee)
            bungee.getPluginManager().callEvent(new net.md_5.bungee.api.event.PluginMessageEvent((Server) left, bungee.getPlayer(ALICE), CHANNEL, hide));
        else if (console.proxy() instanceof VelocityProxy velocity)
            velocity.fire(new com.velocitypowered.api.event.connection.PluginMessageEvent((ServerConnection) left, velocity.getPlayer(ALICE).orElseThrow(), MinecraftChannelIdentifier.from(CHANNEL), hide));
        assertEquals(message("SET", ALICE, true), answer("Alice", ALICE));
    }
}
