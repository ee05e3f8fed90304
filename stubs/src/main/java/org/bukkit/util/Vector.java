// Stand-in for the Spigot API: a velocity.
package org.bukkit.util;

public class Vector {

    private double x;
    private double y;
    private double z;

    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }
}
