// Stand-in for the Spigot API: a world, known by its name.
package org.bukkit;

import org.bukkit.entity.Firework;

public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Spawns an entity; fireworks are the only kind that the stand-in has. */
    public <T> T spawn(Location location, Class<T> type) {
        return type.cast(new Firework(location));
    }
}
