/*
 * Protects players standing inside the arena and handles a bare /afk typed in chat, which it
 * passes to the plugin's teleport routine. For players the plugin reports as inside, it cancels
 * damage, hunger loss, block breaking and block placing. Each of these four has its own config
 * switch, which defaults to on, and holders of cactusafk.bypass are exempt. When a player quits,
 * it cancels any pending teleport and writes the balance store to disk.
 */
package com.zalmerix.cactusafk;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class ArenaProtectionListener implements Listener {

    private final CactusAFKPlugin plugin;

    ArenaProtectionListener(CactusAFKPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * This runs at HIGHEST priority and without ignoreCancelled, so it still sees /afk when
     * another listener cancelled it earlier.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAfkCommand(PlayerCommandPreprocessEvent event) {
        String command = event.getMessage().trim();
        // After trimming, only the exact text /afk in any case matches, so /afk with arguments
        // passes through untouched.
        if (!command.equalsIgnoreCase("/afk")) {
            return;
        }

        // The event is cancelled before the permission check, so the server never dispatches /afk
        // as a normal command, whether or not the player may use it.
        event.setCancelled(true);
        if (!event.getPlayer().hasPermission("cactusafk.teleport")) {
            event.getPlayer().sendMessage(plugin.message("no-permission", Map.of()));
            return;
        }

        plugin.beginAfkTeleport(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (plugin.getConfig().getBoolean("settings.arena-protection.invulnerable", true)
                && plugin.isInside(player) && !player.hasPermission("cactusafk.bypass")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onHunger(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        if (plugin.getConfig().getBoolean("settings.arena-protection.prevent-hunger", true)
                && plugin.isInside(player) && !player.hasPermission("cactusafk.bypass")) {
            event.setCancelled(true);
            // Cancelling stops the level from dropping, and setting it to 20, the full bar, also
            // refills a player who entered the arena already hungry.
            player.setFoodLevel(20);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (plugin.getConfig().getBoolean("settings.arena-protection.prevent-block-break", true)
                && plugin.isInside(event.getPlayer()) && !event.getPlayer().hasPermission("cactusafk.bypass")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (plugin.getConfig().getBoolean("settings.arena-protection.prevent-block-place", true)
                && plugin.isInside(event.getPlayer()) && !event.getPlayer().hasPermission("cactusafk.bypass")) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // This writes the whole store on every quit, so balance changes made during the session
        // reach data.yml.
        plugin.cancelPendingTeleport(event.getPlayer(), false);
        plugin.getBalances().save();
    }
}
