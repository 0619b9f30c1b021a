/*
 * Creates the plugin data folder and config.yml on first run by copying the bundled default, loads
 * the file as YAML, and caches every setting in a field during construction. The getters return
 * those cached values, and the two message getters translate '&' colour codes on each call. Main
 * builds this before MessageServer and MessageBroadcaster because both read the address, port and
 * permission settings through it. Edits to config.yml are only seen after a new ConfigManager is
 * built.
 */
package uk.me.dwilson.powerjoin.bungeecord.utils;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import uk.me.dwilson.powerjoin.bungeecord.Main;

/**
 * Abstraction to the config for this plugin running in BungeeCord mode.
 */
public class ConfigManager {

    private Main main;

    private File file;
    private Configuration configuration;

    private String address;
    private int port;
    private String joinMessage;
    private String quitMessage;
    private boolean permissionBasedVanishEnabled;
    private String vanishPermissionNode;
    private boolean permissionBasedAnnounceEnabled;
    private String announcePermissionNode;

    public ConfigManager(Main main) {
        // Store instance of wrapping class.
        this.main = main;

        // Check that plugin data folder exists, and create it if not.
        if (main.getDataFolder().mkdir())
            main.getLogger().info("Created plugin data folder.");

        // Initialise YAML config file and copy defaults if it does not exist.
        file = new File(main.getDataFolder(), "config.yml");
        try {
            // createNewFile returns true only when no file existed, so an existing config.yml is
            // never overwritten and the default is copied only on first run.
            if (file.createNewFile()) {
                main.getLogger().info("Created plugin config.yml.");

                // Both streams are closed after the copy.
                try (InputStream inputStream = main.getResourceAsStream("bungeecord/config.yml");
                     OutputStream outputStream = new FileOutputStream(file)) {
                    ByteStreams.copy(inputStream, outputStream);
                }
            }
        } catch (IOException ex) {
            // The exception propagates out of the constructor, so Main never gets a ConfigManager
            // and the later components that read it are not built.
            throw new RuntimeException("Unable to create config.yml!", ex);
        }

        // Load configuration data from YAML file.
        try {
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException ex) {
            throw new RuntimeException("Unable to load config.yml!");
        }

        // Load variables from configuration file.
        address = configuration.getString("address");
        // Each key is read exactly once here; the fields below are not refreshed from the file
        // afterwards.
        port = configuration.getInt("port");
        joinMessage = configuration.getString("messages.join");
        quitMessage = configuration.getString("messages.quit");
        permissionBasedVanishEnabled = configuration.getBoolean("permissions.vanish.enable");
        vanishPermissionNode = configuration.getString("permissions.vanish.node");
        permissionBasedAnnounceEnabled = configuration.getBoolean("permissions.announce.enable");
        announcePermissionNode = configuration.getString("permissions.announce.node");
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getJoinMessage() {
        // The stored text keeps its '&' codes; for example "&eSteve joined" comes back as "§eSteve
        // joined" on every call, before the caller replaces %player_name%.
        return ChatColor.translateAlternateColorCodes('&', joinMessage);
    }

    public String getQuitMessage() {
        return ChatColor.translateAlternateColorCodes('&', quitMessage);
    }

    public boolean isPermissionBasedVanishEnabled() {
        return permissionBasedVanishEnabled;
    }

    public String getVanishPermissionNode() {
        return vanishPermissionNode;
    }

    public boolean isPermissionBasedAnnounceEnabled() {
        return permissionBasedAnnounceEnabled;
    }

    public String getAnnouncePermissionNode() {
        return announcePermissionNode;
    }
}
