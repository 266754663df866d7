/*
 * Brings a saved config up to the current schema on every enable and reload, and always forces
 * resource-pack.required to false. The result is saved back to disk each time.
 */
package de.fenrotia.realism.service;

import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigMigrator {
    public static final int CURRENT_SCHEMA = 3;
    private static final String LEGACY_OFFICIAL_SHA1 = "ba0ce81fbb908bca34034b1354389eaecca2a12c";
    private static final String PREVIOUS_OFFICIAL_SHA1 = "4575df75a1cc1f451d88b11f46b7838f55ed726c";
    private static final String CURRENT_OFFICIAL_SHA1 = "0a1d6b7e0b334e868628a83f26eebe6768fe85f2";

    private ConfigMigrator() {}

    public static void migrate(JavaPlugin plugin) {
        // A missing key reads as 0, so any config without a schema version is migrated.
        int schema = plugin.getConfig().getInt("schema-version", 0);
        if (schema < CURRENT_SCHEMA) {
            plugin.getLogger().info("Updating GoR Realism Loader config to schema 3.");
        }
        // A custom hash is kept; only a blank hash or one of the two listed hashes is replaced.
        // Example: schema 2 with a blank hash becomes the current hash.
        if (schema < CURRENT_SCHEMA) {
            // Replace an empty or outdated official hash with the current one
            String configuredHash = plugin.getConfig().getString("resource-pack.sha1", "").trim();
            if (configuredHash.isBlank()
                    || configuredHash.equalsIgnoreCase(LEGACY_OFFICIAL_SHA1)
                    || configuredHash.equalsIgnoreCase(PREVIOUS_OFFICIAL_SHA1)) {
                plugin.getConfig().set("resource-pack.sha1", CURRENT_OFFICIAL_SHA1);
            }
        }
        // Set on every call, whatever the schema.
        plugin.getConfig().set("resource-pack.required", false);
        plugin.getConfig().set("schema-version", CURRENT_SCHEMA);
        // Adds keys present in the bundled defaults but missing from the loaded config, so they
        // are written by the save below.
        plugin.getConfig().options().copyDefaults(true);
        plugin.saveConfig();
    }
}
