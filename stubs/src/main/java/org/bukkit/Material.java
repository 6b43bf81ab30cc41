// Stand-in for the Paper server API, written for CactusAFK: only what the plugin and the stand-in server call.
package org.bukkit;

import java.util.Locale;

public enum Material {
    STONE, BARRIER, SUNFLOWER, GRAY_STAINED_GLASS_PANE, DIAMOND, GOLDEN_APPLE;

    /**
     * Only these six materials exist here, so any other name gives null, unlike Bukkit.
     */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
