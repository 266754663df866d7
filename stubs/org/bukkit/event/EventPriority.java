// Stand-in for a Minecraft server's Bukkit API.
package org.bukkit.event;

/**
 * Bukkit also has LOWEST through HIGHEST.
 */
public enum EventPriority { MONITOR }
