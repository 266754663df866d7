// Stand-in for a Minecraft server's Bukkit API.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks);
}
