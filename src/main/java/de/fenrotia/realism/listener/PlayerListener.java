/*
 * Links the player lifecycle to the resource-pack service: a join schedules a delayed pack offer
 * and a quit clears that player's tracked state. MONITOR priority runs these handlers after other
 * plugins have handled the event.
 */
package de.fenrotia.realism.listener;

import de.fenrotia.realism.GoRRealismLoader;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerListener implements Listener {
    private final GoRRealismLoader plugin;

    public PlayerListener(GoRRealismLoader plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Does nothing when the pack is disabled or misconfigured.
        plugin.resourcePack().sendLater(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Keeps the state maps and the diagnostics counts limited to players who are online.
        plugin.resourcePack().forget(event.getPlayer());
    }
}
