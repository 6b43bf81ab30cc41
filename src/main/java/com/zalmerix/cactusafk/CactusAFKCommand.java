/*
 * Handles the cactusafk command and its afk alias. The alias goes straight to the AFK teleport
 * request. The main command dispatches on its first argument: teleporting to the arena spawn,
 * showing balances and arena info, recording corners and the spawn from the sender's position, and
 * adjusting balances. Each subcommand checks its own permission and, where needed, that the sender
 * is a player, and replies with configured messages. Balance changes are saved at once, and tab
 * completion offers subcommands, online player names and sample amounts.
 */
package com.zalmerix.cactusafk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

final class CactusAFKCommand implements CommandExecutor, TabCompleter {

    /**
     * These lists feed only tab completion; onCommand accepts its own set of words, which adds the
     * aliases teleport and bal.
     */
    private static final List<String> PUBLIC_SUBCOMMANDS = Arrays.asList(
            "tp", "balance", "info", "help");
    private static final List<String> ADMIN_SUBCOMMANDS = Arrays.asList(
            "setpos1", "setpos2", "setspawn", "give", "take", "set", "reload");

    private final CactusAFKPlugin plugin;

    CactusAFKCommand(CactusAFKPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The label is the alias that was typed, so /afk skips subcommand parsing and any
        // arguments are ignored.
        if (label.equalsIgnoreCase("afk")) {
            beginAfkTeleport(sender);
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // Unknown words fall back to help and the method always returns true, so Bukkit never
        // prints the plugin.yml usage line.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "tp", "teleport" -> teleport(sender);
            case "balance", "bal" -> balance(sender, args);
            case "info" -> info(sender);
            case "setpos1" -> setLocation(sender, 1);
            case "setpos2" -> setLocation(sender, 2);
            case "setspawn" -> setLocation(sender, 3);
            // The lower-cased word serves as both the operation name and, later, the message key.
            case "give", "take", "set" -> modifyBalance(sender, args, args[0].toLowerCase(Locale.ROOT));
            case "reload" -> reload(sender);
            default -> sendHelp(sender);
        }
        return true;
    }

    private void beginAfkTeleport(CommandSender sender) {
        // Permission is checked before the sender type, so a console without the permission sees
        // no-permission rather than players-only.
        if (!sender.hasPermission("cactusafk.teleport")) {
            sender.sendMessage(plugin.message("no-permission", Map.of()));
            return;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.message("players-only", Map.of()));
            return;
        }
        plugin.beginAfkTeleport(player);
    }

    private void teleport(CommandSender sender) {
        if (!sender.hasPermission("cactusafk.use")) {
            sender.sendMessage(plugin.message("no-permission", Map.of()));
            return;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.message("players-only", Map.of()));
            return;
        }
        // hasSpawn also requires the spawn's world to be loaded, so a spawn in an unloaded world
        // counts as not ready.
        if (!plugin.getArena().hasSpawn()) {
            sender.sendMessage(plugin.message("arena-not-ready", Map.of()));
            return;
        }

        player.teleport(plugin.getArena().getSpawn());
        player.sendMessage(plugin.message("teleported", Map.of()));
    }

    private void balance(CommandSender sender, String[] args) {
        OfflinePlayer target;
        // Looking up another player's balance needs admin. A player with no argument sees their
        // own, while the console must name a player.
        if (args.length >= 2) {
            if (!sender.hasPermission("cactusafk.admin")) {
                sender.sendMessage(plugin.message("no-permission", Map.of()));
                return;
            }
            target = findPlayer(sender, args[1]);
            if (target == null) {
                return;
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            sender.sendMessage(plugin.color("&cUsage: /cactusafk balance <player>"));
            return;
        }

        sender.sendMessage(plugin.message("balance", Map.of(
                "%player%", safeName(target),
                "%balance%", plugin.formatNumber(plugin.getBalances().get(target.getUniqueId())))));
    }

    private void info(CommandSender sender) {
        ArenaRegion arena = plugin.getArena();
        sender.sendMessage(plugin.color("&8&m----------------------------------------"));
        sender.sendMessage(plugin.color("&a&lCactusAFK &8- &fArena Info"));
        // The status depends only on the two corners, so it can read Ready while tp still refuses
        // for lack of a spawn.
        sender.sendMessage(plugin.color("&7Status: " + (arena.isReady() ? "&aReady" : "&cNot configured")));
        sender.sendMessage(plugin.color("&7World: &f" + arena.getWorldName()));
        sender.sendMessage(plugin.color("&7Reward: &a" + plugin.getRewardAmount() + " Cactus"
                + " &7every &a" + plugin.getRewardInterval() + " seconds"));
        sender.sendMessage(plugin.color("&7Placeholder: &f%cactusafk_cactuses%"));
        sender.sendMessage(plugin.color("&8&m----------------------------------------"));
    }

    /**
     * Mode 1 sets the first corner, 2 the second corner and 3 the spawn.
     */
    private void setLocation(CommandSender sender, int mode) {
        if (!requireAdmin(sender)) {
            return;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.message("players-only", Map.of()));
            return;
        }

        Location location = player.getLocation();
        if (mode == 1) {
            plugin.getArena().setPos1(location);
        }
        if (mode == 2) {
            plugin.getArena().setPos2(location);
        }
        if (mode == 3) {
            plugin.getArena().setSpawn(location);
        }
        plugin.saveArena();

        String key = mode == 1 ? "pos1-set" : mode == 2 ? "pos2-set" : "spawn-set";
        sender.sendMessage(plugin.message(key, locationReplacements(location)));
        // The check comes after saving, so a corner in another world is still stored; the message
        // only warns that the region stays not ready until both corners share a world.
        if (mode != 3 && !plugin.getArena().positionsShareWorld()) {
            sender.sendMessage(plugin.message("different-worlds", Map.of()));
        }
    }

    private void modifyBalance(CommandSender sender, String[] args, String operation) {
        if (!requireAdmin(sender)) {
            return;
        }
        if (args.length < 3) {
            sender.sendMessage(plugin.color("&cUsage: /cactusafk " + operation + " <player> <amount>"));
            return;
        }

        OfflinePlayer target = findPlayer(sender, args[1]);
        if (target == null) {
            return;
        }
        // Zero is accepted only for set, which lets it clear a balance; give and take need a
        // positive amount.
        Long amount = parseAmount(args[2], operation.equals("set"));
        if (amount == null) {
            sender.sendMessage(plugin.message("invalid-number", Map.of()));
            return;
        }

        long newBalance = switch (operation) {
            // Admin grants pass false, so they never count toward the lifetime earned total.
            case "give" -> plugin.getBalances().add(target, amount, false);
            case "take" -> plugin.getBalances().take(target, amount);
            default -> plugin.getBalances().set(target, amount);
        };
        // Each change is written to data.yml right away instead of waiting for a quit.
        plugin.getBalances().save();

        Map<String, String> replacements = new HashMap<>();
        replacements.put("%player%", safeName(target));
        // %amount% shows the requested figure, so taking 50 from a balance of 30 reports 50 taken
        // while %balance% shows 0.
        replacements.put("%amount%", plugin.formatNumber(amount));
        replacements.put("%balance%", plugin.formatNumber(newBalance));
        sender.sendMessage(plugin.message(operation, replacements));

        // The target is told only when online and not the sender, so an admin who changes their
        // own balance gets one message.
        if (target.isOnline() && target.getPlayer() != null && !target.getPlayer().equals(sender)) {
            target.getPlayer().sendMessage(plugin.message("received", replacements));
        }
    }

    private void reload(CommandSender sender) {
        if (!requireAdmin(sender)) {
            return;
        }
        plugin.reloadEverything();
        sender.sendMessage(plugin.message("reloaded", Map.of()));
    }

    private boolean requireAdmin(CommandSender sender) {
        if (sender.hasPermission("cactusafk.admin")) {
            return true;
        }
        sender.sendMessage(plugin.message("no-permission", Map.of()));
        return false;
    }

    private OfflinePlayer findPlayer(CommandSender sender, String name) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(name);
        // getOfflinePlayer returns an object for any name, so a name that is neither online nor
        // has joined before is rejected here.
        if (!player.isOnline() && !player.hasPlayedBefore()) {
            sender.sendMessage(plugin.message("player-not-found", Map.of("%player%", name)));
            return null;
        }
        return player;
    }

    private Long parseAmount(String input, boolean setOperation) {
        try {
            // Long.parseLong throws NumberFormatException for decimals, blanks and values outside
            // the long range; for example, 1.5 or 99999999999999999999 becomes null.
            long amount = Long.parseLong(input);
            if (amount < 0L || (!setOperation && amount == 0L)) {
                return null;
            }
            return amount;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private Map<String, String> locationReplacements(Location location) {
        return Map.of(
                "%world%", location.getWorld().getName(),
                "%x%", Integer.toString(location.getBlockX()),
                "%y%", Integer.toString(location.getBlockY()),
                "%z%", Integer.toString(location.getBlockZ()));
    }

    private String safeName(OfflinePlayer player) {
        // A player whose name the server does not know is shown by UUID text instead.
        return player.getName() == null ? player.getUniqueId().toString() : player.getName();
    }

    private void sendHelp(CommandSender sender) {
        for (String line : plugin.getConfig().getStringList("messages.help")) {
            sender.sendMessage(plugin.color(line));
        }
        // Admins get the admin-help lines after the public help lines.
        if (sender.hasPermission("cactusafk.admin")) {
            for (String line : plugin.getConfig().getStringList("messages.admin-help")) {
                sender.sendMessage(plugin.color(line));
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (alias.equalsIgnoreCase("afk")) {
            return Collections.emptyList();
        }

        // With one argument, the suggestions are subcommands; for an admin typing se, that gives
        // setpos1, setpos2, setspawn and set.
        if (args.length == 1) {
            List<String> values = new ArrayList<>(PUBLIC_SUBCOMMANDS);
            if (sender.hasPermission("cactusafk.admin")) {
                values.addAll(ADMIN_SUBCOMMANDS);
            }
            return filter(values, args[0]);
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("give")
                || args[0].equalsIgnoreCase("take")
                || args[0].equalsIgnoreCase("set")
                || args[0].equalsIgnoreCase("balance"))) {
            List<String> names = new ArrayList<>();
            // Only online names are offered, although findPlayer also accepts players who have
            // joined before.
            for (Player player : Bukkit.getOnlinePlayers()) {
                names.add(player.getName());
            }
            return filter(names, args[1]);
        }

        if (args.length == 3 && (args[0].equalsIgnoreCase("give")
                || args[0].equalsIgnoreCase("take")
                || args[0].equalsIgnoreCase("set"))) {
            return filter(Arrays.asList("1", "10", "100", "1000"), args[2]);
        }

        return Collections.emptyList();
    }

    private List<String> filter(List<String> values, String input) {
        // The match is a case-insensitive prefix test and results keep their original case; an
        // empty input matches every value.
        String needle = input.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(needle)) {
                result.add(value);
            }
        }
        return result;
    }
}
