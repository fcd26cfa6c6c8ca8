/*
 * Tests the barrel flow of the later plug-in through the inherited helpers quickSend, accept,
 * column, sql, menu and title. Covered are a PIN menu titled Unlock Parcel, a five-block distance
 * rule, and a Claim Parcel menu. Protection is tied to a placement_token tag, not to the block
 * alone. The tests also cover join reminders, removal of a cancelled barrel when its chunk loads,
 * expiry after SQL edits, and font-based menu titles. deliver sends and accepts in one step. retag
 * overwrites one string tag on a block, so a forged barrel can be tested.
 */
package dev.telneno.sendanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class BarrelTest extends Harness {
    String deliver(int x, int z) { String id = quickSend(x + " 64 " + z); accept(id); return id; }
    void retag(Block block, String key, String value) {
        TileState state = (TileState) block.getState();
        state.getPersistentDataContainer().set(new NamespacedKey(plugin, key), PersistentDataType.STRING, value);
        // update(true, false) forces the changed state onto the block without applying physics.
        state.update(true, false);
    }

    @Test void unlockThenClaimAll() throws Exception {
        // Two attempts and a one-second lockout keep the lockout short enough to wait out.
        reload("maximum-code-attempts: 2\ncode-lockout-seconds: 1\n");
        String id = deliver(10, 10), pin = column(id, "code"), wrong = String.format("%04d", (Integer.parseInt(pin) + 1) % 10000);
        Block barrel = world.getBlockAt(10, 64, 10);
        server.rightClick(alex, barrel);
        assertTrue(said(alex).endsWith("This locked parcel belongs to Steve."));
        server.rightClick(steve, barrel);
        assertEquals("SendAnywhere | Unlock Parcel", title(steve));
        // One digit click fills one position of the header. Slot 21 then clears it back to four
        // blanks.
        click(steve, 10);
        assertEquals("\u00a78PIN: \u00a70\u25cf___", menu(steve).getItem(4).getItemMeta().getDisplayName());
        click(steve, 21);
        assertEquals("\u00a78PIN: \u00a70____", menu(steve).getItem(4).getItemMeta().getDisplayName());
        // The correct PIN is refused here because Steve is not near enough. Later he is moved to
        // 10.5,64,13.5, which is 3 blocks from the barrel's centre at 10.5,64,10.5.
        enterPin(steve, pin);
        assertTrue(said(steve).contains("Stay within five blocks of the real parcel."));
        click(steve, 21);
        // Two wrong PINs use up maximum-code-attempts 2 and start the lockout.
        enterPin(steve, wrong);
        assertTrue(said(steve).contains("Wrong PIN. Remaining: 1"));
        enterPin(steve, wrong);
        assertTrue(said(steve).contains("PIN locked temporarily."));
        steve.getMessages().clear(); server.rightClick(steve, barrel);
        assertTrue(said(steve).contains("Too many incorrect attempts."));
        // Waits past the one-second lockout before trying again.
        Thread.sleep(1100);
        steve.teleport(new Location(world, 10.5, 64, 13.5));
        server.rightClick(steve, barrel); server.settle();
        enterPin(steve, pin);
        assertEquals("SendAnywhere | Claim Parcel", title(steve));
        // Slot 18 goes back to the unlock menu, so the PIN has to be entered again before slot 26
        // claims everything.
        click(steve, 18);
        assertEquals("SendAnywhere | Unlock Parcel", title(steve));
        enterPin(steve, pin);
        click(steve, 26);
        assertTrue(said(steve).contains("Parcel claimed! 1 stack(s), 5 item(s)"));
        // Slot 0 is empty again because the send took the diamonds from it.
        assertEquals(new ItemStack(Material.DIAMOND, 5), steve.getInventory().getItem(0));
        assertEquals("CLAIMED", column(id, "state"));
        assertEquals(Material.AIR, barrel.getType());
        assertTrue(said(alex).contains("Steve claimed parcel " + id + "."));
    }

    @Test void onlyBarrelsWithTheirTokenAreProtected() {
        deliver(3, 3);
        Block barrel = world.getBlockAt(3, 64, 3), copy = world.getBlockAt(4, 64, 4);
        server.breakBlock(steve, barrel);
        assertEquals(Material.BARREL, barrel.getType());
        assertTrue(server.getPluginManager().callEvent(new BlockBurnEvent(barrel)).isCancelled());
        assertTrue(server.getPluginManager().callEvent(new BlockPistonExtendEvent(List.of(barrel))).isCancelled());
        // Only the non-parcel block is left in the explosion list.
        assertEquals(List.of(copy), server.getPluginManager().callEvent(new EntityExplodeEvent(new ArrayList<>(List.of(barrel, copy)))).blockList());
        TileState state = (TileState) barrel.getState();
        assertTrue(server.getPluginManager().callEvent(new InventoryMoveItemEvent(state.getInventory(), state.getInventory())).isCancelled());
        assertNull(steve.openInventory(state.getInventory()));
        // Once placement_token is overwritten, the barrel is no longer protected, and breaking it
        // succeeds.
        retag(barrel, "placement_token", "forged");
        server.breakBlock(steve, barrel);
        assertEquals(Material.AIR, barrel.getType());
    }

    @Test void joinRemindersStaleBarrelsAndExpiry() throws Exception {
        String far = deliver(500, 500), near = deliver(3, 3), pending = quickSend("4 64 4");
        server.tick(1);
        run(alex, "/sa cancel " + far);
        server.quit(alex); server.quit(steve);
        steve = server.join("Steve"); alex = server.join("Alex");
        // Reminders arrive 30 ticks after rejoining, not at 29.
        server.tick(29);
        assertFalse(said(steve).contains(pending));
        server.tick(1);
        assertTrue(said(steve).contains("Request ID: " + pending));
        assertTrue(said(alex).contains("You have 1 returned SendAnywhere parcel(s)."));
        // The cancelled far parcel's barrel stays until a player loads its chunk.
        assertEquals(Material.BARREL, world.blockType(500, 64, 500));
        steve.teleport(new Location(world, 505, 64, 505)); server.settle();
        assertEquals(Material.AIR, world.blockType(500, 64, 500));
        // Timestamps of 1 make both records far past any age limit.
        sql("UPDATE parcels SET created = 1, delivered = 1 WHERE id IN (?, ?)", near, pending);
        server.tick(1200);
        // After 1200 ticks exactly one of the two, in either order, is RETURNABLE. After another
        // 1200 ticks both are.
        assertEquals(1, List.of(column(near, "state"), column(pending, "state")).stream().filter("RETURNABLE"::equals).count());
        server.tick(1200);
        assertEquals(List.of("RETURNABLE", "RETURNABLE"), List.of(column(near, "state"), column(pending, "state")));
        assertEquals(Material.AIR, world.getBlockAt(3, 64, 3).getType());
    }

    @Test void tabCompletionAndFontTitles() throws Exception {
        String id = quickSend("3 64 3");
        // The root completion list comes in this fixed order.
        assertEquals(List.of("send", "help", "inbox", "parcels", "returns", "accept", "decline", "cancel", "reclaim", "code", "msg", "audit", "recover"), server.tabComplete(alex, "/sa"));
        assertEquals(List.of(id), server.tabComplete(steve, "/sa cancel "));
        assertEquals(List.of("Steve"), server.tabComplete(alex, "/sa send 1 S"));
        // After the receiver, the next argument completes dimension names.
        assertEquals(List.of("nether"), server.tabComplete(alex, "/sa send 1 Steve n"));
        assertEquals(List.of("Alex", "Steve"), server.tabComplete(alex, "/sa receiver "));
        // With the resource-pack font on, menu titles become single characters in the
        // sendanywhere:ui font. The compose menu and the accept menu each get a different one.
        reload("ui: {use-resource-pack-font: true}\n");
        run(alex, "/sa");
        assertEquals("\ue000", title(alex));
        assertEquals("sendanywhere:ui", menu(alex).title().style().font().asString());
        run(steve, "/sa accept " + id);
        assertEquals("\ue001", title(steve));
    }
}
