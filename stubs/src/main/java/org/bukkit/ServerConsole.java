// Stand-in for the Paper server API, written for CactusAFK: only what the plugin and the stand-in server call.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;

/**
 * The stand-in server's console: java -jar server-stubs.jar PLUGIN.jar, then one action a line
 * (join, quit, op, chat, move, hurt, hunger, break, place, click, drag, tab, papi, wait, stop, or a console command).
 */
public final class ServerConsole {
    private final Server server;

    public ServerConsole(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"), System.out::println);
        server.loadPlugin(new File(args[0]));
        ServerConsole console = new ServerConsole(server);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the end of input stops the server, as below
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                server.getScheduler().tick();
            } else if (!console.run(line)) {
                break;
            }
        }
        server.getPluginManager().disablePlugins();
    }

    /** Carries out one line; false for stop. */
    public boolean run(String line) throws InterruptedException {
        String[] words = line.stripLeading().split(" +", 3);
        String text = words.length > 2 ? words[2] : "";
        Player player = words.length > 1 ? server.getOfflinePlayer(words[1]) : null;
        InventoryView view = player == null ? null : player.getOpenInventory();
        switch (words[0]) {
            case "" -> { }
            case "stop" -> {
                return false;
            }
            case "wait" -> {
                // Time moves only here and in main's idle polls. A wait of 1 runs 20 ticks 50 ms
                // apart, whereas a real server ticks on its own clock.
                for (int tick = 0; tick < Double.parseDouble(words[1]) * 20; tick++) {
                    server.getScheduler().tick();
                    Thread.sleep(50);
                }
            }
            case "join" -> player.setOnline(true);
            case "quit" -> {
                server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                player.setOnline(false);
            }
            case "op" -> player.setOp(true);
            case "chat" -> chat(player, text);
            case "move" -> {
                String[] xyz = text.split(" +");
                World world = xyz.length > 3 ? server.getWorld(xyz[3]) : player.getLocation().getWorld();
                player.setLocation(new Location(world, Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2])));
            }
            case "hurt" -> report(player, "hurt", new EntityDamageEvent(player));
            case "hunger" -> {
                if (!report(player, "hunger", new FoodLevelChangeEvent(player))) {
                    player.setFoodLevel(player.getFoodLevel() - 1);
                }
                server.print(player.getName() + " food: " + player.getFoodLevel());
            }
            case "break" -> report(player, "break", new BlockBreakEvent(player));
            case "place" -> report(player, "place", new BlockPlaceEvent(player));
            case "click" -> report(player, "click", view == null ? null : new InventoryClickEvent(view, player, Integer.parseInt(text)));
            case "drag" -> report(player, "drag", view == null ? null : new InventoryDragEvent(view));
            case "tab" -> server.print(player.getName() + " tab: " + server.tabComplete(player, text.substring(1)));
            case "papi" -> server.print(player.getName() + " papi: " + PlaceholderAPI.setPlaceholders(player, text));
            default -> {
                // Besides the plugin's commands, this console knows only give. Any other vanilla
                // command prints Unknown command, where a real server would run it.
                if (!server.dispatchCommand(server.getConsoleSender(), line)) {
                    server.print("console: Unknown command: " + line.trim());
                }
            }
        }
        return true;
    }

    private void chat(Player player, String text) {
        if (!text.startsWith("/")) {
            server.print("<" + player.getName() + "> " + text);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && !server.dispatchCommand(player, event.getMessage().substring(1))) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    private boolean report(Player player, String action, Event event) {
        if (event == null) {
            server.print(player.getName() + " has no open inventory");
            return false;
        }
        server.getPluginManager().callEvent(event);
        server.print(player.getName() + " " + action + ": " + (event.isCancelled() ? "cancelled" : "not cancelled"));
        return event.isCancelled();
    }
}
