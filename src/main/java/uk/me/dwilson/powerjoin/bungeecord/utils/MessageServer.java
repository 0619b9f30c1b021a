/*
 * Binds a server socket to the configured address and port with a backlog of 50 as soon as it is
 * constructed, then accepts connections on one scheduler thread until the socket is closed. Each
 * connection carries two UTF strings, an event identifier and a player name, which are passed to
 * the broadcaster. close() from onDisable ends the loop by making accept throw.
 */
package uk.me.dwilson.powerjoin.bungeecord.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import uk.me.dwilson.powerjoin.bungeecord.Main;

public class MessageServer {

    private Main main;
    private ServerSocket serverSocket;

    public MessageServer(Main main) {
        this.main = main;

        open();
    }

    private void open() {
        try {
            // A bind failure, such as the port already being in use, propagates out of the
            // constructor before any listening task starts.
            serverSocket = new ServerSocket(main.getConfigManager().getPort(), 50, InetAddress.getByName(main.getConfigManager().getAddress()));
        } catch (IOException ex) {
            throw new RuntimeException("Unable to open socket!", ex);
        }

        // Start a task that listens to this socket in another thread until it is closed.
        main.getProxy().getScheduler().runAsync(main, () -> {
            try {
                while (!serverSocket.isClosed()) {
                    Socket socket = serverSocket.accept();

                    String identifier;
                    String playerName;
                    // Connections are handled one at a time on this thread, so the 500 ms read
                    // timeout limits how long a slow sender delays the next connection.
                    try (socket; DataInputStream in = new DataInputStream(socket.getInputStream())) {
                        // Notifications older than the broadcaster's window are ignored anyway.
                        socket.setSoTimeout(500);
                        identifier = in.readUTF();
                        playerName = in.readUTF();
                    } catch (IOException ex) {
                        // A timed-out or malformed connection is dropped and the loop keeps
                        // accepting.
                        continue;
                    }

                    // Any identifier other than these two is ignored.
                    if (identifier.equals("PlayerJoin"))
                        main.getMessageBroadcaster().playerJoin(playerName);
                    else if (identifier.equals("PlayerQuit"))
                        main.getMessageBroadcaster().playerQuit(playerName);
                }
            } catch (IOException ex) {
                // After close(), accept throws a SocketException, which is an IOException; the
                // isClosed check keeps that normal shutdown from being reported as an error.
                if (!serverSocket.isClosed()) {
                    close();
                    throw new RuntimeException("An error occurred during socket operation!", ex);
                }
            }
        });
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ex) {
            throw new RuntimeException("Unable to close socket!", ex);
        }
    }
}
