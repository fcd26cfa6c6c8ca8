// Stand-in for the WorldGuard/WorldEdit API: only what SendAnywhere and its tests call.
package com.sk89q.worldguard.protection.regions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The regions the host or a test has added, in every world. */
public final class RegionContainer {
    private final List<ProtectedRegion> regions = new CopyOnWriteArrayList<>();

    public void addRegion(ProtectedRegion region) { regions.add(region); }
    public void clear() { regions.clear(); }
    public RegionQuery createQuery() { return new RegionQuery(regions); }
}
