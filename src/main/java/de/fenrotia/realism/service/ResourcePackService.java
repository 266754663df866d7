/*
 * Offers the optional resource pack and tracks each player's offer outcome. URL, hash, prompt and
 * flags are read from the config on each call, so a reload takes effect at once. An offer sets the
 * state to SENT, and client status events move it on. A failed download may be retried once with a
 * distinct fallback URL. Entries are cleared on quit and shutdown, and diagnostics summarise the
 * config and the current states.
 */
package de.fenrotia.realism.service;

import java.net.URI;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ResourcePackService implements Listener {
    /**
     * NOT_SENT is only a default for players with no entry; it is never stored.
     */
    public enum PackState { NOT_SENT, SENT, ACCEPTED, LOADED, DECLINED, FAILED }

    private final JavaPlugin plugin;
    /**
     * Keyed by UUID so entries outlive no Player object; removed on quit.
     */
    private final Map<UUID, PackState> states = new ConcurrentHashMap<>();
    /**
     * UUIDs that already received a fallback offer since their last primary offer; add() returning
     * false blocks a second retry.
     */
    private final Set<UUID> fallbackAttempts = ConcurrentHashMap.newKeySet();
    /**
     * Empty means the last reload found no URL or hash problem; a hash error overwrites a URL
     * error.
     */
    private String startupError = "";

    public ResourcePackService(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Clearing lets every player earn a new fallback retry after a reload.
        fallbackAttempts.clear();
        startupError = "";
        if (!isHttpUrl(primaryUrl())) {
            startupError = "Primary resource-pack URL is missing or invalid.";
            plugin.getLogger().warning(startupError);
        }
        // sha1Bytes() returns an empty array for anything other than 40 hex digits, so this covers
        // both missing and malformed hashes.
        if (sha1Bytes().length != 20) {
            startupError = "Resource-pack SHA-1 is missing or invalid.";
            plugin.getLogger().warning(startupError);
        }
        // The flag is switched off and saved, so the warning is logged only once per true value.
        if (plugin.getConfig().getBoolean("resource-pack.required", false)) {
            plugin.getLogger().warning("resource-pack.required was ignored; this loader always offers the pack voluntarily.");
            plugin.getConfig().set("resource-pack.required", false);
            plugin.saveConfig();
        }
    }

    /**
     * The flag defaults to true, so a config without it is enabled when URL and hash are valid.
     */
    public boolean enabled() {
        return plugin.getConfig().getBoolean("resource-pack.enabled", true)
                && isHttpUrl(primaryUrl())
                && sha1Bytes().length == 20;
    }

    public boolean mandatory() {
        return false;
    }

    public String primaryUrl() {
        return plugin.getConfig().getString("resource-pack.url", "").trim();
    }

    public String fallbackUrl() {
        return plugin.getConfig().getString("resource-pack.fallback-url", "").trim();
    }

    public String sha1() {
        // Spaces are stripped and letters lowercased, so "AB CD…" becomes "abcd…" before
        // validation.
        return plugin.getConfig().getString("resource-pack.sha1", "").trim().replace(" ", "").toLowerCase();
    }

    public PackState state(Player player) {
        return states.getOrDefault(player.getUniqueId(), PackState.NOT_SENT);
    }

    public void sendLater(Player player) {
        if (!enabled()) {
            return;
        }
        // Clamped to at least one tick: 0 or a negative value becomes 1, and a missing key gives
        // 40.
        long delay = Math.max(1, plugin.getConfig().getLong("resource-pack.delay-ticks", 40));
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The player may have left during the delay.
            if (player.isOnline()) {
                send(player);
            }
        }, delay);
    }

    public boolean send(Player player) {
        // Clearing the marker gives each fresh primary offer its own single fallback retry.
        fallbackAttempts.remove(player.getUniqueId());
        return sendUsing(player, primaryUrl());
    }

    private boolean sendUsing(Player player, String url) {
        if (!plugin.getConfig().getBoolean("resource-pack.enabled", true) || !isHttpUrl(url)) {
            states.put(player.getUniqueId(), PackState.FAILED);
            return false;
        }
        byte[] hash = sha1Bytes();
        if (hash.length != 20) {
            states.put(player.getUniqueId(), PackState.FAILED);
            return false;
        }
        String prompt = plugin.getConfig().getString("resource-pack.prompt",
                "§6GoR Realism §7adds optional 128× realistic materials. You may also join without it.");
        // SENT is stored before the request so a quick status event overwrites it rather than
        // being overwritten.
        states.put(player.getUniqueId(), PackState.SENT);
        // The final false means the client may decline and still play.
        player.setResourcePack(url, hash, prompt, false);
        return true;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        switch (event.getStatus()) {
            case ACCEPTED -> states.put(uuid, PackState.ACCEPTED);
            case SUCCESSFULLY_LOADED -> states.put(uuid, PackState.LOADED);
            case DECLINED -> states.put(uuid, PackState.DECLINED);
            // The first failure with a usable fallback sets SENT and retries after 20 ticks; a
            // second failure finds the UUID already in the set, so the state becomes FAILED and
            // the player is told.
            case FAILED_DOWNLOAD -> {
                // Only one fallback attempt per offer of the primary pack
                if (!player.isOnline() || !fallbackAvailable() || !fallbackAttempts.add(uuid)) {
                    states.put(uuid, PackState.FAILED);
                    player.sendMessage("§6GoR Realism: §7The optional resource pack could not be downloaded. You can continue playing normally.");
                    break;
                }
                states.put(uuid, PackState.SENT);
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    // sendUsing already stores FAILED when it returns false.
                    if (!sendUsing(player, fallbackUrl())) {
                        states.put(uuid, PackState.FAILED);
                    }
                }, 20L);
            }
            // Other statuses leave the stored state unchanged.
            default -> {}
        }
    }

    public List<String> diagnostics() {
        List<String> lines = new ArrayList<>();
        lines.add("enabled=" + enabled());
        lines.add("voluntary=true");
        lines.add("url=" + (primaryUrl().isBlank() ? "NOT SET" : primaryUrl()));
        lines.add("fallback=" + (fallbackAvailable() ? "ready" : "not ready"));
        lines.add("sha1=" + (sha1().isBlank() ? "NOT SET" : sha1()));
        // Counts cover only current entries, that is players who have not quit since the last
        // shutdown.
        lines.add("clients=loaded:" + states.values().stream().filter(s -> s == PackState.LOADED).count()
                + ", declined:" + states.values().stream().filter(s -> s == PackState.DECLINED).count()
                + ", failed:" + states.values().stream().filter(s -> s == PackState.FAILED).count());
        if (!startupError.isBlank()) {
            lines.add("error=" + startupError);
        }
        return lines;
    }

    public void forget(Player player) {
        states.remove(player.getUniqueId());
        fallbackAttempts.remove(player.getUniqueId());
    }

    public void shutdown() {
        states.clear();
        fallbackAttempts.clear();
    }

    private boolean fallbackAvailable() {
        // A fallback identical to the primary URL counts as unavailable, so a retry never repeats
        // the same download.
        return isHttpUrl(fallbackUrl()) && !fallbackUrl().equals(primaryUrl());
    }

    private byte[] sha1Bytes() {
        String hash = sha1();
        // The regex already rejects bad input, so parseHex normally succeeds; either path yields
        // an empty array.
        if (!hash.matches("(?i)[0-9a-f]{40}")) {
            return new byte[0];
        }
        try {
            return HexFormat.of().parseHex(hash);
        } catch (IllegalArgumentException ex) {
            return new byte[0];
        }
    }

    private boolean isHttpUrl(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            URI uri = URI.create(value.trim());
            String scheme = uri.getScheme();
            return uri.getHost() != null && uri.getUserInfo() == null
                    && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
