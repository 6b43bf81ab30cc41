// Stand-in for the Paper server API, written for CactusAFK: only what the plugin and the stand-in server call.
package org.bukkit.inventory.meta;

import java.util.List;

public final class ItemMeta {
    private String displayName = "";
    private List<String> lore = List.of();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<String> getLore() {
        return lore;
    }

    public void setLore(List<String> lore) {
        // Null throws here, while Bukkit clears the lore.
        this.lore = List.copyOf(lore);
    }
}
