// Stand-in for the Spigot API: a firework rocket; it is launched with the meta that is set on it.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework {

    private final Location location;
    private FireworkMeta meta = new FireworkMeta();

    public Firework(Location location) {
        this.location = location;
    }

    public FireworkMeta getFireworkMeta() {
        return meta;
    }

    public void setFireworkMeta(FireworkMeta meta) {
        this.meta = meta;
        Bukkit.getConsoleSender().sendMessage("Firework launched at " + location + ": " + meta);
    }
}
