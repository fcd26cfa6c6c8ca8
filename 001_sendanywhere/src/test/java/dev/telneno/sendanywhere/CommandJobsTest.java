/*
 * Drives the /sa commands through the shared harness and checks the replies, the tab completions
 * and the records left in parcels.yml. The tests cover records surviving a restart, and refusal to
 * enable when the store is damaged. They cover help for players and the console, the reload
 * permission, sending with a resolved height and each refusal path, and newest-first listings.
 * They also cover accept, decline, cancel and reclaim, code lookup and resending by receiver and
 * code, and completions that depend on op status and pending parcels. Config written by config()
 * is applied by a console /sa reload or by the restart inside edit.
 */
package dev.telneno.sendanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.TileState;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class CommandJobsTest extends Harness {
  @Test void recordsSurviveRestartAndDamagedStoresStopTheStart() throws Exception {
    String id = sendAndAccept(3, 3);
    // Snapshot of the record's stored fields, taken before the restart so it can be compared
    // afterwards.
    Map<String, Object> before = YamlConfiguration.loadConfiguration(store()).getConfigurationSection("parcels." + id).getValues(false);
    // The restart reuses the same temp directory, so the record must be read back from disk for
    // /sa code to find it.
    server.stop(); start();
    run(steve, "/sa code " + id);
    assertTrue(said(steve).contains(record(id, "code")));
    server.dispatch(server.getConsoleSender(), "/sa reload");
    // Cancel is run twice. The stored record must then differ from the snapshot only in its state,
    // RETURNABLE, so the second cancel leaves it untouched.
    run(alex, "/sa cancel " + id); run(alex, "/sa cancel " + id);
    before.put("state", "RETURNABLE");
    assertEquals(before, YamlConfiguration.loadConfiguration(store()).getConfigurationSection("parcels." + id).getValues(false));
    // Two damaged stores are tried: one with no parcels section, and one whose record has a
    // non-UUID sender and lacks most fields. Each must leave the plug-in disabled and the file
    // unchanged byte for byte.
    for (String text : List.of("other: 1\n", "parcels:\n  abcd1234:\n    sender: nobody\n    item: AAAA\n")) {
      server.stop(); Files.writeString(store().toPath(), text); start();
      assertFalse(plugin.isEnabled()); assertEquals(text, Files.readString(store().toPath()));
    }
  }

  @Test void helpForPlayerAndConsole() {
    assertTrue(run(alex, "/sa").contains("/sa <hotbar 1-9> <player> <x> <y> <z> - Request delivery"));
    server.dispatch(server.getConsoleSender(), "/sa help");
    assertTrue(server.getConsoleMessages().contains("[SendAnywhere] /sa returns / /sa reclaim <id> - Reclaim returned items"));
  }

  @Test void reloadIsForAdminsAndTheConsole() throws Exception {
    // Steve is not an op, so reload is refused for him.
    assertTrue(run(steve, "/sa reload").endsWith("No permission."));
    config("send-cooldown-seconds: 0\nmaximum-active-parcels: 1\n");
    server.dispatch(server.getConsoleSender(), "/sa reload");
    assertTrue(server.getConsoleMessages().contains("[SendAnywhere] Configuration reloaded."));
    // With maximum-active-parcels at 1, the second send prints no Parcel ID, so send returns null.
    assertNotNull(send(3, 64, 3));
    assertNull(send(4, 64, 4));
    server.op("Alex");
    assertTrue(run(alex, "/sa reload").endsWith("Configuration reloaded."));
  }

  @Test void sendStoresAPendingParcelAtTheResolvedHeight() {
    // Asked for y 63, the record stores y 64, the resolved height. The second send below, asked
    // for y 68, resolves to 64 as well.
    String id = send(10, 63, 10);
    // A successful send takes the stack out of hotbar slot 1.
    assertNull(alex.getInventory().getItem(0));
    assertEquals("PENDING", record(id, "state"));
    assertTrue(record(id, "code").matches("\\d{4}"));
    assertEquals("64", record(id, "y"));
    assertEquals("world", record(id, "world"));
    assertTrue(said(steve).contains("[ ACCEPT ]   [ DECLINE ]"));
    assertEquals("64", record(send(11, 68, 11), "y"));
    server.quit(steve);
    send(12, 64, 12);
    assertTrue(said(alex).contains("Receiver is offline. The private request will appear when they join."));
  }

  @Test void refusedSendsLeaveTheItem() throws Exception {
    config("send-cooldown-seconds: 0\nmaximum-active-parcels: 2\nblocked-worlds: [world_the_end]\nblock-barrel-items: true\n");
    server.dispatch(server.getConsoleSender(), "/sa reload");
    // Each pair is a command and its expected refusal. For example, x 30000000 fails the
    // coordinate bound check, while x 15000 passes it but lies outside the world border.
    String[][] cases = {
      {"/sa 1 Steve a 64 10", "Usage: /sa <hotbar 1-9> <player> <x> <y> <z>"}, {"/sa 0 Steve 10 64 10", "Choose a hotbar slot between 1 and 9."},
      {"/sa 1 Nobody 10 64 10", "That receiver must have joined the server before."}, {"/sa 1 Alex 10 64 10", "You cannot send a parcel to yourself."},
      {"/sa 1 Steve 30000000 64 10", "Coordinates are outside allowed world bounds."}, {"/sa 1 Steve 10 320 10", "Destination is outside the world height or border."},
      {"/sa 1 Steve 15000 64 10", "Destination is outside the world height or border."}, {"/sa 1 Steve 5000 64 10", "Destination chunk has not been generated yet."},
      {"/sa 1 Steve 10 69 10", "No safe parcel position here."}, {"/sa 2 Steve 10 64 10", "That hotbar slot is empty."}};
    ItemStack stack = new ItemStack(Material.DIAMOND, 5);
    for (String[] c : cases) {
      // The slot is refilled with a clone before every case. The assertion after each command
      // proves that no refusal takes the item.
      alex.getInventory().setItem(0, stack.clone());
      assertTrue(run(alex, c[0]).contains(c[1]), c[0]);
      assertEquals(stack, alex.getInventory().getItem(0));
    }
    // Reserves 12 64 12, so the next send to the same spot is refused.
    send(12, 64, 12);
    assertTrue(run(alex, "/sa 1 Steve 12 64 12").contains("That destination is already reserved for another parcel."));
    alex.getInventory().setItem(0, new ItemStack(Material.BARREL));
    assertTrue(run(alex, "/sa 1 Steve 13 64 13").contains("Barrel deliveries are disabled."));
    // world_the_end is in blocked-worlds, so sending from there is refused even though the
    // destination is valid.
    alex.teleport(new Location(server.getWorld("world_the_end"), 0, 64, 0));
    assertTrue(run(alex, "/sa 1 Steve 13 64 13").contains("Delivery is disabled in this world."));
    alex.teleport(new Location(world, 0, 64, 0));
    // The parcels at 12 and 14 reach maximum-active-parcels 2, so the send to 15 is refused.
    send(14, 64, 14);
    assertTrue(run(alex, "/sa 1 Steve 15 64 15").contains("You have too many active parcels."));
    // This config replaces the whole file, so only the 30-second cooldown is set after the reload.
    config("send-cooldown-seconds: 30\n");
    server.dispatch(server.getConsoleSender(), "/sa reload");
    // The cancelled send still starts the cooldown, so the next send is refused.
    run(alex, "/sa cancel " + send(16, 64, 16));
    assertTrue(run(alex, "/sa 1 Steve 17 64 17").contains("Wait before sending another parcel."));
  }

  @Test void inboxAndParcelsListNewestFirst() throws Exception {
    assertEquals("[SendAnywhere] No incoming parcels.", run(steve, "/sa inbox"));
    // The 5 ms sleep separates the two sends in time, so newest-first ordering can be observed.
    String first = send(3, 64, 3); Thread.sleep(5); String second = send(4, 64, 4);
    String inbox = run(steve, "/sa inbox");
    assertTrue(inbox.indexOf(second) < inbox.indexOf(first) && inbox.contains(first + " [PENDING] From Alex @ 3 64 3"));
    assertTrue(run(alex, "/sa parcels").contains(second + " [PENDING] To Steve"));
    assertEquals("[SendAnywhere] No outgoing parcels.", run(steve, "/sa parcels"));
  }

  @Test void acceptPlacesATaggedBarrel() {
    String id = sendAndAccept(3, 3);
    assertTrue(said(steve).contains("Delivery accepted! Locked parcel at world 3 64 3."));
    assertTrue(said(alex).contains("Steve accepted parcel " + id));
    TileState barrel = (TileState) world.getBlockAt(3, 64, 3).getState();
    // The barrel's persistent data holds the parcel id under the plug-in's parcel_id key.
    assertEquals(id, barrel.getPersistentDataContainer().get(new NamespacedKey(plugin, "parcel_id"), PersistentDataType.STRING));
    assertEquals("DELIVERED", record(id, "state"));
    // An accepted parcel is DELIVERED, so a second accept is refused.
    assertTrue(run(steve, "/sa accept " + id).contains("This request is no longer pending."));
    assertTrue(run(steve, "/sa accept").contains("Usage: /sa accept <parcel-id>"));
    // An id that was never issued is reported as not found.
    assertTrue(run(steve, "/sa accept ffffffff").contains("Parcel not found."));
  }

  @Test void acceptRefusals() throws Exception {
    String id = send(5, 64, 5);
    assertTrue(run(alex, "/sa accept " + id).contains("This request is not addressed to you."));
    // Glass at the destination makes the spot occupied.
    world.getBlockAt(5, 64, 5).setType(Material.GLASS, false);
    assertTrue(run(steve, "/sa accept " + id).contains("Target location is occupied or unsupported."));
    config("send-cooldown-seconds: 0\nblocked-worlds: [world]\n");
    server.dispatch(server.getConsoleSender(), "/sa reload");
    assertTrue(run(steve, "/sa accept " + id).contains("Deliveries are disabled in this world."));
    // This config is applied by the restart inside the next edit, which lifts the world block.
    config("send-cooldown-seconds: 0\n");
    edit(id, "y", 400);
    // Earlier edits stay in place, which shows the order of checks. With y still 400, the unknown
    // world is reported first. With both still set, expiry is reported first.
    assertTrue(run(steve, "/sa accept " + id).contains("Destination no longer valid."));
    edit(id, "world", "nowhere");
    assertTrue(run(steve, "/sa accept " + id).contains("Destination world is unavailable."));
    edit(id, "created", 1);
    assertTrue(run(steve, "/sa accept " + id).contains("This request expired."));
    // An expired accept also moves the record to RETURNABLE and tells Alex the item is in /sa
    // returns.
    assertEquals("RETURNABLE", record(id, "state"));
    assertTrue(said(alex).contains("[SendAnywhere] Parcel " + id + " was expired. Your item is safe in /sa returns and can be reclaimed."));
  }

  @Test void declineCancelAndReclaim() {
    String declined = send(3, 64, 3);
    // Only the receiver may decline.
    assertTrue(run(alex, "/sa decline " + declined).contains("You cannot decline this request."));
    assertTrue(run(steve, "/sa decline " + declined).contains("Parcel declined."));
    assertTrue(said(alex).contains("was declined"));
    String delivered = sendAndAccept(4, 4);
    assertTrue(run(steve, "/sa cancel " + delivered).contains("Only the original sender can cancel a parcel."));
    assertTrue(run(alex, "/sa cancel " + delivered).contains("Parcel cancelled."));
    // Cancelling a delivered parcel removes its barrel.
    assertEquals(Material.AIR, world.getBlockAt(4, 64, 4).getType());
    assertTrue(run(alex, "/sa cancel " + delivered).contains("This parcel cannot be cancelled."));
    assertTrue(run(alex, "/sa returns").contains(declined + " - 5x DIAMOND"));
    // Filling all 36 storage slots leaves no empty slot, so reclaim is refused and the record
    // stays RETURNABLE.
    for (int i = 0; i < 36; i++) alex.getInventory().setItem(i, new ItemStack(Material.STONE));
    assertTrue(run(alex, "/sa reclaim " + declined).contains("You need at least one EMPTY inventory slot"));
    assertEquals("RETURNABLE", record(declined, "state"));
    // Freeing slots 20 and 30 shows that the returned stack goes to the first empty one, slot 20.
    alex.getInventory().setItem(20, null); alex.getInventory().setItem(30, null);
    assertTrue(run(steve, "/sa reclaim " + declined).contains("This parcel isn't available for return to you."));
    assertTrue(run(alex, "/sa reclaim " + declined).contains("Item returned to your inventory. 5x DIAMOND"));
    assertEquals(new ItemStack(Material.DIAMOND, 5), alex.getInventory().getItem(20));
    assertEquals("CLAIMED", record(declined, "state"));
  }

  @Test void codeAndMsg() {
    String id = send(3, 64, 3), code = record(id, "code");
    for (Player p : List.of(alex, steve)) assertTrue(run(p, "/sa code " + id).contains("private delivery code: " + code));
    // Bob is neither sender nor receiver, so the code is withheld.
    assertTrue(run(server.join("Bob"), "/sa code " + id).contains("This is not your parcel."));
    steve.getMessages().clear();
    // The lowercase name steve still matches Steve.
    assertTrue(run(alex, "/sa msg steve " + code).contains("Private request resent to Steve."));
    assertTrue(said(steve).contains("your delivery code is " + code));
    assertTrue(run(alex, "/sa msg Steve " + String.format("%04d", (Integer.parseInt(code) + 1) % 10000)).contains("No pending request matches that receiver and code."));
    // 12a4 is not four digits, so the usage line is shown.
    assertTrue(run(alex, "/sa msg Steve 12a4").contains("Usage: /sa msg <receiver> <4-digit-code>"));
    run(alex, "/sa cancel " + id);
    // After the cancel, the code no longer counts as active.
    assertTrue(run(steve, "/sa code " + id).contains("This code is no longer active."));
  }

  @Test void tabCompletion() {
    assertTrue(server.tabComplete(alex, "/sa").containsAll(List.of("1", "9", "inbox", "msg")));
    // reload is offered only after Alex becomes an op, as the next assertion shows.
    assertEquals(List.of("returns", "reclaim"), server.tabComplete(alex, "/sa re"));
    server.op("Alex");
    assertEquals(List.of("returns", "reclaim", "reload"), server.tabComplete(alex, "/sa re"));
    // Receiver suggestions leave out the sender himself.
    assertEquals(List.of("Steve"), server.tabComplete(alex, "/sa 1 "));
    assertEquals(List.of("Steve"), server.tabComplete(alex, "/sa msg s"));
    String id = send(3, 64, 3);
    // The only id offered to Steve is the pending request addressed to him.
    assertEquals(List.of(id), server.tabComplete(steve, "/sa accept "));
    // Bob has no parcels, so no ids are offered to him.
    assertEquals(List.of(), server.tabComplete(server.join("Bob"), "/sa code "));
  }
}
