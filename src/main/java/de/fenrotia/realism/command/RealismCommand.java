/*
 * Handles the /realism subcommands: a player's pack state, resending the pack offer, and
 * admin-only diagnostics and reload. Every action goes through the plugin's single resource-pack
 * service. Tab completion offers only the subcommands the sender may run. Each branch returns
 * true, so Bukkit never prints its own usage text.
 */
package de.fenrotia.realism.command;

import de.fenrotia.realism.GoRRealismLoader;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class RealismCommand implements CommandExecutor, TabCompleter {

    private final GoRRealismLoader plugin;

    public RealismCommand(GoRRealismLoader plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Without arguments the action is status; ROOT lowercasing makes "/realism Info" match
        // "info" in any server locale.
        String action = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "status" -> {
                if (sender instanceof Player player) {
                    // Players with no entry, for example when the pack was disabled at join, show
                    // as not_sent.
                    sender.sendMessage("§6GoR Realism: §7" + plugin.resourcePack().state(player).name().toLowerCase(Locale.ROOT));
                } else {
                    sender.sendMessage("GoR Realism Loader is active; the pack is voluntary.");
                }
            }
            // "send" is an alias of "pack".
            case "pack", "send" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("This command can only be used by a player.");
                    return true;
                }
                // False covers a disabled pack, an invalid URL or a malformed hash, and the
                // player's state is then FAILED.
                boolean sent = plugin.resourcePack().send(player);
                sender.sendMessage(sent
                        ? "§6GoR Realism: §7The optional pack offer was sent again."
                        : "§6GoR Realism: §cThe pack URL or SHA-1 is not configured correctly.");
            }
            case "info" -> {
                // Permission is checked inside each admin subcommand, not on the command itself.
                if (!sender.hasPermission("gorrealism.admin")) {
                    sender.sendMessage("§cNo permission.");
                    return true;
                }
                for (String line : plugin.resourcePack().diagnostics()) {
                    sender.sendMessage("§6GoR Realism: §7" + line);
                }
            }
            case "reload" -> {
                if (!sender.hasPermission("gorrealism.admin")) {
                    sender.sendMessage("§cNo permission.");
                    return true;
                }
                // Rereads, migrates and saves the config, then revalidates the service.
                plugin.reloadLoader();
                sender.sendMessage("§6GoR Realism: §aConfiguration reloaded.");
            }
            // Unknown actions get a short usage line that lists only the public subcommands.
            default -> sender.sendMessage("§6/realism status §7| §6/realism pack");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed.
        if (args.length != 1) {
            return List.of();
        }

        String input = args[0].toLowerCase(Locale.ROOT);
        List<String> values = sender.hasPermission("gorrealism.admin")
                ? List.of("status", "pack", "info", "reload")
                : List.of("status", "pack");
        // Prefix match: "re" gives "reload" for admins and nothing for others.
        return values.stream().filter(value -> value.startsWith(input)).toList();
    }
}
