// Stand-in for the WorldGuard/WorldEdit API: only what SendAnywhere and its tests call.
package com.sk89q.worldedit.util;

/** A position in a world, named by the world's name. */
public final class Location {
    private final String world;
    private final double x, y, z;

    public Location(String world, double x, double y, double z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public String world() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
