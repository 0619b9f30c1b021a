package uk.me.dwilson.powerjoin.spigot.events;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import uk.me.dwilson.powerjoin.spigot.Main;

/**
 * Listeners for player join/quit events.
 */
public class PlayerListener implements Listener {

    private Main main;

    public PlayerListener(Main main) {
        this.main = main;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent playerJoinEvent) {
        // The proxy is notified before any local filtering; the proxy applies its own announce and
        // vanish checks.
        if (main.getConfigManager().isBungeeCordEnabled())
            // Dispatch notification to BungeeCord.
            main.getMessageClient().dispatchPlayerJoin(playerJoinEvent.getPlayer());

        // When messages are disabled the server's default join message is left unchanged.
        if (main.getConfigManager().isMessagesEnabled()) {
            // Hide join message if user isn't supposed to join globally and PermissionBasedAnnounce is enabled.
            if (main.getConfigManager().isPermissionBasedAnnounceEnabled())
                if (!playerJoinEvent.getPlayer().hasPermission(main.getConfigManager().getAnnouncePermissionNode())) {
                    // A null join message suppresses it entirely; returning skips the vanish
                    // check, which would only hide it again.
                    playerJoinEvent.setJoinMessage(null);
                    return;
                }

            // Hide join message if user is vanished and PermissionBasedVanish is enabled.
            if (main.getConfigManager().isPermissionBasedVanishEnabled())
                if (playerJoinEvent.getPlayer().hasPermission(main.getConfigManager().getVanishPermissionNode())) {
                    // Vanish is checked after announce, so a vanished player with the announce
                    // node is still hidden.
                    playerJoinEvent.setJoinMessage(null);
                    return;
                }

            // Set join message.
            playerJoinEvent.setJoinMessage(main.getConfigManager().getJoinMessage().
                    replace("%player_name%", playerJoinEvent.getPlayer().getName()));
        }
    }

    /**
     * Mirrors the join handler; the proxy notification is sent even when the local quit message is
     * hidden.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent playerQuitEvent) {
        if (main.getConfigManager().isBungeeCordEnabled())
            // Dispatch notification to BungeeCord.
            main.getMessageClient().dispatchPlayerQuit(playerQuitEvent.getPlayer());

        if (main.getConfigManager().isMessagesEnabled()) {
            // Hide quit message if user isn't supposed to quit globally and PermissionBasedAnnounce is enabled.
            if (main.getConfigManager().isPermissionBasedAnnounceEnabled())
                if (!playerQuitEvent.getPlayer().hasPermission(main.getConfigManager().getAnnouncePermissionNode())) {
                    // A null quit message suppresses the server's message entirely for this
                    // player.
                    playerQuitEvent.setQuitMessage(null);
                    return;
                }

            // Hide quit message if user is vanished and PermissionBasedVanish is enabled.
            if (main.getConfigManager().isPermissionBasedVanishEnabled())
                if (playerQuitEvent.getPlayer().hasPermission(main.getConfigManager().getVanishPermissionNode())) {
                    playerQuitEvent.setQuitMessage(null);
                    return;
                }

            // Set quit message.
            playerQuitEvent.setQuitMessage(main.getConfigManager().getQuitMessage().
                    replace("%player_name%", playerQuitEvent.getPlayer().getName()));
        }
    }
}
