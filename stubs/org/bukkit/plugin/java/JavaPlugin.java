// Stand-in for a Minecraft server's Bukkit API.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    public final void init(Server server, File dataFolder, Logger logger) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    /**
     * Dumps the parsed bundled YAML, dropping its comments, whereas Bukkit copies the bundled
     * config.yml byte for byte.
     */
    public void saveDefaultConfig() {
        if (!configFile().exists()) {
            dataFolder.mkdirs();
            new FileConfiguration(configFile(), bundledConfig()).copyDefaults(true).save(configFile());
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = new FileConfiguration(configFile(), bundledConfig());
    }

    public void saveConfig() {
        getConfig().save(configFile());
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    private URL bundledConfig() {
        return getClass().getResource("/config.yml");
    }
}
