package uk.me.dwilson.powerjoin.spigot.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.bukkit.entity.Player;

import uk.me.dwilson.powerjoin.spigot.Main;

/**
 * Sends one short message per event over a new connection each time.
 */
public class MessageClient {

    private Main main;

    public MessageClient(Main main) {
        this.main = main;
    }

    // Sends the event identifier and player name to the BungeeCord listener
    private void dispatch(String identifier, String playerName) {
        try (Socket socket = new Socket()) {
            // Opens a blocking connection, so the caller waits for the connect to finish, at most
            // 500ms: the proxy's window, after which the notice would not be broadcast anyway.
            socket.connect(new InetSocketAddress(main.getConfigManager().getBungeeCordAddress(), main.getConfigManager().getBungeeCordPort()), 500);
            DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
            // writeUTF prefixes each string with a two-byte length, so the receiver must read two
            // strings with readUTF in this order.
            dataOutputStream.writeUTF(identifier);
            dataOutputStream.writeUTF(playerName);
        } catch(IOException e) {
            // Failures are printed and dropped, so an unreachable listener never stops the join or
            // quit.
            e.printStackTrace();
        }
    }

    public void dispatchPlayerJoin(Player player) {
        dispatch("PlayerJoin", player.getName());
    }

    public void dispatchPlayerQuit(Player player) {
        dispatch("PlayerQuit", player.getName());
    }

}
