// Stand-in for a Minecraft server's Bukkit API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    boolean isOnline();

    void setResourcePack(String url, byte[] hash, String prompt, boolean force);
}
