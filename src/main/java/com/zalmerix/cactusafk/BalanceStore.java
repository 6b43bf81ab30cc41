/*
 * Keeps each player's balance, lifetime earned total and last known name in memory, keyed by UUID,
 * and mirrors them to data.yml in the plugin's data folder. load replaces the maps with the file's
 * contents and save rewrites the whole file from them, so changes made in between live only in
 * memory. Every mutating call records the player first, so the next save writes all three values
 * for that player.
 */
package com.zalmerix.cactusafk;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class BalanceStore {

    private final CactusAFKPlugin plugin;
    private final File file;
    /**
     * This map decides which players get saved; the other two maps get entries for the same UUIDs
     * through remember.
     */
    private final Map<UUID, Long> balances = new HashMap<>();
    private final Map<UUID, Long> totalEarned = new HashMap<>();
    private final Map<UUID, String> names = new HashMap<>();

    BalanceStore(CactusAFKPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");
    }

    void load() {
        balances.clear();
        totalEarned.clear();
        names.clear();

        // loadConfiguration yields an empty configuration when the file is missing, so a first
        // start ends at the null check with no players.
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = data.getConfigurationSection("players");
        if (players == null) {
            return;
        }

        for (String key : players.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(key);
                // Negative stored values are clamped to zero, so every balance held in memory is
                // non-negative.
                balances.put(uuid, Math.max(0L, players.getLong(key + ".balance", 0L)));
                totalEarned.put(uuid, Math.max(0L, players.getLong(key + ".total-earned", 0L)));
                names.put(uuid, players.getString(key + ".last-name", "Unknown"));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Ignoring invalid UUID in data.yml: " + key);
            }
        }
    }

    synchronized void save() {
        YamlConfiguration data = new YamlConfiguration();
        for (UUID uuid : balances.keySet()) {
            String path = "players." + uuid;
            data.set(path + ".last-name", names.getOrDefault(uuid, "Unknown"));
            data.set(path + ".balance", balances.getOrDefault(uuid, 0L));
            data.set(path + ".total-earned", totalEarned.getOrDefault(uuid, 0L));
        }

        try {
            data.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save data.yml", exception);
        }
    }

    long get(UUID uuid) {
        return balances.getOrDefault(uuid, 0L);
    }

    long getTotalEarned(UUID uuid) {
        return totalEarned.getOrDefault(uuid, 0L);
    }

    long set(OfflinePlayer player, long amount) {
        remember(player);
        long newBalance = Math.max(0L, amount);
        balances.put(player.getUniqueId(), newBalance);
        return newBalance;
    }

    long add(OfflinePlayer player, long amount, boolean countAsEarned) {
        remember(player);
        long current = get(player.getUniqueId());
        long newBalance;
        try {
            // A negative amount counts as zero, and the sum saturates instead of wrapping:
            // Long.MAX_VALUE - 5 plus 10 becomes Long.MAX_VALUE.
            newBalance = Math.addExact(current, Math.max(0L, amount));
        } catch (ArithmeticException exception) {
            newBalance = Long.MAX_VALUE;
        }
        balances.put(player.getUniqueId(), newBalance);

        // The lifetime total grows only when the caller marks the amount as earned, and it
        // saturates the same way.
        if (countAsEarned) {
            long currentEarned = getTotalEarned(player.getUniqueId());
            try {
                totalEarned.put(player.getUniqueId(), Math.addExact(currentEarned, Math.max(0L, amount)));
            } catch (ArithmeticException exception) {
                totalEarned.put(player.getUniqueId(), Long.MAX_VALUE);
            }
        }
        return newBalance;
    }

    long take(OfflinePlayer player, long amount) {
        remember(player);
        // This removes as much as is available and stops at zero, so a balance of 30 minus 50
        // becomes 0. Both operands are non-negative, so the subtraction cannot overflow.
        long newBalance = Math.max(0L, get(player.getUniqueId()) - Math.max(0L, amount));
        balances.put(player.getUniqueId(), newBalance);
        return newBalance;
    }

    /**
     * All or nothing, unlike take: with a balance of 30, asking for 50 returns false and leaves
     * 30. An amount of zero succeeds.
     */
    synchronized boolean tryTake(OfflinePlayer player, long amount) {
        if (amount < 0L) {
            return false;
        }

        remember(player);
        long balance = get(player.getUniqueId());
        if (balance < amount) {
            return false;
        }

        balances.put(player.getUniqueId(), balance - amount);
        return true;
    }

    /**
     * A null name keeps any earlier stored name. The zero entries make the player appear in the
     * next save even when nothing else changes.
     */
    private void remember(OfflinePlayer player) {
        String name = player.getName();
        if (name != null) {
            names.put(player.getUniqueId(), name);
        }
        balances.putIfAbsent(player.getUniqueId(), 0L);
        totalEarned.putIfAbsent(player.getUniqueId(), 0L);
    }
}
