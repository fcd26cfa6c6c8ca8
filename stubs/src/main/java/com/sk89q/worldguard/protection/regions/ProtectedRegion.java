// Stand-in for the WorldGuard/WorldEdit API: only what SendAnywhere and its tests call.
package com.sk89q.worldguard.protection.regions;

import java.util.Set;
import java.util.UUID;

/** A box between two corners in one world, and the players who may build in it. */
public final class ProtectedRegion {
    private final String world;
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private final Set<UUID> members;

    public ProtectedRegion(String world, int x1, int y1, int z1, int x2, int y2, int z2, Set<UUID> members) {
        this.world = world; this.members = members;
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public boolean contains(String inWorld, int x, int y, int z) { return world.equals(inWorld) && x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ; }
    public boolean isMember(UUID player) { return members.contains(player); }
}
