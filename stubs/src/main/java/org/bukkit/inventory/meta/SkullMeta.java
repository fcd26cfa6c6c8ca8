// Stand-in for the Paper server API: only what SendAnywhere, its console and its tests call.
package org.bukkit.inventory.meta;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** A head's meta: the player whose head it shows. */
public class SkullMeta extends ItemMeta {
    private UUID owner;

    public boolean setOwningPlayer(OfflinePlayer player) { owner = player == null ? null : player.getUniqueId(); return true; }
    public OfflinePlayer getOwningPlayer() { return owner == null ? null : Bukkit.getOfflinePlayer(owner); }

    public UUID owner() { return owner; }
    public void owner(UUID owner) { this.owner = owner; }

    @Override public boolean equals(Object other) { return super.equals(other) && Objects.equals(((SkullMeta) other).owner, owner); }
    @Override public int hashCode() { return Objects.hash(super.hashCode(), owner); }
}
