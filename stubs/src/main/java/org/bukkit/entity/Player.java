// Stand-in for the Paper server API, written for CactusAFK: only what the plugin and the stand-in server call.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player of the stand-in server; all that the player is sent goes to the server's output behind the name. */
public final class Player implements OfflinePlayer, CommandSender, Entity {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private boolean online;
    private boolean playedBefore;
    private boolean op;
    private Location location;
    private int foodLevel = 20;
    private InventoryView openInventory;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = new Location(server.getWorld("world"), 0.5, 64.0, 0.5);
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
        playedBefore |= online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // An op passes every check here, even a node whose default is "false" or "not op", both of
        // which Bukkit denies to ops; a non-op passes only on a default of "true" or "not op",
        // with no per-player grants.
        String permissionDefault = server.getPermissionDefault(permission);
        return op || permissionDefault.equals("true") || permissionDefault.equals("not op");
    }

    @Override
    public void sendMessage(String message) {
        show("chat", message);
    }

    public void sendActionBar(String message) {
        show("actionbar", message);
    }

    /**
     * Only the text is printed; the fade-in, stay and fade-out times are ignored.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title", title + " | " + subtitle);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        show("sound", sound.name());
    }

    public Location getLocation() {
        return location.clone();
    }

    /** Where the player walked to: no teleport. */
    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        show("teleport", String.format(Locale.ROOT, "%s %.1f %.1f %.1f", location.getWorld().getName(), location.getX(), location.getY(), location.getZ()));
        return true;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(inventory);
        show("inventory", inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                show("slot " + slot, item.getType() + " x" + item.getAmount() + " " + item.getItemMeta().getDisplayName() + " " + item.getItemMeta().getLore());
            }
        }
        return openInventory;
    }

    /**
     * This gives null when nothing is open, where Bukkit always returns a view, the player's own
     * inventory if no other is open.
     */
    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public void closeInventory() {
        if (openInventory != null) {
            openInventory = null;
            show("inventory", "closed");
        }
    }

    private void show(String kind, String text) {
        server.print(name + " " + kind + ": " + text);
    }
}
