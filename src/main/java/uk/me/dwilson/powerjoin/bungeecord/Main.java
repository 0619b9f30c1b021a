package uk.me.dwilson.powerjoin.bungeecord;

import net.md_5.bungee.api.plugin.Plugin;

import uk.me.dwilson.powerjoin.bungeecord.events.PlayerListener;
import uk.me.dwilson.powerjoin.bungeecord.utils.ConfigManager;
import uk.me.dwilson.powerjoin.bungeecord.utils.MessageBroadcaster;
import uk.me.dwilson.powerjoin.bungeecord.utils.MessageServer;

/**
 * Main class for BungeeCord.
 * Receives join/quit notifications from the Spigot versions of this plugin over a socket.
 */
public class Main extends Plugin {

    /**
     * Holds the settings read once at enable; later edits to config.yml are not picked up until
     * the plugin is enabled again.
     */
    private ConfigManager configManager;
    private MessageServer messageServer;
    private MessageBroadcaster messageBroadcaster;

    /**
     * Run on startup. Automatically called by BungeeCord.
     */
    @Override
    public void onEnable() {
        getLogger().info("Loading PowerJoin in BungeeCord mode...");

        // Initialise Configuration Manager.
        configManager = new ConfigManager(this);

        // Initialise Socket Server.
        messageServer = new MessageServer(this);

        // Initialise Message Broadcaster.
        messageBroadcaster = new MessageBroadcaster(this);

        // Register this plugin's PlayerListener.
        getProxy().getPluginManager().registerListener(this, new PlayerListener(this));
    }

    /**
     * Guarded because onEnable may have thrown before the socket server existed, leaving the field
     * null.
     */
    @Override
    public void onDisable() {
        if (messageServer != null)
            messageServer.close();
    }

    /**
     * Returns null until onEnable has built the manager, so listeners must not run earlier.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageBroadcaster getMessageBroadcaster() {
        return messageBroadcaster;
    }
}
