// Stand-in for a Minecraft server: loads the plug-in from plugin.yml, fires its events,
// runs its delayed tasks by ticks and reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server implements PluginManager, BukkitScheduler {
    private record Task(long tick, Runnable task) {}

    private final PrintStream out;
    private final JavaPlugin plugin;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, OnlinePlayer> players = new HashMap<>();
    private final Sender console = new Sender("CONSOLE", true);
    private long clock;

    public Server(File pluginsFolder, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        String name = (String) description.get("name");
        ((Map<String, Object>) description.get("commands")).keySet()
                .forEach(command -> commands.put(command, new PluginCommand()));
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }
        };
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, name), logger);
        plugin.onEnable();
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        Server server = new Server(new File("plugins"), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines()
                .takeWhile(line -> !line.equals("stop")).forEach(server::handle);
        server.stop();
    }

    public void handle(String line) {
        String[] words = line.split(" ", -1);
        try {
            switch (words[0]) {
                case "join" -> {
                    OnlinePlayer player = new OnlinePlayer(words[1], words.length > 2 && words[2].equals("op"));
                    players.put(player.name, player);
                    fire(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    fire(new PlayerQuitEvent(player(words[1])));
                    players.remove(words[1]);
                }
                case "tick" -> advance(Long.parseLong(words[1]));
                case "answer" -> fire(new PlayerResourcePackStatusEvent(player(words[1]),
                        PlayerResourcePackStatusEvent.Status.valueOf(words[2])));
                case "tab" -> out.println(words[1] + " completes: " + command(words[2])
                        .tabComplete(player(words[1]), words[2].substring(1), Arrays.copyOfRange(words, 3, words.length)));
                default -> {
                    int at = words[0].startsWith("/") ? 0 : 1;
                    CommandSender sender = at == 0 ? console : player(words[0]);
                    command(words[at]).execute(sender, words[at].substring(1), Arrays.copyOfRange(words, at + 1, words.length));
                }
            }
        } catch (RuntimeException ex) {
            out.println("Cannot run '" + line + "': " + ex.getMessage());
        }
    }

    /**
     * stop only calls onDisable; players stay online and queued tasks stay queued, whereas Bukkit
     * cancels a disabled plug-in's tasks.
     */
    public void stop() {
        plugin.onDisable();
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    @Override
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        tasks.add(new Task(clock + delayTicks, task));
    }

    private void advance(long ticks) {
        for (long end = clock + ticks; clock < end; ) {
            clock++;
            List<Task> due = tasks.stream().filter(task -> task.tick() <= clock).toList();
            tasks.removeAll(due);
            due.forEach(task -> task.task().run());
        }
    }

    private void fire(PlayerEvent event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    private Player player(String name) {
        return Objects.requireNonNull(players.get(name), "no player " + name + " is online");
    }

    private PluginCommand command(String typed) {
        return Objects.requireNonNull(commands.get(typed.substring(1)), "unknown command " + typed);
    }

    private class Sender implements CommandSender {
        final String name;
        private final boolean op;

        Sender(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public void sendMessage(String message) {
            out.println(name + ": " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // The permission name is ignored and the op flag is returned, unlike Bukkit, which
            // resolves permission nodes and their defaults.
            return op;
        }
    }

    private final class OnlinePlayer extends Sender implements Player {
        OnlinePlayer(String name, boolean op) {
            super(name, op);
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean isOnline() {
            return players.get(name) == this;
        }

        @Override
        public void setResourcePack(String url, byte[] hash, String prompt, boolean force) {
            out.println(name + " is offered " + url + " sha1 " + HexFormat.of().formatHex(hash)
                    + " prompt " + prompt + " force " + force);
        }
    }
}
