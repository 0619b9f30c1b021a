/*
 * Pairs proxy-side connect and disconnect records with join and quit notifications arriving from
 * backend servers over the socket, and broadcasts a network-wide message only when a notification
 * follows its record within 500 ms. recordConnect and recordDisconnect run from PlayerListener on
 * event threads, while playerJoin and playerQuit run on MessageServer's accept thread. Each entry
 * point is synchronized on this instance, so the two maps are only touched under that lock.
 */
package uk.me.dwilson.powerjoin.bungeecord.utils;

import java.util.HashMap;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import uk.me.dwilson.powerjoin.bungeecord.Main;

public class MessageBroadcaster {

    private Main main;

    /**
     * Maps a player name to System.currentTimeMillis() at the proxy event; after any record call,
     * a name is in at most one of the two maps.
     */
    private HashMap<String, Long> joinMessagesPending = new HashMap<>();
    private HashMap<String, Long> quitMessagesPending = new HashMap<>();

    public MessageBroadcaster(Main main) {
        this.main = main;
    }

    private void removeExisting(ProxiedPlayer proxiedPlayer) {
        if (joinMessagesPending.containsKey(proxiedPlayer.getName()))
            joinMessagesPending.remove(proxiedPlayer.getName());
        if (quitMessagesPending.containsKey(proxiedPlayer.getName()))
            quitMessagesPending.remove(proxiedPlayer.getName());
    }

    public synchronized void recordConnect(ProxiedPlayer proxiedPlayer) {
        removeExisting(proxiedPlayer);

        // A player without the announce node, or with the vanish node, gets no pending entry, so
        // their later notification finds nothing and broadcasts nothing. The removeExisting call
        // above has still cleared any older entry.
        if (main.getConfigManager().isPermissionBasedAnnounceEnabled() &&
        !proxiedPlayer.hasPermission(main.getConfigManager().getAnnouncePermissionNode()))
            return;

        if (main.getConfigManager().isPermissionBasedVanishEnabled() &&
        proxiedPlayer.hasPermission(main.getConfigManager().getVanishPermissionNode()))
            return;

        joinMessagesPending.put(proxiedPlayer.getName(), System.currentTimeMillis());
    }

    public synchronized void recordDisconnect(ProxiedPlayer proxiedPlayer) {
        removeExisting(proxiedPlayer);

        if (main.getConfigManager().isPermissionBasedAnnounceEnabled() &&
        !proxiedPlayer.hasPermission(main.getConfigManager().getAnnouncePermissionNode()))
            return;

        if (main.getConfigManager().isPermissionBasedVanishEnabled() &&
        proxiedPlayer.hasPermission(main.getConfigManager().getVanishPermissionNode()))
            return;

        quitMessagesPending.put(proxiedPlayer.getName(), System.currentTimeMillis());
    }

    // Only broadcast if the proxy recorded the connect less than 500ms ago.
    synchronized void playerJoin(String playerName) {
        // Example: connect recorded at t=1000 and a notification at t=1300 gives 300 < 500, so it
        // broadcasts; at t=1600 the gap is 600 and nothing is sent. The entry stays in the map
        // either way.
        if (joinMessagesPending.containsKey(playerName))
            if (System.currentTimeMillis() - joinMessagesPending.get(playerName) < 500)
                main.getProxy().broadcast(new TextComponent(
                        main.getConfigManager().getJoinMessage().replace("%player_name%", playerName)));
    }

    // Skip players still connected to the proxy, i.e. those who only switched servers.
    synchronized void playerQuit(String playerName) {
        for (ProxiedPlayer proxiedPlayer : main.getProxy().getPlayers())
            if (proxiedPlayer.getName().equals(playerName))
                return;

        // The quit must also have been recorded by a proxy disconnect, so a backend quit on its
        // own never broadcasts.
        if (quitMessagesPending.containsKey(playerName))
            if (System.currentTimeMillis() - quitMessagesPending.get(playerName) < 500)
                main.getProxy().broadcast(new TextComponent(
                        main.getConfigManager().getQuitMessage().replace("%player_name%", playerName)));
    }
}
