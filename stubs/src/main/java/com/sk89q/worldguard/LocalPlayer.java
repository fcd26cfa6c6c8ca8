// Stand-in for the WorldGuard/WorldEdit API: only what SendAnywhere and its tests call.
package com.sk89q.worldguard;

import java.util.UUID;

public final class LocalPlayer {
    private final UUID id;

    public LocalPlayer(UUID id) { this.id = id; }

    public UUID getUniqueId() { return id; }
}
