/*
 * Holds a box set by two corner positions plus a separate spawn point, and answers whether a
 * location lies inside the box. Corners are snapped to block coordinates, and the box covers both
 * corner blocks in full. Each position turns into a Location only while its named world is loaded;
 * otherwise it stays null and the region counts as not ready.
 */
package com.zalmerix.cactusafk;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

final class ArenaRegion {

    private String worldName;
    private Location pos1;
    private Location pos2;
    private Location spawn;

    void load(ConfigurationSection section) {
        // The world name is read first because readLocation falls back to it when a position
        // section has no world of its own.
        worldName = section.getString("world", "");
        pos1 = readLocation(section.getConfigurationSection("pos1"), false);
        pos2 = readLocation(section.getConfigurationSection("pos2"), false);
        spawn = readLocation(section.getConfigurationSection("spawn"), true);
    }

    /**
     * The region is ready only when both corners resolved to loaded worlds and those worlds have
     * the same UID.
     */
    boolean isReady() {
        return pos1 != null
                && pos2 != null
                && pos1.getWorld() != null
                && pos2.getWorld() != null
                && pos1.getWorld().getUID().equals(pos2.getWorld().getUID());
    }

    boolean hasSpawn() {
        return spawn != null && spawn.getWorld() != null;
    }

    Location getSpawn() {
        return spawn == null ? null : spawn.clone();
    }

    boolean contains(Location location) {
        if (!isReady() || location == null || location.getWorld() == null) {
            return false;
        }
        if (!location.getWorld().getUID().equals(pos1.getWorld().getUID())) {
            return false;
        }

        double minX = Math.min(pos1.getX(), pos2.getX());
        double maxX = Math.max(pos1.getX(), pos2.getX());
        double minY = Math.min(pos1.getY(), pos2.getY());
        double maxY = Math.max(pos1.getY(), pos2.getY());
        double minZ = Math.min(pos1.getZ(), pos2.getZ());
        double maxZ = Math.max(pos1.getZ(), pos2.getZ());

        // The maxima get 1.0 added because the corners sit on block origins. With pos1.x = 10 and
        // pos2.x = 12, the box spans x from 10.0 to 13.0 and covers blocks 10, 11 and 12 in full.
        return location.getX() >= minX && location.getX() <= maxX + 1.0
                && location.getY() >= minY && location.getY() <= maxY + 1.0
                && location.getZ() >= minZ && location.getZ() <= maxZ + 1.0;
    }

    void setPos1(Location location) {
        this.pos1 = blockLocation(location);
        // The stored world name follows whichever corner was set last, even when the other corner
        // is in a different world.
        this.worldName = location.getWorld().getName();
    }

    void setPos2(Location location) {
        this.pos2 = blockLocation(location);
        this.worldName = location.getWorld().getName();
    }

    void setSpawn(Location location) {
        // Unlike the corners, the spawn keeps its exact coordinates, yaw and pitch.
        this.spawn = location.clone();
    }

    boolean positionsShareWorld() {
        // This returns true when either corner is missing or unresolved, so it reports false only
        // for two resolved corners in different worlds.
        return pos1 == null
                || pos2 == null
                || pos1.getWorld() == null
                || pos2.getWorld() == null
                || pos1.getWorld().getUID().equals(pos2.getWorld().getUID());
    }

    String getWorldName() {
        if (isReady()) {
            return pos1.getWorld().getName();
        }
        return worldName == null || worldName.isBlank() ? "not set" : worldName;
    }

    void save(ConfigurationSection section) {
        section.set("world", worldName == null ? "" : worldName);
        // createSection starts each section empty, so an unset location leaves an empty section,
        // which load later reads back as null.
        writeLocation(section.createSection("pos1"), pos1, false);
        writeLocation(section.createSection("pos2"), pos2, false);
        writeLocation(section.createSection("spawn"), spawn, true);
    }

    private Location readLocation(ConfigurationSection section, boolean includeAngles) {
        // A section without x counts as unset, which matches what writeLocation leaves behind for
        // a null location.
        if (section == null || !section.contains("x")) {
            return null;
        }

        String sectionWorldName = section.getString("world", worldName);
        if (sectionWorldName == null || sectionWorldName.isBlank()) {
            return null;
        }

        World world = Bukkit.getWorld(sectionWorldName);
        if (world == null) {
            return null;
        }

        return new Location(
                world,
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                includeAngles ? (float) section.getDouble("yaw", 0.0d) : 0.0f,
                includeAngles ? (float) section.getDouble("pitch", 0.0d) : 0.0f);
    }

    private void writeLocation(ConfigurationSection section, Location location, boolean includeAngles) {
        if (location == null || location.getWorld() == null) {
            return;
        }

        section.set("world", location.getWorld().getName());
        section.set("x", location.getX());
        section.set("y", location.getY());
        section.set("z", location.getZ());
        if (includeAngles) {
            section.set("yaw", location.getYaw());
            section.set("pitch", location.getPitch());
        }
    }

    /**
     * This drops the fractional part and the facing; getBlockX floors, so x = -0.5 becomes -1.
     */
    private Location blockLocation(Location location) {
        return new Location(
                location.getWorld(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ());
    }
}
