// Stand-in for GriefPrevention, which SendAnywhere reaches by reflection: only what it and its tests call.
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;

/** The claims the host or a test has added. */
public class DataStore {
    private final List<Claim> claims = new CopyOnWriteArrayList<>();

    public void addClaim(Claim claim) { claims.add(claim); }

    /** The claim whose columns hold the location, or null; a claim reaches from bedrock to the sky, so height never counts. */
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        return claims.stream().filter(c -> c.contains(location)).findFirst().orElse(null);
    }
}
