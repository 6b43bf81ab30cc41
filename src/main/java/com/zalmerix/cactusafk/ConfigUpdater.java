/*
 * Brings an existing data-folder YAML file up to date with the copy bundled in the plugin JAR. A
 * missing file is simply copied from the JAR. Otherwise every leaf value the bundled copy has and
 * the file lacks is added, and config-version is set to the bundled value. When anything changed,
 * the old file is copied to a .backup file and then the merged result is saved. When nothing
 * changed, nothing is written.
 */
package com.zalmerix.cactusafk;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Adds newly released configuration values to the server's existing files.
 * Existing admin choices are preserved; obsolete values are never deleted.
 */
final class ConfigUpdater {
    /**
     * Holds only a static method, so it is never instantiated.
     */
    private ConfigUpdater() {
    }

    static void update(JavaPlugin plugin, String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
            plugin.getLogger().info("Created the latest " + fileName + ".");
            return;
        }

        // try-with-resources closes the bundled resource stream on every path, including the early
        // return.
        try (InputStream defaultStream = plugin.getResource(fileName)) {
            if (defaultStream == null) {
                plugin.getLogger().warning("Could not update " + fileName + ": the default resource is missing from the plugin JAR.");
                return;
            }

            YamlConfiguration existing = YamlConfiguration.loadConfiguration(file);
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            int added = 0;
            // getKeys(true) yields full dotted paths such as sounds.success. Sections are skipped
            // so that only individual missing leaves are added and a partly filled section keeps
            // its existing values.
            for (String key : defaults.getKeys(true)) {
                if (defaults.isConfigurationSection(key)) {
                    continue;
                }
                // Any existing value is kept, even one whose type differs from the default.
                if (!existing.contains(key)) {
                    existing.set(key, defaults.get(key));
                    added++;
                }
            }

            Object newVersion = defaults.get("config-version");
            // Any difference counts, not only an older number, so the bundled version always wins.
            // The version is not included in the added count.
            boolean versionChanged = newVersion != null && !Objects.equals(existing.get("config-version"), newVersion);
            if (versionChanged) {
                existing.set("config-version", newVersion);
            }
            if (added == 0 && !versionChanged) {
                return;
            }

            File backup = new File(plugin.getDataFolder(), fileName + ".backup");
            // REPLACE_EXISTING keeps only the copy made before the latest update. If the copy
            // throws, the save below is skipped and the file stays as it was.
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            existing.save(file);
            plugin.getLogger().info("Updated " + fileName + " automatically (" + added + " new values). Backup: " + backup.getName());
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not update " + fileName + ": " + exception.getMessage());
        }
    }
}
