// Stand-in for the Bukkit API's Server: only the member the plug-in calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server {

    PluginManager getPluginManager();
}
