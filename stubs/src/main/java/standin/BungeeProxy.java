/*
 * Stand-in for a BungeeCord proxy, not the real one: on the real bungeecord-api it loads the plug-ins in
 * <folder>/plugins with the API's own PluginManager, then fires connects and disconnects from typed
 * commands. Members of ProxyServer that nothing here calls throw UnsupportedOperationException.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeProxy");
    private final PrintStream out;
    private final File pluginsFolder;
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final PluginManager pluginManager;

    /**
     * runAsync runs each task on a thread of its own.
     */
    private final TaskScheduler scheduler = (TaskScheduler) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {TaskScheduler.class}, (proxy, method, args) -> {
                if (!method.getName().equals("runAsync"))
                    throw new UnsupportedOperationException(method.getName());
                // Starts a new thread for each task, ignores the owning plug-in in args[0] and
                // returns null, unlike BungeeCord, whose runAsync returns a ScheduledTask.
                new Thread((Runnable) args[1]).start();
                return null;
            });

    public BungeeProxy(File folder, PrintStream out) {
        this.out = out;
        pluginsFolder = new File(folder, "plugins");
        pluginsFolder.mkdirs();
        // The API logs through the first instance; a test may start several proxies in one JVM.
        if (getInstance() == null)
            setInstance(this);
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static void main(String[] args) throws Exception {
        BungeeProxy proxy = new BungeeProxy(new File(args.length > 0 ? args[0] : "."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && proxy.command(line)) {
        }
        proxy.stop();
    }

    /**
     * Runs one typed command; false once it is stop.
     */
    public boolean command(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "connect":
                ProxiedPlayer player = player(words[1], Arrays.copyOfRange(words, 2, words.length));
                players.put(words[1], player);
                pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> {
                }));
                return true;
            case "disconnect":
                if (players.containsKey(words[1]))
                    pluginManager.callEvent(new PlayerDisconnectEvent(players.get(words[1])));
                players.remove(words[1]);
                return true;
            case "stop":
                return false;
            default:
                out.println("Commands: connect <player> [permission...], disconnect <player>, stop");
                return true;
        }
    }

    private static ProxiedPlayer player(String name, String... permissions) {
        Set<String> held = new HashSet<>(Arrays.asList(permissions));
        return (ProxiedPlayer) Proxy.newProxyInstance(ProxiedPlayer.class.getClassLoader(),
                new Class<?>[] {ProxiedPlayer.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getName":
                        case "toString":
                            return name;
                        case "hasPermission":
                            return held.contains(args[0]);
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Override
    public String getName() {
        return "BungeeProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public void broadcast(BaseComponent message) {
        // Only prints the plain text to the given stream, unlike BungeeCord, which sends the
        // message to every connected player and to the console.
        out.println(message.toPlainText());
    }

    /**
     * Disables each plug-in.
     */
    @Override
    public void stop() {
        // Only calls onDisable on each plug-in, unlike BungeeCord, which also disconnects players,
        // closes its listeners and ends the process.
        for (Plugin plugin : pluginManager.getPlugins())
            plugin.onDisable();
    }

    private static <T> T unsupported() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        return unsupported();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return unsupported();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return unsupported();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return unsupported();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return unsupported();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        return unsupported();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        unsupported();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        return unsupported();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        unsupported();
    }

    @Override
    public void stop(String reason) {
        unsupported();
    }

    @Override
    public void registerChannel(String channel) {
        unsupported();
    }

    @Override
    public void unregisterChannel(String channel) {
        unsupported();
    }

    @Override
    public Collection<String> getChannels() {
        return unsupported();
    }

    @Override
    public String getGameVersion() {
        return unsupported();
    }

    @Override
    public int getProtocolVersion() {
        return unsupported();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return unsupported();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return unsupported();
    }

    @Override
    public CommandSender getConsole() {
        return unsupported();
    }

    @Override
    public int getOnlineCount() {
        return unsupported();
    }

    @Override
    public void broadcast(String message) {
        unsupported();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        unsupported();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return unsupported();
    }

    @Override
    public ProxyConfig getConfig() {
        return unsupported();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        return unsupported();
    }

    @Override
    public Title createTitle() {
        return unsupported();
    }

    @Override
    public Unsafe unsafe() {
        return unsupported();
    }
}
