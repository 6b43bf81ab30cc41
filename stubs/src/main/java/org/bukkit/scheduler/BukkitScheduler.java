// Stand-in for the Paper server API, written for CactusAFK: only what the plugin and the stand-in server call.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/** Runs tasks on the server's thread, counted in server ticks (20 a second). */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task on the next tick. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(new BukkitTask(plugin, task, currentTick + 1, 0));
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(new BukkitTask(plugin, task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.forEach(task -> task.cancelled |= task.plugin == plugin);
    }

    /** One server tick: runs each task that is due. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.cancelled || task.nextTick > currentTick) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                task.plugin.getLogger().log(Level.WARNING, "A task threw an exception", exception);
            }
            if (task.period == 0) {
                task.cancel();
            }
            task.nextTick += task.period;
        }
        tasks.removeIf(task -> task.cancelled);
    }

    private BukkitTask schedule(BukkitTask task) {
        tasks.add(task);
        return task;
    }
}
