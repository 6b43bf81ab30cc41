/*
 * A Bukkit plugin that pays players a balance for standing inside a configured arena once per
 * configured interval, and offers a delayed teleport into that arena. onEnable refreshes the
 * config files, loads balances and the arena, binds three commands and two listeners, then starts
 * a one-second tick task and an autosave task. Each tick first advances pending teleports, then
 * compares every online player's position with the arena to show enter and leave feedback, count
 * seconds and credit rewards. Per-player state lives in UUID-keyed maps that reloadEverything
 * clears before restarting the tasks.
 */
package com.zalmerix.cactusafk;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class CactusAFKPlugin extends JavaPlugin {
    private final ArenaRegion arena = new ArenaRegion();
    /**
     * Seconds counted toward the next reward: set to 0 on entry and after each payout, and removed
     * whenever the player is outside.
     */
    private final Map<UUID, Integer> secondsInArena = new HashMap<>();
    /**
     * Players seen inside on the previous tick; comparing this with the current position is how
     * entering and leaving are detected.
     */
    private final Set<UUID> playersInside = new HashSet<>();
    /**
     * Millisecond wall-clock deadline of a pending teleport; a key here means a countdown is
     * running. The three teleport maps are filled and cleared together.
     */
    private final Map<UUID, Long> teleportDeadlines = new HashMap<>();
    private final Map<UUID, Location> teleportOrigins = new HashMap<>();
    /**
     * Last whole second shown in the countdown, so the action bar is only resent when the number
     * changes.
     */
    private final Map<UUID, Integer> teleportLastShown = new HashMap<>();
    private BalanceStore balances;
    private CactusShop shop;
    private BukkitTask tickTask;
    private BukkitTask saveTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        ConfigUpdater.update(this, "config.yml");
        ConfigUpdater.update(this, "shop.yml");
        // Runs after the updater calls so getConfig reads the files as they stand afterwards.
        reloadConfig();
        balances = new BalanceStore(this);
        // Balances must exist before startTasks, because the autosave task binds balances::save
        // when it is scheduled.
        balances.load();
        loadArena();
        shop = new CactusShop(this);

        CactusAFKCommand executor = new CactusAFKCommand(this);
        var cactusCommand = getCommand("cactusafk");
        // A missing command disables the plugin and returns before listeners and tasks exist,
        // which is why onDisable checks the tasks for null.
        if (cactusCommand == null) {
            getLogger().severe("Command cactusafk is missing from plugin.yml. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        cactusCommand.setExecutor(executor);
        cactusCommand.setTabCompleter(executor);

        var afkCommand = getCommand("afk");
        if (afkCommand == null) {
            getLogger().severe("Command afk is missing from plugin.yml. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        afkCommand.setExecutor(executor);
        afkCommand.setTabCompleter(executor);

        var shopCommand = getCommand("afkshop");
        if (shopCommand == null) {
            getLogger().severe("Command afkshop is missing from plugin.yml. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        shopCommand.setExecutor(shop);
        shopCommand.setTabCompleter(shop);

        getServer().getPluginManager().registerEvents(new ArenaProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(shop, this);
        // Tasks start only once every command is bound.
        startTasks();

        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new CactusPlaceholderExpansion(this).register();
            getLogger().info("PlaceholderAPI expansion registered: %cactusafk_cactuses%");
        } else {
            getLogger().info("PlaceholderAPI not found. The plugin works, but placeholders are disabled.");
        }
        getLogger().info("CactusAFK " + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        if (balances != null) balances.save();
        if (tickTask != null) tickTask.cancel();
        if (saveTask != null) saveTask.cancel();
    }

    void reloadEverything() {
        // Saving first keeps the in-memory gains that balances.load() would otherwise overwrite.
        balances.save();
        ConfigUpdater.update(this, "config.yml");
        ConfigUpdater.update(this, "shop.yml");
        reloadConfig();
        balances.load();
        loadArena();
        shop.reload();
        secondsInArena.clear();
        // With this set cleared, players already in the arena get the enter title again on the
        // next tick and restart their count at zero; pending teleports are dropped without a
        // message.
        playersInside.clear();
        teleportDeadlines.clear();
        teleportOrigins.clear();
        teleportLastShown.clear();
        startTasks();
    }

    /**
     * Writes the arena into the "arena" section, creating it if absent, and then writes
     * config.yml.
     */
    void saveArena() {
        ConfigurationSection section = getConfig().getConfigurationSection("arena");
        if (section == null) section = getConfig().createSection("arena");
        arena.save(section);
        saveConfig();
    }

    private void loadArena() {
        ConfigurationSection section = getConfig().getConfigurationSection("arena");
        if (section == null) section = getConfig().createSection("arena");
        arena.load(section);
    }

    private void startTasks() {
        // Cancelling first keeps a reload from leaving duplicate timers running.
        if (tickTask != null) tickTask.cancel();
        if (saveTask != null) saveTask.cancel();
        tickTask = Bukkit.getScheduler().runTaskTimer(this, this::tickPlayers, 20L, 20L);
        // The autosave interval is clamped to at least 10 seconds; the default 60 becomes 1200
        // ticks.
        long saveInterval = Math.max(10, getConfig().getLong("settings.autosave-interval-seconds", 60));
        saveTask = Bukkit.getScheduler().runTaskTimer(this, balances::save, saveInterval * 20L, saveInterval * 20L);
    }

    /**
     * Runs once per second from the tick task.
     */
    private void tickPlayers() {
        tickPendingTeleports();

        int interval = getRewardInterval();
        long amount = getRewardAmount();

        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            boolean inside = arena.contains(player.getLocation());
            boolean wasInside = playersInside.contains(uuid);

            // The counter is dropped on every outside tick, but the leave title and sound only
            // fire on the inside-to-outside transition.
            if (!inside) {
                secondsInArena.remove(uuid);
                if (wasInside) {
                    playersInside.remove(uuid);
                    showTitle(player, "settings.titles.leave", Map.of());
                    playConfiguredSound(player, "settings.sounds.leave");
                }
                continue;
            }

            if (!wasInside) {
                playersInside.add(uuid);
                secondsInArena.put(uuid, 0);
                showTitle(player, "settings.titles.enter", Map.of(
                        "%amount%", Long.toString(amount),
                        "%interval%", Integer.toString(interval)
                ));
                playConfiguredSound(player, "settings.sounds.enter");
            }

            // The entry tick already counts: with interval 60, entry stores 0, this makes 1, and
            // the reward lands on the 60th tick inside.
            int elapsed = secondsInArena.getOrDefault(uuid, 0) + 1;
            if (elapsed >= interval) {
                elapsed = 0;
                long newBalance = balances.add(player, amount, true);
                Map<String, String> placeholders = Map.of(
                        "%amount%", Long.toString(amount),
                        "%balance%", formatNumber(newBalance)
                );
                if (getConfig().getBoolean("settings.actionbar.enabled", true)) {
                    player.sendActionBar(color(replace(getConfig().getString("settings.actionbar.rewarded", "&a+%amount% AFK Cactus!"), placeholders)));
                }
                showTitle(player, "settings.titles.reward", placeholders);
                playConfiguredSound(player, "settings.sounds.reward");
            } else if (getConfig().getBoolean("settings.actionbar.enabled", true)) {
                // With interval 60 and elapsed 59 this shows 1, and the next tick pays; Math.max
                // keeps the text from dropping below 1.
                Map<String, String> placeholders = Map.of(
                        "%time%", Integer.toString(Math.max(1, interval - elapsed)),
                        "%balance%", formatNumber(balances.get(uuid)),
                        "%amount%", Long.toString(amount)
                );
                player.sendActionBar(color(replace(getConfig().getString("settings.actionbar.waiting", "&aNext reward in %time%s"), placeholders)));
            }
            // Stores 0 after a payout, so the next reward needs a full interval again.
            secondsInArena.put(uuid, elapsed);
        }
    }

    /**
     * Refuses when no spawn is set or a countdown is already running; a delay clamped to 0
     * teleports at once without touching the maps.
     */
    void beginAfkTeleport(Player player) {
        UUID uuid = player.getUniqueId();
        if (!arena.hasSpawn()) {
            player.sendMessage(message("arena-not-ready", Map.of()));
            return;
        }
        if (teleportDeadlines.containsKey(uuid)) {
            player.sendMessage(message("teleport-already-running", Map.of()));
            return;
        }
        int delay = Math.max(0, getConfig().getInt("settings.teleport.delay-seconds", 5));
        if (delay == 0) {
            finishAfkTeleport(player);
            return;
        }
        teleportDeadlines.put(uuid, System.currentTimeMillis() + delay * 1000L);
        // The clone keeps the stored origin apart from the Location object returned by
        // getLocation.
        teleportOrigins.put(uuid, player.getLocation().clone());
        teleportLastShown.put(uuid, delay);
        sendTeleportActionbar(player, "countdown", Map.of("%time%", Integer.toString(delay)));
    }

    void cancelPendingTeleport(Player player, boolean showMessage) {
        UUID uuid = player.getUniqueId();
        // Nothing is pending, so the call does nothing and shows nothing.
        if (teleportDeadlines.remove(uuid) == null) return;
        teleportOrigins.remove(uuid);
        teleportLastShown.remove(uuid);
        if (showMessage) {
            sendTeleportActionbar(player, "cancelled", Map.of());
            player.sendMessage(message("teleport-cancelled-move", Map.of()));
        }
    }

    private void tickPendingTeleports() {
        long now = System.currentTimeMillis();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            Long deadline = teleportDeadlines.get(uuid);
            if (deadline == null) continue;

            // Movement is checked before the deadline, so moving during the last second still
            // cancels.
            if (getConfig().getBoolean("settings.teleport.cancel-on-move", true)
                    && hasMoved(teleportOrigins.get(uuid), player.getLocation())) {
                cancelPendingTeleport(player, true);
                continue;
            }

            long remainingMillis = deadline - now;
            if (remainingMillis <= 0L) {
                // State is cleared before teleporting, so a failed teleport does not leave a
                // countdown pending.
                clearPendingTeleport(uuid);
                finishAfkTeleport(player);
                continue;
            }

            // Rounds up: 3001 ms left shows 4, 3000 ms shows 3.
            int seconds = (int) Math.ceil(remainingMillis / 1000.0);
            if (teleportLastShown.getOrDefault(uuid, -1) != seconds) {
                teleportLastShown.put(uuid, seconds);
                sendTeleportActionbar(player, "countdown", Map.of("%time%", Integer.toString(seconds)));
            }
        }
    }

    private void finishAfkTeleport(Player player) {
        // The spawn is checked here as well as at the start; a false return from teleport also
        // counts as failure.
        if (!arena.hasSpawn() || !player.teleport(arena.getSpawn())) {
            player.sendMessage(message("teleport-failed", Map.of()));
            return;
        }
        sendTeleportActionbar(player, "completed", Map.of());
        player.sendMessage(message("teleported", Map.of()));
    }

    private void clearPendingTeleport(UUID uuid) {
        teleportDeadlines.remove(uuid);
        teleportOrigins.remove(uuid);
        teleportLastShown.remove(uuid);
    }

    // Missing locations or a change of world count as movement.
    private boolean hasMoved(Location origin, Location current) {
        // Only x, y and z are compared, so turning the head never counts; 0.01 is a squared
        // distance, a 0.1-block radius.
        if (origin == null || current == null || origin.getWorld() == null || current.getWorld() == null) return true;
        if (!origin.getWorld().getUID().equals(current.getWorld().getUID())) return true;
        double dx = origin.getX() - current.getX();
        double dy = origin.getY() - current.getY();
        double dz = origin.getZ() - current.getZ();
        return dx * dx + dy * dy + dz * dz > 0.01D;
    }

    private void sendTeleportActionbar(Player player, String state, Map<String, String> placeholders) {
        // Any state other than "countdown" or "completed", such as "cancelled", uses the cancel
        // text as its fallback.
        String fallback = switch (state) {
            case "countdown" -> "&a&lAFK &8• &fTeleporting you in &a%time%&f...";
            case "completed" -> "&a&lAFK &8• &fTeleported to the AFK Area!";
            default -> "&c&lAFK &8• &fTeleport cancelled because you moved.";
        };
        player.sendActionBar(color(replace(getConfig().getString("settings.teleport.actionbar." + state, fallback), placeholders)));
    }

    private void showTitle(Player player, String path, Map<String, String> placeholders) {
        // Each title is on unless its path sets enabled to false; the timings are in ticks,
        // defaulting to 10, 40 and 10.
        if (!getConfig().getBoolean(path + ".enabled", true)) return;
        player.sendTitle(
                color(replace(getConfig().getString(path + ".title", ""), placeholders)),
                color(replace(getConfig().getString(path + ".subtitle", ""), placeholders)),
                getConfig().getInt(path + ".fade-in", 10),
                getConfig().getInt(path + ".stay", 40),
                getConfig().getInt(path + ".fade-out", 10)
        );
    }

    private void playConfiguredSound(Player player, String path) {
        String name = getConfig().getString(path, "");
        // A blank or absent name turns the sound off.
        if (name == null || name.isBlank()) return;
        try {
            // Names are upper-cased before lookup; an unknown name logs a warning on every play
            // instead of throwing.
            player.playSound(player.getLocation(), Sound.valueOf(name.toUpperCase(Locale.ROOT)), 1.0F, 1.0F);
        } catch (IllegalArgumentException ignored) {
            getLogger().warning("Invalid sound in config.yml at " + path + ": " + name);
        }
    }

    String message(String key, Map<String, String> placeholders) {
        String prefix = getConfig().getString("messages.prefix", "&8[&aCactusAFK&8] &r");
        String raw = getConfig().getString("messages." + key, defaultMessage(key));
        // Copies the caller's map, which may be immutable, before adding %prefix%; a caller's own
        // %prefix% entry is overwritten.
        Map<String, String> values = new HashMap<>(placeholders);
        values.put("%prefix%", prefix == null ? "" : prefix);
        return color(replace(raw, values));
    }

    private String defaultMessage(String key) {
        return switch (key) {
            case "teleport-already-running" -> "%prefix%&cYou are already teleporting to the AFK Area.";
            case "teleport-cancelled-move" -> "%prefix%&cTeleport cancelled because you moved.";
            case "teleport-failed" -> "%prefix%&cThe teleport failed. Please try again.";
            case "shop-not-enough" -> "%prefix%&cYou need &f%cost% AFK Cactuses&c, but you only have &f%balance%&c.";
            case "shop-purchased" -> "%prefix%&aPurchased &f%item% &afor &f%cost% AFK Cactuses&a. New balance: &f%balance%";
            case "shop-command-failed" -> "%prefix%&cThe reward command failed. Your AFK Cactuses were refunded.";
            case "shop-command-partly-failed" -> "%prefix%&cA reward command failed after others ran, so your AFK Cactuses were not refunded.";
            // An unknown key falls back to the key itself.
            default -> key;
        };
    }

    String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message == null ? "" : message);
    }

    String formatNumber(long value) {
        // US grouping, so 1234567 becomes "1,234,567".
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    /**
     * Replacements run one after another in map order, which a HashMap does not fix, so a value
     * that contains another placeholder key may or may not be replaced too.
     */
    private String replace(String raw, Map<String, String> placeholders) {
        String result = raw == null ? "" : raw;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Both the interval and the amount are floored at 1.
     */
    int getRewardInterval() { return Math.max(1, getConfig().getInt("settings.reward-interval-seconds", 60)); }
    long getRewardAmount() { return Math.max(1L, getConfig().getLong("settings.reward-amount", 1L)); }
    /**
     * A player with no counter reports the full interval, e.g. 60.
     */
    int getSecondsLeft(UUID uuid) { return Math.max(0, getRewardInterval() - secondsInArena.getOrDefault(uuid, 0)); }
    /**
     * Reads the live position rather than playersInside, so it can differ from the last tick's
     * result.
     */
    boolean isInside(Player player) { return arena.contains(player.getLocation()); }
    ArenaRegion getArena() { return arena; }
    BalanceStore getBalances() { return balances; }
    CactusShop getShop() { return shop; }
}
