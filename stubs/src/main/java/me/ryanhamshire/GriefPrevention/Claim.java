// Stand-in for GriefPrevention, which SendAnywhere reaches by reflection: only what it and its tests call.
package me.ryanhamshire.GriefPrevention;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** The columns between two corners of one world, owned by one player. */
public class Claim {
    private final Location lesser, greater;
    private final UUID owner;

    public Claim(Location corner1, Location corner2, UUID owner) {
        lesser = new Location(corner1.getWorld(), Math.min(corner1.getBlockX(), corner2.getBlockX()), 0, Math.min(corner1.getBlockZ(), corner2.getBlockZ()));
        greater = new Location(corner1.getWorld(), Math.max(corner1.getBlockX(), corner2.getBlockX()), 0, Math.max(corner1.getBlockZ(), corner2.getBlockZ()));
        this.owner = owner;
    }

    boolean contains(Location at) {
        return at.getWorld() == lesser.getWorld() && at.getBlockX() >= lesser.getBlockX() && at.getBlockX() <= greater.getBlockX() && at.getBlockZ() >= lesser.getBlockZ() && at.getBlockZ() <= greater.getBlockZ();
    }

    /** Null when the player may build here, else the reason they may not. */
    public String allowBuild(Player player, Material material) {
        if (player.getUniqueId().equals(owner)) return null;
        OfflinePlayer ownerPlayer = Bukkit.getOfflinePlayer(owner);
        return "You don't have " + ownerPlayer.getName() + "'s permission to build here.";
    }
}
