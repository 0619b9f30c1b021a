/*
 * Runs the built plug-in jar inside SpigotServer and checks the join and quit messages it leaves,
 * the permissions it registers, its handling of config.yml and the notices it sends to a proxy.
 * start copies the jar into a temporary plugins folder and writes the given config text, if any.
 * run then issues one join or quit command and returns only that command's console output. The
 * proxy tests open their own loopback ServerSocket and read each notice as two readUTF strings: an
 * identifier and a player name.
 */
package uk.me.dwilson.powerjoin.spigot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SpigotServer;

/**
 * The built jar loaded by the stand-in Spigot server.
 */
public class SpigotHalfTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private SpigotServer server;

    /**
     * SpigotServer hands each plug-in plugins/<name from plugin.yml> as its data folder, so this
     * path holds only if that name is PowerJoin.
     */
    private Path config() {
        return folder.getRoot().toPath().resolve("plugins/PowerJoin/config.yml");
    }

    /**
     * Starts the server with the built jar in its plugins folder and, unless null, this config.yml.
     */
    private void start(String config) throws Exception {
        Files.createDirectories(config().getParent());
        Files.copy(Path.of(System.getProperty("pluginJar")), config().getParent().resolveSibling("powerjoin.jar"), StandardCopyOption.REPLACE_EXISTING);
        // A null config leaves the file absent, which firstStartCopiesBundledConfigAndAddsNoNodes
        // expects the plug-in to fill from its bundled copy.
        if (config != null)
            Files.writeString(config(), config);
        // The constructor loads and enables the plug-in before returning, so lines printed on
        // enable, such as Added permission, are already in the console.
        server = new SpigotServer(folder.getRoot(), new PrintStream(console, true, StandardCharsets.UTF_8));
    }

    private String run(String command) throws Exception {
        // Resetting first keeps earlier output out; SpigotServer calls the handlers on this
        // thread, so the command's whole output is printed by the time command returns.
        console.reset();
        server.command(command);
        return console.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    public void firstStartCopiesBundledConfigAndAddsNoNodes() throws Exception {
        start(null);
        assertEquals(Files.readString(Path.of("src/main/resources/spigot/config.yml")), Files.readString(config()));
        // The bundled config must register no permission nodes when the plug-in is enabled.
        assertFalse(console.toString(StandardCharsets.UTF_8).contains("Added permission"));
    }

    @Test
    public void joinSetsConfiguredMessage() throws Exception {
        start(null);
        assertEquals("Join message: \u00A7cAlice has joined the server", run("join Alice"));
    }

    @Test
    public void quitSetsConfiguredMessage() throws Exception {
        start(null);
        run("join Alice");
        assertEquals("Quit message: \u00A7cAlice has quit the server", run("quit Alice"));
    }

    @Test
    public void proxyIsNotifiedBeforeLocalHiding() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Announce rules are on and Alice holds no announce node, so no local join message is
            // shown, yet both notices must still reach the proxy.
            start("bungeecord:\n  enable: true\n  port: " + proxy.getLocalPort()
                    + "\npermissions:\n  announce:\n    enable: true\n");
            assertEquals("No join message is shown.", run("join Alice"));
            run("quit Alice");
            // Each notice is expected on a connection of its own, join first and then quit; the
            // listener's backlog of 50 holds both connections until they are accepted here.
            for (String identifier : new String[] {"PlayerJoin", "PlayerQuit"})
                try (Socket socket = proxy.accept(); DataInputStream in = new DataInputStream(socket.getInputStream())) {
                    assertEquals(identifier, in.readUTF());
                    assertEquals("Alice", in.readUTF());
                }
        }
    }

    @Test
    public void unreachableProxyDoesNotStopJoin() throws Exception {
        int port;
        // The port comes from a socket that is already closed, so the plug-in's connect is
        // refused; the join must still get its normal message.
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        start("bungeecord:\n  enable: true\n  port: " + port + "\n");
        assertEquals("Join message: \u00A7cAlice has joined the server", run("join Alice"));
    }

    /**
     * The 10-second timeout fails the test if the join waits that long on the unanswered connect.
     */
    @Test(timeout = 10000)
    public void proxyDroppingConnectsDoesNotFreezeJoin() throws Exception {
        // With its backlog full, a listener leaves further connection attempts unanswered.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A backlog of 1 with two clients already connected leaves the plug-in's connect attempt
        // unanswered while the join runs.
        try (ServerSocket proxy = new ServerSocket(0, 1, loopback);
             Socket first = new Socket(loopback, proxy.getLocalPort());
             Socket second = new Socket(loopback, proxy.getLocalPort())) {
            start("bungeecord:\n  enable: true\n  port: " + proxy.getLocalPort() + "\n");
            assertEquals("Join message: \u00A7cAlice has joined the server", run("join Alice"));
        }
    }

    @Test
    public void announceAndVanishNodesHideMessages() throws Exception {
        start("permissions:\n  announce:\n    enable: true\n  vanish:\n    enable: true\n");
        // The permission lines were printed during start, so they are read before any run resets
        // the console.
        String enabled = console.toString(StandardCharsets.UTF_8);
        assertTrue(enabled.contains("Added permission powerjoin.announce.local"));
        assertTrue(enabled.contains("Added permission powerjoin.vanish.local"));

        assertEquals("No join message is shown.", run("join Bob"));
        // Dave holds both nodes and is hidden, Carol holds only announce and is shown, and Bob
        // holds neither and is hidden.
        assertEquals("No join message is shown.", run("join Dave powerjoin.announce.local powerjoin.vanish.local"));
        assertEquals("Join message: \u00A7cCarol has joined the server", run("join Carol powerjoin.announce.local"));
        assertEquals("No quit message is shown.", run("quit Bob"));
        // quit takes the Player stored at join, so Dave keeps the permissions he joined with.
        assertEquals("No quit message is shown.", run("quit Dave"));
        assertEquals("Quit message: \u00A7cCarol has quit the server", run("quit Carol"));
    }

    @Test
    public void disabledMessagesKeepServerDefault() throws Exception {
        start("messages:\n  enable: false\n");
        // When messages are disabled, the server's default messages pass through unchanged.
        assertEquals("Join message: \u00A7eAlice joined the game", run("join Alice"));
        assertEquals("Quit message: \u00A7eAlice left the game", run("quit Alice"));
    }

    @Test
    public void existingConfigIsKeptAndMissingKeysFallBack() throws Exception {
        String config = "messages:\n  join: '&aWelcome &l%player_name%'\n";
        start(config);
        // The plug-in must leave an existing file as it is, without adding the keys it lacks.
        assertEquals(config, Files.readString(config()));
        // &a and &l become the section-sign codes §a and §l, and %player_name% becomes the name,
        // so &aWelcome &l%player_name% gives §aWelcome §lAlice.
        assertEquals("Join message: \u00A7aWelcome \u00A7lAlice", run("join Alice"));
        // The quit key is absent from this file, so the quit text is the same as with the bundled
        // config.
        assertEquals("Quit message: \u00A7cAlice has quit the server", run("quit Alice"));
    }
}
