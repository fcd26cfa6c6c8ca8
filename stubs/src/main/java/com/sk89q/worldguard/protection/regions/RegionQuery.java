// Stand-in for the WorldGuard/WorldEdit API: only what SendAnywhere and its tests call.
package com.sk89q.worldguard.protection.regions;

import java.util.List;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;

public final class RegionQuery {
    private final List<ProtectedRegion> regions;

    RegionQuery(List<ProtectedRegion> regions) { this.regions = regions; }

    /** True outside every region, and where the player is a member of each region at that spot. */
    public boolean testBuild(Location location, LocalPlayer player, StateFlag... flags) {
        int x = (int) Math.floor(location.getX()), y = (int) Math.floor(location.getY()), z = (int) Math.floor(location.getZ());
        return regions.stream().filter(r -> r.contains(location.world(), x, y, z)).allMatch(r -> r.isMember(player.getUniqueId()));
    }
}
