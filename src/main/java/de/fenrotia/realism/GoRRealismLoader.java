/*
 * Plugin entry point that prepares the config, creates the resource-pack service and wires the
 * command and listeners to it. On enable the default config is written, migrated, and only then
 * read by the service. The command and the player listener both reach the service through
 * resourcePack(), so it must exist before they are registered. Reload repeats the config steps and
 * then revalidates the service.
 */
package de.fenrotia.realism;

import de.fenrotia.realism.command.RealismCommand;
import de.fenrotia.realism.listener.PlayerListener;
import de.fenrotia.realism.service.ConfigMigrator;
import de.fenrotia.realism.service.ResourcePackService;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class GoRRealismLoader extends JavaPlugin {

    private ResourcePackService resourcePack;

    @Override
    public void onEnable() {
        // Writes the bundled config only when no file exists yet; migration needs it to run first
        // so it works on real file contents.
        saveDefaultConfig();
        ConfigMigrator.migrate(this);
        // The constructor calls reload(), so the URL and hash are checked and warnings logged
        // before any player event can arrive.
        resourcePack = new ResourcePackService(this);

        RealismCommand commandExecutor = new RealismCommand(this);
        PluginCommand command = getCommand("realism");
        // Throwing here aborts enabling, because without the command entry nothing could be bound.
        if (command == null) {
            throw new IllegalStateException("Command 'realism' is missing from plugin.yml");
        }
        command.setExecutor(commandExecutor);
        command.setTabCompleter(commandExecutor);

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(resourcePack, this);
        getLogger().info("GoR Realism Loader 3.2.0 enabled. The resource pack is optional.");
    }

    @Override
    public void onDisable() {
        // The field stays null if onEnable threw before the service was created.
        if (resourcePack != null) {
            resourcePack.shutdown();
        }
    }

    public void reloadLoader() {
        // The config is reread from disk and migrated before the service revalidates, so the
        // service sees the migrated values.
        reloadConfig();
        ConfigMigrator.migrate(this);
        resourcePack.reload();
    }

    public ResourcePackService resourcePack() {
        return resourcePack;
    }
}
