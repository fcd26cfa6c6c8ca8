// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit;

/** A square border around the origin. */
public final class WorldBorder {
    private final double size = 20_000;

    public boolean isInside(Location location) { return Math.abs(location.getX()) <= size / 2 && Math.abs(location.getZ()) <= size / 2; }
}
