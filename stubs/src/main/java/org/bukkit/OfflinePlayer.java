// Stand-in for the Paper server API, written for CactusAFK: only what the plugin and the stand-in server call.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    Player getPlayer();

    boolean hasPlayedBefore();
}
