// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit;

/** A square border around the origin. */
public final class WorldBorder {
    private double size = 20_000;

    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
    public boolean isInside(Location location) { return Math.abs(location.getX()) <= size / 2 && Math.abs(location.getZ()) <= size / 2; }
}
