/*
 * Tests the life of a delivered parcel barrel, using the shared harness with Alex and Steve
 * online. It covers unlocking through the 45-slot code menu under an attempt limit and a timed
 * lockout. It covers protection from breaking, fire, pistons, explosions and item transfer. It
 * also covers join reminders that arrive 30 ticks after joining, removal of leftover barrels once
 * their chunk loads, and expiry of old records. Each test changes config or stored records first,
 * then acts as a player and checks chat, blocks and the state field in parcels.yml.
 */
package dev.telneno.sendanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.event.CancellableEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class BarrelJobsTest extends Harness {
  @Test void unlockWithTheCodeMenu() throws Exception {
    config("send-cooldown-seconds: 0\nmaximum-code-attempts: 2\ncode-lockout-seconds: 1\n");
    server.dispatch(server.getConsoleSender(), "/sa reload");
    // The wrong code is the real code plus one, wrapped to four digits, so it always differs from
    // it. For example, 9999 gives (9999+1)%10000 = 0, which is formatted as 0000.
    String id = sendAndAccept(3, 3), code = record(id, "code"), wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
    Block barrel = world.getBlockAt(3, 64, 3);
    server.rightClick(alex, barrel);
    assertTrue(said(alex).endsWith("This locked parcel belongs to Steve."));
    server.rightClick(steve, barrel);
    Inventory menu = steve.getOpenInventory().getTopInventory();
    assertEquals(45, menu.getSize());
    steve.getInventory().setItem(0, new ItemStack(Material.APPLE));
    // Slot 45 lies past the last menu slot (0 to 44), and the click must leave Steve's cursor
    // empty.
    click(steve, 45);
    assertNull(steve.getItemOnCursor());
    // By DIGIT_SLOTS, slot 10 is digit 1 and slot 11 is digit 2, which is why the header then
    // reads 12 followed by two blanks.
    click(steve, 10); click(steve, 11);
    assertEquals("\u00a76Enter 4 digits: \u00a7f12__", menu.getItem(4).getItemMeta().getDisplayName());
    // Slot 39 submits. With only two digits the entry is refused, and it does not use up an
    // attempt: the two wrong codes below still get "Remaining attempts: 1" and then the lockout.
    click(steve, 39);
    assertTrue(said(steve).endsWith("Enter all four digits."));
    // Slot 37 clears the partial entry back to four blanks.
    click(steve, 37);
    assertEquals("\u00a76Enter 4 digits: \u00a7f____", menu.getItem(4).getItemMeta().getDisplayName());
    enterCode(steve, wrong);
    assertTrue(said(steve).endsWith("Incorrect code. Remaining attempts: 1"));
    enterCode(steve, wrong);
    assertTrue(said(steve).endsWith("Too many invalid attempts. Parcel locked temporarily."));
    server.rightClick(steve, barrel);
    assertTrue(said(steve).endsWith("Too many incorrect attempts. Try again after the lockout ends."));
    // Waits just past the one-second code-lockout-seconds, so the next right-click opens the menu
    // instead of the lockout message.
    Thread.sleep(1100);
    server.rightClick(steve, barrel); server.settle();
    enterCode(steve, code);
    assertTrue(said(steve).endsWith("Parcel unlocked! 5x DIAMOND"));
    // The diamonds go to slot 1 because slot 0 still holds the apple put there earlier.
    assertEquals(new ItemStack(Material.DIAMOND, 5), steve.getInventory().getItem(1));
    assertEquals(Material.AIR, barrel.getType());
    assertEquals("CLAIMED", record(id, "state"));
    assertTrue(said(alex).endsWith("Steve claimed parcel " + id + "."));
  }

  @Test void deliveredBarrelsAreProtected() {
    sendAndAccept(3, 3);
    Block barrel = world.getBlockAt(3, 64, 3), other = world.getBlockAt(5, 63, 5);
    server.breakBlock(steve, barrel);
    assertEquals(Material.BARREL, barrel.getType());
    assertTrue(said(steve).endsWith("This is a protected SendAnywhere parcel."));
    server.breakBlock(steve, other);
    assertEquals(Material.AIR, other.getType());
    // The same events are fired at the parcel barrel and at a block Steve has already broken. Only
    // the parcel should cancel them or be removed from the explosion block lists.
    for (Block b : List.of(barrel, other)) {
      boolean parcel = b == barrel;
      List<CancellableEvent> events = List.of(new BlockBurnEvent(b), new BlockPistonExtendEvent(List.of(b)), new BlockPistonRetractEvent(List.of(b)));
      for (CancellableEvent e : events) assertEquals(parcel, server.getPluginManager().callEvent(e).isCancelled());
      assertEquals(!parcel, server.getPluginManager().callEvent(new EntityExplodeEvent(new ArrayList<>(List.of(b)))).blockList().contains(b));
      assertEquals(!parcel, server.getPluginManager().callEvent(new BlockExplodeEvent(new ArrayList<>(List.of(b)))).blockList().contains(b));
    }
    Block plain = world.getBlockAt(6, 64, 6);
    plain.setType(Material.BARREL, false);
    Inventory parcelInventory = ((TileState) barrel.getState()).getInventory(), plainInventory = ((TileState) plain.getState()).getInventory();
    // Moving items from a plain barrel into the parcel's inventory is cancelled, and opening the
    // parcel inventory directly returns null while the plain one opens.
    assertTrue(server.getPluginManager().callEvent(new InventoryMoveItemEvent(plainInventory, parcelInventory)).isCancelled());
    assertNull(steve.openInventory(parcelInventory));
    assertNotNull(steve.openInventory(plainInventory));
  }

  @Test void joinRemindersComeThirtyTicksLater() {
    server.quit(steve);
    // Steve is offline, so this request stays pending until he rejoins.
    String pending = send(3, 64, 3);
    // A cancelled parcel becomes a return, which is what Alex is reminded of on joining.
    run(alex, "/sa cancel " + send(4, 64, 4));
    server.quit(alex);
    steve = server.join("Steve"); alex = server.join("Alex");
    // At 29 ticks neither reminder has arrived. The 30th tick brings Steve's pending request and
    // Alex's returns notice.
    server.tick(29);
    assertFalse(said(steve).contains(pending));
    server.tick(1);
    assertTrue(said(steve).contains("Request ID: " + pending));
    assertTrue(said(alex).endsWith("You have 1 returned SendAnywhere parcel(s). Use /sa returns."));
  }

  @Test void staleBarrelsGoWhenTheirChunkLoads() {
    String id = sendAndAccept(500, 500);
    // This barrel is tagged with a parcel_id by hand, not through a send, and is expected to be
    // removed when its chunk loads.
    Block stray = world.getBlockAt(510, 64, 500);
    stray.setType(Material.BARREL, false);
    TileState tag = (TileState) stray.getState();
    tag.getPersistentDataContainer().set(new NamespacedKey(plugin, "parcel_id"), PersistentDataType.STRING, "00000000");
    tag.update(true, false);
    server.tick(1);
    run(alex, "/sa cancel " + id);
    assertEquals(Material.BARREL, world.blockType(500, 64, 500));
    // Both barrels are in chunk 31,31 (500/16 and 510/16 both floor to 31). That chunk is unloaded
    // here, so the cancel cannot remove the barrel yet.
    assertFalse(world.isChunkLoaded(31, 31));
    steve.teleport(new Location(world, 505, 64, 505));
    assertEquals(Material.BARREL, world.blockType(500, 64, 500));
    // Cleanup is expected one tick after Steve's teleport loads the chunk, and it removes both the
    // cancelled parcel's barrel and the hand-tagged stray.
    server.tick(1);
    assertEquals(Material.AIR, world.blockType(500, 64, 500));
    assertEquals(Material.AIR, world.blockType(510, 64, 500));
  }

  @Test void expiredParcelsGoBackToTheSender() throws Exception {
    String delivered = sendAndAccept(3, 3), pending = send(4, 64, 4), fresh = send(5, 64, 5);
    // Each edit restarts the server. A timestamp of 1 makes these two records far older than any
    // limit, while fresh keeps its real creation time.
    edit(delivered, "delivered", 1);
    edit(pending, "created", 1);
    // The expiry pass is expected at tick 1200 after the last restart, so at 1199 nothing has
    // changed yet.
    server.tick(1199);
    assertEquals("DELIVERED", record(delivered, "state"));
    server.tick(1);
    assertEquals("RETURNABLE", record(delivered, "state"));
    assertEquals("RETURNABLE", record(pending, "state"));
    assertEquals("PENDING", record(fresh, "state"));
    assertEquals(Material.AIR, world.getBlockAt(3, 64, 3).getType());
  }
}
