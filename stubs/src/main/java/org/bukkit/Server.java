// Stand-in for the Paper server API, written for CactusAFK: only what the plugin and the stand-in server call.
package org.bukkit;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: worlds, players, plugin commands, scheduler and plugin manager. Everything that a
 * player or the console receives, and every log line, goes to the output, one line each, colours stripped.
 */
public final class Server {
    private final File pluginsFolder;
    private final Consumer<String> output;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("console: " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File pluginsFolder, Consumer<String> output) {
        this.pluginsFolder = pluginsFolder;
        this.output = output;
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new World(name));
        }
        Bukkit.setServer(this);
        JavaPlugin placeholderApi = new JavaPlugin() {
        };
        placeholderApi.init(this, new PluginDescriptionFile("PlaceholderAPI", "stand-in"), new File(pluginsFolder, "PlaceholderAPI"), null);
        pluginManager.enablePlugin(placeholderApi);
    }

    /** Loads a plugin jar (or classes folder) as the server does: plugin.yml, its main class, commands, permissions, then enable. */
    public void loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name", "");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main", "")).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile(name, description.getString("version", "")), new File(pluginsFolder, name), loader);
        ConfigurationSection section = description.getConfigurationSection("commands");
        for (String label : section.getKeys(false)) {
            PluginCommand command = new PluginCommand();
            commands.put(label, command);
            for (String alias : section.getStringList(label + ".aliases")) {
                commands.putIfAbsent(alias, command);
            }
        }
        for (String key : description.getKeys(true)) {
            if (key.startsWith("permissions.") && key.endsWith(".default")) {
                permissionDefaults.put(key.substring("permissions.".length(), key.length() - ".default".length()), description.getString(key, "op"));
            }
        }
        pluginManager.enablePlugin(plugin);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** The player of that name, known from now on; online only after a join. */
    public Player getOfflinePlayer(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name));
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** The default that plugin.yml gives the permission (true, false, op or not op; op when it gives none); an op has every permission. */
    public String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    /** Runs a command line without its slash; false when no command has that name or alias. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        if (command != null) {
            command.execute(sender, label, args);
            return true;
        }
        // Only plugin commands and give exist here; any other name gives false, unlike a real
        // server with its built-in commands.
        return label.equals("give") && give(sender, args);
    }

    /** The completions for a command line typed without its slash; the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        return command == null ? List.of() : command.tabComplete(sender, label, Arrays.copyOfRange(words, 1, words.length));
    }

    // The vanilla console command that the default shop.yml's items run: give <player> <material> [amount]
    private boolean give(CommandSender sender, String[] args) {
        Player player = args.length < 2 ? null : getOfflinePlayer(args[0]).getPlayer();
        Material material = args.length < 2 ? null : Material.matchMaterial(args[1]);
        if (player == null || material == null) {
            sender.sendMessage("Usage: give <online player> <material> [amount]");
            return false;
        }
        // This only prints the line; unlike the vanilla command, no item reaches the inventory.
        print(player.getName() + " item: " + material + " x" + (args.length > 2 ? Integer.parseInt(args[2]) : 1));
        return true;
    }

    public void print(String line) {
        output.accept(line.replaceAll("\u00a7[0-9a-fk-orA-FK-OR]", ""));
    }
}
