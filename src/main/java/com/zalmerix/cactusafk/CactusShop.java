/*
 * Builds a chest-style shop menu from shop.yml each time a player opens it, and turns clicks in
 * that menu into paid console commands. A ShopHolder is attached to every inventory it creates and
 * records which slot is the close button and which slots sell which entry. The click and drag
 * handlers recognise shop views only by that holder type and cancel every interaction. A click on
 * an entry runs purchase, which applies a per-player cooldown, charges the balance, dispatches the
 * entry's commands, refunds when none ran, and can reopen the menu. open and purchase read
 * whatever configuration reload last loaded.
 */
package com.zalmerix.cactusafk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Fixed AFK shop. Every item is defined in shop.yml and configured commands are
 * dispatched from the server console while inventory clicks are blocked.
 */
final class CactusShop implements Listener, CommandExecutor, TabCompleter {
    private final CactusAFKPlugin plugin;
    private final File shopFile;
    /**
     * Holds the last purchase attempt per player, keyed by UUID; purchase writes it before the
     * balance check, so a denied attempt also starts the cooldown.
     */
    private final Map<UUID, Long> lastPurchaseTimes = new HashMap<>();
    /**
     * Replaced as a whole by reload, so later opens and purchases use the new settings without
     * restarting.
     */
    private YamlConfiguration config;

    CactusShop(CactusAFKPlugin plugin) {
        this.plugin = plugin;
        this.shopFile = new File(plugin.getDataFolder(), "shop.yml");
        // The bundled default is copied only when no file exists, so an admin's edited shop.yml is
        // never overwritten here.
        if (!shopFile.exists()) {
            plugin.saveResource("shop.yml", false);
        }
        reload();
    }

    void reload() {
        config = YamlConfiguration.loadConfiguration(shopFile);
    }

    /**
     * Layers are placed in order (filler, balance item, close item, shop items), so a later layer
     * on the same slot replaces the earlier item. An item configured on the close slot is drawn
     * over the barrier, but clicks there still close the menu because onClick tests closeSlot
     * first.
     */
    void open(Player player) {
        int size = normalizeSize(config.getInt("size", 27));
        ShopHolder holder = new ShopHolder();
        Inventory inventory = Bukkit.createInventory(holder, size, plugin.color(config.getString("title", "&2&lCactus AFK Shop")));
        // The holder must exist before createInventory, so its inventory reference can only be
        // filled in afterwards.
        holder.inventory = inventory;
        // This balance is captured once and feeds the %balance% text of every display item in this
        // menu.
        long balance = plugin.getBalances().get(player.getUniqueId());

        if (config.getBoolean("filler.enabled", false)) {
            ItemStack filler = createDisplayItem(config.getConfigurationSection("filler"), balance, 0L, Material.GRAY_STAINED_GLASS_PANE);
            for (int i = 0; i < size; i++) {
                inventory.setItem(i, filler);
            }
        }

        ConfigurationSection balanceSection = config.getConfigurationSection("balance-item");
        if (balanceSection != null && balanceSection.getBoolean("enabled", true)) {
            int slot = balanceSection.getInt("slot", 4);
            // A slot outside the normalised size is skipped without any warning, unlike invalid
            // shop items.
            if (validSlot(slot, size)) {
                inventory.setItem(slot, createDisplayItem(balanceSection, balance, 0L, Material.SUNFLOWER));
            }
        }

        ConfigurationSection closeSection = config.getConfigurationSection("close-item");
        if (closeSection != null && closeSection.getBoolean("enabled", true)) {
            int slot = closeSection.getInt("slot", 22);
            if (validSlot(slot, size)) {
                // closeSlot is set only when the close item is actually placed; otherwise it stays
                // -1, which a valid raw slot can never equal.
                holder.closeSlot = slot;
                inventory.setItem(slot, createDisplayItem(closeSection, balance, 0L, Material.BARRIER));
            }
        }

        ConfigurationSection items = config.getConfigurationSection("items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                ConfigurationSection section = items.getConfigurationSection(key);
                if (section == null || !section.getBoolean("enabled", true)) {
                    continue;
                }
                int slot = section.getInt("slot", -1);
                // Negative costs are clamped to zero, so a misconfigured item is free rather than
                // crediting the buyer.
                long cost = Math.max(0L, section.getLong("cost", 0L));
                List<String> commands = section.getStringList("commands");
                if (!validSlot(slot, size) || commands.isEmpty()) {
                    plugin.getLogger().warning("Skipping invalid AFK shop item: " + key);
                    continue;
                }
                String displayName = section.getString("name", key);
                // Entries are keyed by slot, so when two items share a slot the one read later
                // replaces both the entry and its icon.
                holder.entries.put(slot, new ShopEntry(displayName, cost, List.copyOf(commands)));
                inventory.setItem(slot, createDisplayItem(section, balance, cost, Material.STONE));
            }
        }
        player.openInventory(inventory);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("cactusafk.shop")) {
            sender.sendMessage(plugin.message("no-permission", Map.of()));
            return true;
        }
        // The permission check runs first, so the console without the permission gets the
        // permission message rather than players-only.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.message("players-only", Map.of()));
            return true;
        }
        open(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Shop views are recognised only by their holder type, so other plugins' inventories pass
        // through untouched.
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof ShopHolder holder)) {
            return;
        }
        // Every click in a shop view is cancelled, including clicks in the player's own inventory
        // below it.
        event.setCancelled(true);
        // Raw slots below the top inventory's size belong to the shop; clicks in the player's
        // inventory or outside the window stop here.
        if (!(event.getWhoClicked() instanceof Player player) || !validSlot(event.getRawSlot(), top.getSize())) {
            return;
        }
        if (event.getRawSlot() == holder.closeSlot) {
            // Closing is deferred to a scheduled task instead of being done inside the click
            // event.
            Bukkit.getScheduler().runTask(plugin, player::closeInventory);
            return;
        }
        ShopEntry entry = holder.entries.get(event.getRawSlot());
        if (entry != null) {
            purchase(player, entry);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof ShopHolder) {
            event.setCancelled(true);
        }
    }

    private void purchase(Player player, ShopEntry entry) {
        long now = System.currentTimeMillis();
        // A value of zero disables the cooldown, and negative values are treated as zero. With 350
        // ms, a last attempt at 1000 and now at 1200 gives 200 < 350, so the click is ignored. A
        // first purchase compares against 0 and always passes.
        long cooldown = Math.max(0L, config.getLong("click-cooldown-milliseconds", 350L));
        long lastClick = lastPurchaseTimes.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastClick < cooldown) {
            return;
        }
        lastPurchaseTimes.put(player.getUniqueId(), now);

        // Read before the charge so the not-enough message can show the balance the player had.
        long balance = plugin.getBalances().get(player.getUniqueId());
        if (!plugin.getBalances().tryTake(player, entry.cost)) {
            player.sendMessage(plugin.message("shop-not-enough", Map.of(
                    "%cost%", plugin.formatNumber(entry.cost),
                    "%balance%", plugin.formatNumber(balance))));
            playSound(player, "sounds.denied", "ENTITY_VILLAGER_NO");
            return;
        }

        // The charge is saved before any command runs.
        plugin.getBalances().save();
        boolean commandSucceeded = true;
        int commandsRan = 0;
        for (String template : entry.commands) {
            String command = replaceCommandPlaceholders(template, player, entry.cost);
            // Bukkit's dispatchCommand expects a command line without the leading slash.
            if (command.startsWith("/")) {
                command = command.substring(1);
            }
            try {
                // A false return or an exception stops the loop, so later commands of the entry
                // are not run.
                if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                    commandSucceeded = false;
                    plugin.getLogger().warning("AFK shop command returned false: " + command);
                    break;
                }
                commandsRan++;
            } catch (RuntimeException exception) {
                commandSucceeded = false;
                plugin.getLogger().warning("AFK shop command failed: " + command + " (" + exception.getMessage() + ")");
                break;
            }
        }

        if (!commandSucceeded) {
            // Only a purchase that handed out nothing is refunded; earlier rewards stay paid for.
            if (commandsRan == 0) {
                plugin.getBalances().add(player, entry.cost, false);
                plugin.getBalances().save();
            }
            // For example, with three commands where the second fails, commandsRan is 1: nothing
            // is refunded and the partly-failed message is sent.
            player.sendMessage(plugin.message(commandsRan == 0 ? "shop-command-failed" : "shop-command-partly-failed", Map.of()));
            playSound(player, "sounds.failed", "BLOCK_ANVIL_LAND");
            if (config.getBoolean("refresh-after-purchase", true)) {
                scheduleRefresh(player);
            }
            return;
        }

        // Re-read after the charge so the message shows what is left.
        long remaining = plugin.getBalances().get(player.getUniqueId());
        player.sendMessage(plugin.message("shop-purchased", Map.of(
                "%item%", plugin.color(entry.displayName),
                "%cost%", plugin.formatNumber(entry.cost),
                "%balance%", plugin.formatNumber(remaining))));
        playSound(player, "sounds.success", "ENTITY_PLAYER_LEVELUP");
        if (config.getBoolean("refresh-after-purchase", true)) {
            scheduleRefresh(player);
        }
    }

    /**
     * With a null section the item gets the fallback material, amount 1 and no name or lore. The
     * amount is clamped to 1–64, so 100 becomes 64 and 0 becomes 1. An unknown or missing material
     * name also falls back.
     */
    private ItemStack createDisplayItem(ConfigurationSection section, long balance, long cost, Material fallback) {
        Material material = Material.matchMaterial(section == null ? "" : section.getString("material", ""));
        if (material == null) {
            material = fallback;
        }
        int amount = section == null ? 1 : Math.max(1, Math.min(64, section.getInt("amount", 1)));
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        if (meta == null || section == null) {
            return item;
        }
        Map<String, String> placeholders = Map.of(
                "%balance%", plugin.formatNumber(balance),
                "%cost%", plugin.formatNumber(cost));
        // A missing name becomes a single space.
        meta.setDisplayName(plugin.color(replace(section.getString("name", " "), placeholders)));
        List<String> lore = new ArrayList<>();
        for (String line : section.getStringList("lore")) {
            lore.add(plugin.color(replace(line, placeholders)));
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * %balance% is read when each command runs, so after a charge it holds the reduced balance.
     * Numbers are inserted as plain digits rather than through formatNumber as in the display
     * text.
     */
    private String replaceCommandPlaceholders(String command, Player player, long cost) {
        return command.replace("%player%", player.getName())
                .replace("%uuid%", player.getUniqueId().toString())
                .replace("%cost%", Long.toString(cost))
                .replace("%balance%", Long.toString(plugin.getBalances().get(player.getUniqueId())));
    }

    private String replace(String input, Map<String, String> placeholders) {
        // A null template becomes an empty string rather than failing.
        String output = input == null ? "" : input;
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            output = output.replace(placeholder.getKey(), placeholder.getValue());
        }
        return output;
    }

    private void playSound(Player player, String path, String fallback) {
        String soundName = config.getString(path, fallback);
        // A blank sound name in shop.yml turns that sound off.
        if (soundName == null || soundName.isBlank()) {
            return;
        }
        try {
            // Names are upper-cased first, so "entity_player_levelup" also matches.
            player.playSound(player.getLocation(), Sound.valueOf(soundName.toUpperCase(Locale.ROOT)), 1.0f, 1.0f);
        } catch (IllegalArgumentException invalidSound) {
            plugin.getLogger().warning("Invalid sound in shop.yml at " + path + ": " + soundName);
        }
    }

    private void scheduleRefresh(Player player) {
        // open builds a new inventory, so reopening on the next tick shows the updated balance.
        Bukkit.getScheduler().runTask(plugin, () -> open(player));
    }

    /**
     * Clamps to 9–54 and rounds up to a whole number of rows. For example, 30 gives (30 + 8) / 9 =
     * 4, so 36; 5 gives 9; 100 gives 54.
     */
    private int normalizeSize(int size) {
        int clamped = Math.max(9, Math.min(54, size));
        return ((clamped + 8) / 9) * 9;
    }

    private boolean validSlot(int slot, int size) {
        return slot >= 0 && slot < size;
    }

    private record ShopEntry(String displayName, long cost, List<String> commands) {}

    /**
     * A new holder is created for each open, so slot mappings belong to one menu instance and
     * change only on reopen.
     */
    private static final class ShopHolder implements InventoryHolder {
        private Inventory inventory;
        private final Map<Integer, ShopEntry> entries = new HashMap<>();
        private int closeSlot = -1;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
