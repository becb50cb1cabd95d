// Stand-in for the Bukkit API's Location (stubs/): a world and x, y, z.
package org.bukkit;

import java.util.Objects;

public class Location implements Cloneable {
    private World world;
    /**
     * There is no yaw or pitch here, unlike Bukkit's Location, so equals and hashCode ignore
     * facing.
     */
    private double x, y, z;

    public Location(World world, double x, double y, double z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public double distanceSquared(Location o) {
        if (o == null || o.world == null || world == null || !world.getUID().equals(o.world.getUID()))
            throw new IllegalArgumentException("Cannot measure distance between worlds");
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof Location l && Objects.equals(world, l.world) && x == l.x && y == l.y && z == l.z;
    }
    @Override public int hashCode() { return Objects.hash(world, x, y, z); }
    @Override public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z + "}";
    }
}
