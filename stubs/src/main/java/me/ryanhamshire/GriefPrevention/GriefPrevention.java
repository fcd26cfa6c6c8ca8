// Stand-in for GriefPrevention, which SendAnywhere reaches by reflection: only what it and its tests call.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.plugin.java.JavaPlugin;

/** Enabled on the stand-in server under the name GriefPrevention. */
public class GriefPrevention extends JavaPlugin {
    public static GriefPrevention instance;
    public final DataStore dataStore = new DataStore();

    @Override public void onEnable() { instance = this; }
}
