/*
 * Forwards each proxy login and disconnect to the shared MessageBroadcaster from Main, so the
 * proxy-side time is stamped before the backend server's socket notification for the same player
 * arrives.
 */
package uk.me.dwilson.powerjoin.bungeecord.events;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import uk.me.dwilson.powerjoin.bungeecord.Main;

/**
 * Listeners for bungee join/quit events.
 */
public class PlayerListener implements Listener {

    private Main main;

    public PlayerListener(Main main) {
        this.main = main;
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent postLoginEvent) {
        // recordConnect also drops any pending quit entry for this name, so a quick reconnect
        // cannot trigger a stale quit broadcast.
        main.getMessageBroadcaster().recordConnect(postLoginEvent.getPlayer());
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent playerDisconnectEvent) {
        main.getMessageBroadcaster().recordDisconnect(playerDisconnectEvent.getPlayer());
    }
}
