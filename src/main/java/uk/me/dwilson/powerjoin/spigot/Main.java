package uk.me.dwilson.powerjoin.spigot;

import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

import uk.me.dwilson.powerjoin.spigot.events.PlayerListener;
import uk.me.dwilson.powerjoin.spigot.utils.ConfigManager;
import uk.me.dwilson.powerjoin.spigot.utils.MessageClient;

/**
 * Main class for Spigot.
 * Sets join/quit messages and notifies the BungeeCord version of this plugin of joins and quits.
 */
public class Main extends JavaPlugin {

    /**
     * Built in onEnable before the listener is registered, since the listener reads it on every
     * event.
     */
    private ConfigManager configManager;
    private MessageClient messageClient;

    @Override
    public void onEnable() {
        getLogger().info("Loading PowerJoin in Spigot mode...");

        // Initialise Configuration Manager.
        configManager = new ConfigManager(this);

        // Register this plugin's PlayerListener.
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);

        // Initialise Socket Client.
        messageClient = new MessageClient(this);

        // Add permission nodes, if applicable.
        if (configManager.isPermissionBasedAnnounceEnabled())
            getServer().getPluginManager().addPermission(new Permission(configManager.getAnnouncePermissionNode()));

        // Nodes are added only when their feature is enabled, so disabled features never register
        // a permission.
        if (configManager.isPermissionBasedVanishEnabled())
            getServer().getPluginManager().addPermission(new Permission(configManager.getVanishPermissionNode()));
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageClient getMessageClient() {
        return messageClient;
    }
}
