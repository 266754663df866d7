// Stand-in for a Minecraft server's Bukkit API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerResourcePackStatusEvent extends PlayerEvent {
    /**
     * Bukkit's Status has further values.
     */
    public enum Status { ACCEPTED, SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD }

    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, Status status) {
        super(player);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
