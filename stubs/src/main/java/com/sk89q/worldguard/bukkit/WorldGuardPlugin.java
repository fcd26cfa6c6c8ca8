// Stand-in for the WorldGuard/WorldEdit API: only what SendAnywhere and its tests call.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Enabled on the stand-in server under the name WorldGuard. */
public class WorldGuardPlugin extends JavaPlugin {
    private static WorldGuardPlugin instance;

    @Override public void onEnable() { instance = this; }

    public static WorldGuardPlugin inst() { return instance; }

    public LocalPlayer wrapPlayer(Player player) { return new LocalPlayer(player.getUniqueId()); }
}
