/*
 * Stand-in for a Spigot server, not the real one: it loads each plug-in jar in <folder>/plugins through
 * its plugin.yml, hands it the stand-in Bukkit API, then fires join and quit events from typed commands.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class SpigotServer implements Server, PluginManager {

    private final PrintStream out;
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<String, Player> players = new HashMap<>();

    public SpigotServer(File folder, PrintStream out) throws Exception {
        this.out = out;
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        for (File jar : plugins.listFiles((dir, name) -> name.endsWith(".jar"))) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            Map<String, Object> description;
            try (InputStream in = loader.findResource("plugin.yml").openStream()) {
                description = new Yaml().load(in);
            }
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(this, new File(plugins, name), Logger.getLogger(name));
            plugin.onEnable();
        }
    }

    public static void main(String[] args) throws Exception {
        SpigotServer server = new SpigotServer(new File(args.length > 0 ? args[0] : "."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && server.command(line)) {
        }
    }

    /**
     * Runs one typed command; false once it is stop.
     */
    public boolean command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join":
                Player player = player(words[1], Arrays.copyOfRange(words, 2, words.length));
                players.put(player.getName(), player);
                String joinMessage = fire(new PlayerJoinEvent(player, ChatColor.COLOR_CHAR + "e" + player.getName() + " joined the game")).getJoinMessage();
                out.println(joinMessage != null ? "Join message: " + joinMessage : "No join message is shown.");
                return true;
            case "quit":
                Player leaving = players.containsKey(words[1]) ? players.remove(words[1]) : player(words[1]);
                String quitMessage = fire(new PlayerQuitEvent(leaving, ChatColor.COLOR_CHAR + "e" + leaving.getName() + " left the game")).getQuitMessage();
                out.println(quitMessage != null ? "Quit message: " + quitMessage : "No quit message is shown.");
                return true;
            case "stop":
                return false;
            default:
                out.println("Commands: join <player> [permission...], quit <player>, stop");
                return true;
        }
    }

    private static Player player(String name, String... permissions) {
        Set<String> held = new HashSet<>(Arrays.asList(permissions));
        return new Player() {
            public String getName() {
                return name;
            }

            public boolean hasPermission(String node) {
                return held.contains(node);
            }
        };
    }

    private <T> T fire(T event) throws Exception {
        for (Map.Entry<Method, Listener> handler : handlers.entrySet())
            if (handler.getKey().getParameterTypes()[0].isInstance(event))
                handler.getKey().invoke(handler.getValue(), event);
        return event;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found and the plugin argument is ignored, unlike Bukkit, which
        // also registers non-public handlers and refuses a plug-in that is not enabled.
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class))
                handlers.put(method, listener);
    }

    @Override
    public void addPermission(Permission permission) {
        // Only prints the node, unlike Bukkit, which registers it and throws
        // IllegalArgumentException for a node that is already defined.
        out.println("Added permission " + permission.getName());
    }
}
