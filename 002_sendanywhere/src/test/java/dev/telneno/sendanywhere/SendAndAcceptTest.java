/*
 * Drives whole send and accept flows through commands and menu clicks, then checks chat, stored
 * state and blocks. It covers a Quick Send preview that takes the stack only on confirm, and every
 * listed reason a send is refused with the stack untouched. It also covers delivery as a tagged
 * block with its listings, refusals and busy retries that leave a parcel pending, and decline,
 * reclaim and code handling. The busy cases hold the single chunk-load slot or an exclusive SQLite
 * lock while ticking the server by hand.
 */
package dev.telneno.sendanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class SendAndAcceptTest extends Harness {
    @Test void quickSendPreviewsThenTakesTheStack() throws Exception {
        alex.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
        run(alex, "/sa 1 Steve 3 64 3");
        assertEquals("SendAnywhere | Quick Send", title(alex));
        // Clicking slot 21 takes nothing: the five diamonds are still in hotbar slot 1 afterwards.
        click(alex, 21);
        assertEquals(new ItemStack(Material.DIAMOND, 5), alex.getInventory().getItem(0));
        run(alex, "/sa 1 Steve 3 64 3");
        // Shrinking the stack between preview and confirm makes the confirm refuse, so the stack
        // is compared again before it is taken.
        alex.getInventory().getItem(0).setAmount(4);
        click(alex, 23);
        assertTrue(said(alex).contains("Stack changed; prepare again."));
        alex.getInventory().setItem(1, new ItemStack(Material.EMERALD, 2));
        // This form names a dimension; nether maps to world_nether through BASE, and that world's
        // UID is what the parcel row stores.
        run(alex, "/sa send 2 Steve nether 3 64 3");
        click(alex, 23);
        String id = find(said(alex), "ID: ([0-9a-f]{8})");
        assertNull(alex.getInventory().getItem(1));
        assertEquals("PENDING", column(id, "state"));
        assertEquals(server.getWorld("world_nether").getUID().toString(), column(id, "world_uuid"));
    }

    @Test void refusedQuickSendsKeepTheStack() throws Exception {
        // The nether entry is emptied so the nether case reports a bad mapping, and a cap of two
        // active parcels sets up the last case.
        reload("maximum-active-parcels: 2\nblock-barrel-items: true\ndimensions: {overworld: world, nether: '', end: world_the_end}\n");
        String[][] cases = {{"/sa 1 Steve a 64 3", "Check your hotbar slot and coordinates."}, {"/sa 0 Steve 3 64 3", "Choose a hotbar slot between 1 and 9."},
            {"/sa 1 Nobody 3 64 3", "Receiver must have joined the server before."}, {"/sa 1 Alex 3 64 3", "You cannot send to yourself."},
            {"/sa 1 Steve 5000 64 3", "Location is outside allowed limits, disabled, or its chunk is ungenerated."}, {"/sa 1 Steve 3 63 3", "Location must be air above a solid block."},
            {"/sa send 1 Steve nether 3 64 3", "Dimension unavailable or incorrectly mapped in config.yml."}, {"/sa send 1 Steve end 3 64 3", "You lack permission for that dimension."},
            {"/sa 2 Steve 3 64 3", "That slot is empty."}, {"/sa 1 Steve 4 64 4", "This destination is reserved for another parcel."}, {"/sa 1 Steve 5 64 5", "You have too many active parcels."}};
        // With end permission removed, the end case fails on permission even though the end world
        // is mapped.
        alex.setPermission("sendanywhere.dimension.end", false);
        for (int i = 0; i < cases.length; i++) {
            // At case 9 Alex sends two parcels, one to 4 64 4, then the cap is raised to 3 so the
            // reservation answers rather than the cap. This reload also drops the empty nether
            // entry, which only earlier cases needed.
            if (i == 9) { quickSend("4 64 4"); quickSend("6 64 6"); reload("maximum-active-parcels: 3\nblock-barrel-items: true\n"); }
            // The cap goes back to 2 while two parcels are active, so case 10 hits the cap.
            if (i == 10) reload("maximum-active-parcels: 2\n");
            // Refilled every round because the quickSend calls at case 9 take the stack.
            alex.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
            // The command text is the failure message, so a failing case names itself.
            assertTrue(run(alex, cases[i][0]).contains(cases[i][1]), cases[i][0]);
            assertEquals(new ItemStack(Material.DIAMOND, 5), alex.getInventory().getItem(0));
        }
        // Alex sent parcels moments ago at case 9, so a 30-second cooldown now turns him away;
        // this reload also drops the cap and barrel settings.
        reload("send-cooldown-seconds: 30\n");
        assertTrue(run(alex, "/sa 1 Steve 5 64 5").contains("Wait before sending another parcel."));
        reload("block-barrel-items: true\n");
        // The cooldown is back to the 0 from BASE, and barrels are blocked again.
        alex.getInventory().setItem(0, new ItemStack(Material.BARREL));
        assertTrue(run(alex, "/sa 1 Steve 5 64 5").contains("Barrel deliveries disabled."));
    }

    @Test void acceptPlacesATaggedBarrelAndListsShowCounts() throws Exception {
        String id = quickSend("3 64 3");
        run(steve, "/sa accept " + id);
        assertEquals("SendAnywhere | Incoming Parcel", title(steve));
        // Slot 27 of the Incoming Parcel menu shows the parcel's item before anything is accepted.
        assertEquals(new ItemStack(Material.DIAMOND, 5), menu(steve).getItem(27));
        click(steve, 26);
        assertTrue(said(steve).contains("Parcel delivered! world 3 64 3."));
        assertTrue(said(alex).contains("Steve accepted parcel " + id + " in world."));
        // The placed block carries the parcel id and the stored placement token in its persistent
        // data, so both must match the database row.
        PersistentDataContainer tags = ((TileState) world.getBlockAt(3, 64, 3).getState()).getPersistentDataContainer();
        assertEquals(id, tags.get(new NamespacedKey(plugin, "parcel_id"), PersistentDataType.STRING));
        assertEquals(column(id, "placement_token"), tags.get(new NamespacedKey(plugin, "placement_token"), PersistentDataType.STRING));
        assertEquals("DELIVERED", column(id, "state"));
        assertTrue(run(steve, "/sa inbox").contains(id + " [DELIVERED] From Alex @ 3 64 3"));
        assertTrue(run(alex, "/sa parcels").contains(id + " [DELIVERED] To Steve"));
        // Cancelling a delivered parcel removes the placed block and lists the parcel under
        // returns with its stack and item counts.
        run(alex, "/sa cancel " + id);
        assertEquals(Material.AIR, world.getBlockAt(3, 64, 3).getType());
        assertTrue(run(alex, "/sa returns").contains(id + " - 1 stack(s), 5 item(s)"));
    }

    @Test void refusedAcceptsLeaveTheParcelPending() throws Exception {
        // One chunk load at a time, so a second accept while the first is loading finds the queue
        // full.
        reload("max-concurrent-chunk-loads: 1\n");
        String first = quickSend("3 64 3"), second = quickSend("4 64 4");
        run(steve, "/sa accept " + first);
        // Clicking through server.click without settling leaves the first delivery running;
        // tickUntil then waits until its chunk load has begun.
        server.click(steve, 26, org.bukkit.event.inventory.ClickType.LEFT);
        tickUntil(steve, "Loading the target chunk");
        // dispatch does not clear Steve's messages, but the click after it does, so the busy
        // message checked next comes from that click.
        server.dispatch(steve, "/sa accept " + second);
        click(steve, 26);
        assertTrue(said(steve).contains("Delivery queue is busy; retry in a moment."));
        assertEquals("PENDING", column(second, "state"));
        // Glass at the destination makes the spot occupied; the false argument places it without
        // block physics.
        world.getBlockAt(4, 64, 4).setType(Material.GLASS, false);
        assertTrue(accept(second).contains("Location is occupied or unsafe."));
        assertEquals("PENDING", column(second, "state"));
        reload("blocked-worlds: [world]\n");
        assertTrue(accept(second).contains("Destination unavailable, blocked, or ungenerated."));
        // created = 1 is one millisecond after the epoch, as the v1 import also stores
        // milliseconds, so the parcel is long expired. Opening the request after the restart
        // reports the expiry and moves the parcel to RETURNABLE.
        sql("UPDATE parcels SET created = 1 WHERE id = ?", second);
        assertTrue(run(steve, "/sa accept " + second).contains("Request expired."));
        assertEquals("RETURNABLE", column(second, "state"));
    }

    @Test void acceptDuringAnotherWriteAsksForARetry() throws Exception {
        String first = quickSend("3 64 3"), second = quickSend("4 64 4"), third = quickSend("5 64 5");
        run(steve, "/sa accept " + first);
        server.click(steve, 26, org.bukkit.event.inventory.ClickType.LEFT);
        // Steve's accept is queued but not settled, so the two ticks inside the lock run it
        // against a locked database and it reports busy.
        cancelWhileStoreLocked(second);
        assertTrue(said(steve).contains("Delivery queue is busy; retry in a moment."));
        run(steve, "/sa accept " + first);
        server.click(steve, 26, org.bukkit.event.inventory.ClickType.LEFT);
        // This time the accept reaches the chunk-load stage before the lock is taken, so the busy
        // answer comes at a later step of the delivery.
        tickUntil(steve, "Loading the target chunk");
        cancelWhileStoreLocked(third);
        assertTrue(said(steve).contains("Delivery queue is busy; retry in a moment."));
        // The busy attempt placed nothing at 3 64 3, and a fresh accept afterwards still delivers.
        assertEquals(Material.AIR, world.getBlockAt(3, 64, 3).getType());
        assertTrue(accept(first).contains("Parcel delivered! world 3 64 3."));
    }

    /** Alex's cancel waits at a locked parcels.db while two ticks run Steve's queued work. */
    void cancelWhileStoreLocked(String id) throws Exception {
        // BEGIN EXCLUSIVE on a separate connection blocks other writers until this try block
        // closes the connection, which ends the lock.
        try (Connection lock = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/SendAnywhere/parcels.db")); Statement s = lock.createStatement()) {
            s.execute("BEGIN EXCLUSIVE");
            server.dispatch(alex, "/sa cancel " + id);
            // Exactly two ticks run while the lock is held; once it is released, tickUntil waits
            // for Alex's cancel to finish.
            server.tick(); server.tick();
        }
        tickUntil(alex, id + " was cancelled");
    }

    /** Ticks, giving the SQLite writer time between ticks, until the player has been told the text. */
    void tickUntil(Player player, String text) throws InterruptedException {
        // Gives up silently after 2000 rounds, at least four seconds of sleep in all, and leaves
        // the following assertion to fail.
        for (int i = 0; i < 2000 && !said(player).contains(text); i++) { server.tick(); Thread.sleep(2); }
    }

    @Test void declineCancelReclaimCodeAndResend() throws Exception {
        String id = quickSend("3 64 3");
        // The sender cannot decline his own parcel.
        assertTrue(run(alex, "/sa decline " + id).contains("You cannot decline this request."));
        assertTrue(run(alex, "/sa msg resend " + id).contains("Private request resent."));
        assertTrue(said(steve).contains("Request ID: " + id));
        assertTrue(run(alex, "/sa msg resend ffffffff").contains("No pending parcel of yours has that ID."));
        assertTrue(run(alex, "/sa msg " + id).contains("Usage: /sa msg resend <parcel-id>"));
        // The code Steve is told must equal the code column.
        assertTrue(run(steve, "/sa code " + id).contains("private delivery code: " + column(id, "code")));
        // Bob, just joined, is neither sender nor receiver, so his cancel is refused.
        assertTrue(run(server.join("Bob"), "/sa cancel " + id).contains("Only the original sender can cancel a parcel."));
        // Slot 18 of the Incoming Parcel menu declines.
        run(steve, "/sa accept " + id); click(steve, 18);
        assertTrue(said(steve).contains("Parcel declined; sender may reclaim it."));
        assertTrue(said(alex).contains("was declined"));
        assertTrue(run(alex, "/sa code " + id).contains("This code is no longer active."));
        assertTrue(run(alex, "/sa cancel " + id).contains("This parcel cannot be cancelled."));
        // Filling all 36 storage slots shows that reclaim counts free slots before giving
        // anything; freeing index 9 then leaves exactly one empty slot, where the diamonds land.
        for (int i = 0; i < 36; i++) alex.getInventory().setItem(i, new ItemStack(Material.STONE));
        assertTrue(run(alex, "/sa reclaim " + id).contains("You need 1 EMPTY inventory slots to claim all 1 stacks."));
        alex.getInventory().setItem(9, null);
        // Steve is the receiver, but a declined parcel goes back only to its sender.
        assertTrue(run(steve, "/sa reclaim " + id).contains("This parcel isn't available for return to you."));
        assertTrue(run(alex, "/sa reclaim " + id).contains("Item returned to your inventory. 1 stack(s), 5 item(s)"));
        assertEquals(new ItemStack(Material.DIAMOND, 5), alex.getInventory().getItem(9));
        assertEquals("CLAIMED", column(id, "state"));
    }
}
