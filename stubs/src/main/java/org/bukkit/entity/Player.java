// Stand-in for the Bukkit API's Player: only the members the plug-in calls.
package org.bukkit.entity;

public interface Player {

    String getName();

    boolean hasPermission(String name);
}
