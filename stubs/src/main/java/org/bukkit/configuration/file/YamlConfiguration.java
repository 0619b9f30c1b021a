// Stand-in for the Bukkit API's YamlConfiguration: reads a YAML file with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    /**
     * An unreadable or invalid file is logged and answers with the defaults alone.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            // A non-map top level goes unlogged here; Bukkit logs it.
            Object loaded = new Yaml().load(reader);
            if (loaded instanceof Map)
                configuration.root = (Map<?, ?>) loaded;
        } catch (IOException | YAMLException ex) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return configuration;
    }
}
