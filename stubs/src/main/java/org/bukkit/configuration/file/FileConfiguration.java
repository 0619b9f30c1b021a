// Stand-in for the Bukkit API's FileConfiguration: only the members the plug-in calls.
package org.bukkit.configuration.file;

import java.util.HashMap;
import java.util.Map;

public abstract class FileConfiguration {

    /**
     * The loaded file: nested maps, one level for each part of a dotted path.
     */
    protected Map<?, ?> root = new HashMap<>();
    private final Map<String, Object> defaults = new HashMap<>();

    /**
     * The default answers for a path that the file lacks; it is not written to the file.
     */
    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\."))
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return value != null ? value : defaults.get(path);
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
