// Stand-in for the Spigot API: a task that schedules itself on the server's ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    private int taskId = -1;

    public BukkitRunnable runTaskTimer(JavaPlugin plugin, long delay, long period) {
        taskId = Bukkit.getScheduler().schedule(this, delay, period);
        return this;
    }

    public BukkitRunnable runTaskLater(JavaPlugin plugin, long delay) {
        return runTaskTimer(plugin, delay, 0);
    }

    public int getTaskId() {
        return taskId;
    }
}
