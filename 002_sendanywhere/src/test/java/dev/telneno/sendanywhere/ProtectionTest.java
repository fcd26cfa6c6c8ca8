/*
 * Checks that accepting a parcel asks the loaded claim plug-in whether the receiver may build at
 * the destination. WorldGuard regions and GriefPrevention claims each refuse Steve inside Alex's
 * area and allow him inside his own. An unknown provider, or a GriefPrevention whose instance is
 * missing, refuses the delivery and leaves the parcel pending.
 */
package dev.telneno.sendanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class ProtectionTest extends Harness {
    /** Steve accepts a parcel at x=3 and one at x=30; gives what he was told each time, and the two states. */
    String acceptBoth() throws Exception {
        // x=3 falls in the area both tests give Alex (x 0 to 10) and x=30 in Steve's (x 25 to 35),
        // so the first accept is refused and the second delivered, giving PENDING then DELIVERED.
        String inside = quickSend("3 64 3"), outside = quickSend("30 64 3");
        String told = accept(inside) + "\n" + accept(outside);
        return told + "\n" + column(inside, "state") + " " + column(outside, "state");
    }

    @Test void worldGuardRegionsRefuseNonMembers() throws Exception {
        RegionContainer regions = WorldGuard.getInstance().getPlatform().getRegionContainer();
        // The container hangs off a static WorldGuard instance that lives on between tests, so
        // regions from an earlier test are cleared before adding and again at the end.
        regions.clear();
        regions.addRegion(new ProtectedRegion("world", 0, 0, 0, 10, 100, 10, Set.of(alex.getUniqueId())));
        regions.addRegion(new ProtectedRegion("world", 25, 0, 0, 35, 100, 10, Set.of(steve.getUniqueId())));
        server.enable("WorldGuard", new WorldGuardPlugin());
        String told = acceptBoth();
        assertTrue(told.contains("WorldGuard does not permit building at that location."));
        assertTrue(told.endsWith("PENDING DELIVERED"));
        regions.clear();
    }

    @Test void griefPreventionClaimsRefuseOthers() throws Exception {
        GriefPrevention gp = server.enable("GriefPrevention", new GriefPrevention());
        gp.dataStore.addClaim(new Claim(new Location(world, 0, 0, 0), new Location(world, 10, 0, 10), alex.getUniqueId()));
        gp.dataStore.addClaim(new Claim(new Location(world, 25, 0, 0), new Location(world, 35, 0, 10), steve.getUniqueId()));
        String told = acceptBoth();
        assertTrue(told.contains("GriefPrevention does not permit building at that location."));
        assertTrue(told.endsWith("PENDING DELIVERED"));
    }

    @Test void unsupportedProvidersAndErrorsFailClosed() throws Exception {
        // A plain plug-in registered under the name Towny is enough to trigger the
        // unsupported-provider refusal.
        server.enable("Towny", new JavaPlugin());
        String id = quickSend("3 64 3");
        assertTrue(accept(id).contains("Unsupported claim provider Towny; placement refused."));
        server.enable("GriefPrevention", new JavaPlugin());
        // Clearing the static instance leaves GriefPrevention present by name with nothing to
        // query. With the unsupported refusal turned off, the accept is still expected to fail and
        // keep the parcel in escrow.
        GriefPrevention.instance = null;
        reload("protection: {fail-closed-when-unsupported: false}\n");
        assertTrue(accept(id).contains("Cannot verify destination claim protection; parcel remains in escrow."));
        assertEquals("PENDING", column(id, "state"));
    }
}
