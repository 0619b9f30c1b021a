/*
 * Runs the built plug-in jar, named by the pluginJar system property, inside BungeeProxy and
 * checks what it broadcasts. Each test calls start, which copies the jar and the bundled
 * config.yml into a temporary folder, with the port in the config rewritten. The test then drives
 * the proxy with connect and disconnect commands and sends notices over loopback TCP as two
 * writeUTF strings: an identifier and a player name. Broadcasts are printed to the console buffer,
 * which assertBroadcasts polls, and stop disables the plug-in after each test so that its listener
 * is closed.
 */
package uk.me.dwilson.powerjoin.bungeecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.BungeeProxy;

/**
 * The built jar loaded by the stand-in proxy, sent notices over a real socket.
 */
public class BungeeCordHalfTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private BungeeProxy proxy;
    private int port;

    /**
     * Starts the proxy on a free port with the bundled config.yml, its permission rules on or off.
     */
    private void start(boolean permissionRules) throws Exception {
        // Binding port 0 lets the system pick an unused loopback port; the socket is closed at
        // once so the plug-in can listen on that port itself.
        try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Path data = folder.getRoot().toPath().resolve("plugins/PowerJoin");
        Files.createDirectories(data);
        // resolveSibling puts the jar straight in plugins, next to the PowerJoin data folder,
        // which is the folder whose plug-ins BungeeProxy's plugin manager detects.
        Files.copy(Path.of(System.getProperty("pluginJar")), data.resolveSibling("powerjoin.jar"));
        // Every occurrence of the text 8195 in the bundled config is replaced, so with a free port
        // of 54321, 8195 becomes 54321 wherever it appears.
        String config = Files.readString(Path.of("src/main/resources/bungeecord/config.yml")).replace("8195", "" + port);
        // String.replace changes every enable: false in the file, not only the one under the
        // permission rules.
        Files.writeString(data.resolve("config.yml"), permissionRules ? config.replace("enable: false", "enable: true") : config);
        // The PrintStream flushes on each println, so a broadcast reaches the buffer as soon as it
        // is printed.
        proxy = new BungeeProxy(folder.getRoot(), new PrintStream(console, true, StandardCharsets.UTF_8));
    }

    @After
    public void stop() {
        // proxy is still null when start failed before creating it, or when a test has already
        // stopped it itself.
        if (proxy != null)
            proxy.stop();
    }

    /**
     * Each notice uses a fresh connection; writeUTF sends a two-byte length before each string,
     * and closing the socket ends the notice.
     */
    private void notice(String identifier, String playerName) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            out.writeUTF(identifier);
            out.writeUTF(playerName);
        }
    }

    /**
     * Waits for the broadcast to reach the console, then checks that nothing else was broadcast.
     */
    private void assertBroadcasts(String expected) throws Exception {
        // Polls at most 100 times at 50 ms, about 5 seconds, until the trimmed console is at least
        // as long as the expected text; a broadcast that never arrives then fails the
        // assertEquals.
        for (int i = 0; i < 100 && console.toString(StandardCharsets.UTF_8).trim().length() < expected.length(); i++)
            Thread.sleep(50);
        assertEquals(expected, console.toString(StandardCharsets.UTF_8).trim());
    }

    @Test
    public void enableListensAndDisableFreesPort() throws Exception {
        start(false);
        // The connection only succeeds if the plug-in is listening once the proxy has enabled it.
        new Socket(InetAddress.getLoopbackAddress(), port).close();
        proxy.stop();
        proxy = null;
        // Binding the same port again throws a BindException unless the plug-in closed its
        // listener on disable; proxy is cleared first so the After method does not stop it a
        // second time.
        new ServerSocket(port, 50, InetAddress.getLoopbackAddress()).close();
    }

    @Test
    public void joinNoticeAfterConnectBroadcasts() throws Exception {
        start(false);
        proxy.command("connect Alice");
        notice("PlayerJoin", "Alice");
        assertBroadcasts("\u00A7cAlice has joined the network");
    }

    @Test
    public void quitNoticeAfterDisconnectBroadcasts() throws Exception {
        start(false);
        proxy.command("connect Alice");
        proxy.command("disconnect Alice");
        notice("PlayerQuit", "Alice");
        assertBroadcasts("\u00A7cAlice has quit the network");
    }

    @Test
    public void lateUnknownOrStillConnectedNoticesBroadcastNothing() throws Exception {
        start(false);
        // Zed was never connected. After the 600 ms pause, Bob's join and Carol's quit notices
        // arrive that long after the connect and disconnect they match, and Bob's quit arrives
        // while Bob is still connected; none of these may broadcast, so the Alice join must be the
        // only line.
        notice("PlayerJoin", "Zed");
        proxy.command("connect Bob");
        proxy.command("connect Carol");
        proxy.command("disconnect Carol");
        Thread.sleep(600);
        notice("PlayerJoin", "Bob");
        notice("PlayerQuit", "Bob");
        notice("PlayerQuit", "Carol");
        proxy.command("connect Alice");
        notice("PlayerJoin", "Alice");
        assertBroadcasts("\u00A7cAlice has joined the network");
    }

    @Test
    public void announceAndVanishNodesSuppressBroadcasts() throws Exception {
        start(true);
        proxy.command("connect Bob");
        // Bob holds no node, Dave holds both the announce and vanish nodes, and Carol holds only
        // announce; with the permission rules on, only Carol's join and quit are expected.
        proxy.command("connect Dave powerjoin.announce.global powerjoin.vanish.global");
        proxy.command("connect Carol powerjoin.announce.global");
        for (String name : new String[] {"Bob", "Dave", "Carol"})
            notice("PlayerJoin", name);
        assertBroadcasts("\u00A7cCarol has joined the network");
        // Clears the join broadcast so the second check sees only quit broadcasts.
        console.reset();
        for (String name : new String[] {"Bob", "Dave", "Carol"})
            proxy.command("disconnect " + name);
        for (String name : new String[] {"Bob", "Dave", "Carol"})
            notice("PlayerQuit", name);
        assertBroadcasts("\u00A7cCarol has quit the network");
    }

    @Test
    public void malformedNoticeIsDroppedAndNextOneBroadcasts() throws Exception {
        start(false);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // Bytes 0 and 50 form a writeUTF length prefix of 50, but only one byte follows, so
            // the reader hits end of stream; the next notice must still be accepted and broadcast.
            socket.getOutputStream().write(new byte[] {0, 50, 'P'});
        }
        proxy.command("connect Alice");
        notice("PlayerJoin", "Alice");
        assertBroadcasts("\u00A7cAlice has joined the network");
    }
}
