/*
 * Loads the plugin's YAML settings once, at construction. On first run it creates the data folder
 * and copies the bundled default config into config.yml. It then registers in-memory defaults for
 * every key and reads each value into a field, so edits to the file after that are not seen until
 * a new instance is built. The getters return these cached values, and the join and quit messages
 * have their colour codes translated on each call.
 */
package uk.me.dwilson.powerjoin.spigot.utils;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import uk.me.dwilson.powerjoin.spigot.Main;

public class ConfigManager {

    private Main main;
    private File file;

    private FileConfiguration fileConfiguration;

    private boolean messagesEnabled;
    private String joinMessage;
    private String quitMessage;

    private boolean permissionBasedVanishEnabled;
    private String vanishPermissionNode;
    private boolean permissionBasedAnnounceEnabled;
    private String announcePermissionNode;

    private boolean bungeeCordEnabled;
    private String bungeeCordAddress;
    private int bungeeCordPort;

    public ConfigManager(Main main) {
        this.main = main;

        // mkdir returns false when the folder already exists, so this logs only on first run; the
        // folder must exist before createNewFile below, which would otherwise throw IOException.
        if(main.getDataFolder().mkdir()) {
            main.getLogger().info("Creating plugin data folder...");
        }

        file = new File(main.getDataFolder(), "config.yml");

        try {
            // createNewFile returns false if config.yml already exists, so a user's edited file is
            // never overwritten by the bundled copy.
            if(file.createNewFile()) {
                main.getLogger().info("Created plugin config.yml.");
                // Fill the new file with the bundled default config
                try (InputStream inputStream = main.getResource("spigot/config.yml"); OutputStream outputStream = new FileOutputStream(file)) {
                    // Copies the resource byte for byte; try-with-resources closes both streams
                    // even if the copy fails.
                    ByteStreams.copy(inputStream, outputStream);
                }
            }
        } catch (IOException e) {
            // Any failure to create or fill the file aborts construction with an unchecked
            // exception that keeps the original cause.
            throw new RuntimeException("Unable to create config.yml!", e);
        }

        fileConfiguration = YamlConfiguration.loadConfiguration(file);
        // These defaults live only in memory and are not written back to the file; a key missing
        // from config.yml falls back to them, e.g. a deleted bungeecord.port reads as 8195.
        fileConfiguration.addDefault("messages.enable", true);
        fileConfiguration.addDefault("messages.join", "&c%player_name% has joined the server");
        fileConfiguration.addDefault("messages.quit", "&c%player_name% has quit the server");
        fileConfiguration.addDefault("permissions.vanish.enable", false);
        fileConfiguration.addDefault("permissions.vanish.node", "powerjoin.vanish.local");
        fileConfiguration.addDefault("permissions.announce.enable", false);
        fileConfiguration.addDefault("permissions.announce.node", "powerjoin.announce.local");
        fileConfiguration.addDefault("bungeecord.enable", false);
        fileConfiguration.addDefault("bungeecord.address", "127.0.0.1");
        fileConfiguration.addDefault("bungeecord.port", 8195);

        // Reads must come after the addDefault calls, or missing keys would come back as false,
        // null or 0.
        messagesEnabled = fileConfiguration.getBoolean("messages.enable");
        joinMessage = fileConfiguration.getString("messages.join");
        quitMessage = fileConfiguration.getString("messages.quit");
        permissionBasedVanishEnabled = fileConfiguration.getBoolean("permissions.vanish.enable");
        vanishPermissionNode = fileConfiguration.getString("permissions.vanish.node");
        permissionBasedAnnounceEnabled = fileConfiguration.getBoolean("permissions.announce.enable");
        announcePermissionNode = fileConfiguration.getString("permissions.announce.node");
        bungeeCordEnabled = fileConfiguration.getBoolean("bungeecord.enable");
        bungeeCordAddress = fileConfiguration.getString("bungeecord.address");
        bungeeCordPort = fileConfiguration.getInt("bungeecord.port");
    }

    public boolean isMessagesEnabled() {
        return messagesEnabled;
    }

    public String getJoinMessage() {
        // Each '&' followed by a valid colour code becomes the section-sign form, e.g. "&c" turns
        // into red text.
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

    public boolean isBungeeCordEnabled() {
        return bungeeCordEnabled;
    }

    public String getBungeeCordAddress() {
        return bungeeCordAddress;
    }

    public int getBungeeCordPort() {
        return bungeeCordPort;
    }
}
