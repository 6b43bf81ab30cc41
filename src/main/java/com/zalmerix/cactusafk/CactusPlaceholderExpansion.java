/*
 * Serves balances and arena state to PlaceholderAPI under the cactusafk identifier, reading live
 * from the plugin on every request; persist keeps the expansion registered when PlaceholderAPI
 * reloads.
 */
package com.zalmerix.cactusafk;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CactusPlaceholderExpansion extends PlaceholderExpansion {
    private final CactusAFKPlugin plugin;

    CactusPlaceholderExpansion(CactusAFKPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "cactusafk";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        // A null player gets "0" rather than an error.
        if (player == null) return "0";
        return switch (params.toLowerCase()) {
            case "cactuses", "balance" -> Long.toString(plugin.getBalances().get(player.getUniqueId()));
            case "cactuses_formatted", "balance_formatted" -> plugin.formatNumber(plugin.getBalances().get(player.getUniqueId()));
            case "total_earned" -> Long.toString(plugin.getBalances().getTotalEarned(player.getUniqueId()));
            // Arena state needs an online player; offline players get false, and time_left gives
            // "0".
            case "in_arena" -> Boolean.toString(player.isOnline() && player.getPlayer() != null && plugin.isInside(player.getPlayer()));
            case "time_left" -> player.isOnline() && player.getPlayer() != null ? Integer.toString(plugin.getSecondsLeft(player.getUniqueId())) : "0";
            // Returning null tells PlaceholderAPI that the placeholder is not handled.
            default -> null;
        };
    }
}
