/*
 * Drives the 54-slot Create Parcel menu of the later plug-in. draft moves two hotbar stacks into
 * the parcel rows. The tests then set coordinates through chat or /sa coords, cycle the dimension
 * button, pick a receiver from a menu or with /sa receiver, and send with slot 26. They check that
 * only plain left clicks move stacks, and that the items come back through the slot 18 button,
 * when the menu is closed, and when the player quits. They also check that each refused send keeps
 * the draft for the next try.
 */
package dev.telneno.sendanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ComposeTest extends Harness {
    static final ItemStack DIAMONDS = new ItemStack(Material.DIAMOND, 5), EMERALDS = new ItemStack(Material.EMERALD, 3);

    /** Opens the compose menu and moves hotbar slots 1 and 2 into the parcel rows. */
    void draft() {
        alex.getInventory().setItem(0, DIAMONDS.clone()); alex.getInventory().setItem(1, EMERALDS.clone());
        run(alex, "/sa");
        // Each pair is a pick-up and a place: 54 then 27 for the diamonds, 55 then 28 for the
        // emeralds.
        click(alex, 54); click(alex, 27); click(alex, 55); click(alex, 28);
    }
    String lore(int slot) { return String.join(" | ", menu(alex).getItem(slot).getItemMeta().getLore()); }

    @Test void composeSetsCoordinatesDimensionAndReceiverThenSends() throws Exception {
        server.dispatch(server.getConsoleSender(), "/sa");
        assertTrue(server.getConsoleMessages().contains("[SendAnywhere] /sa - Open 27-slot Create Parcel GUI"));
        draft();
        assertEquals("SendAnywhere | Create Parcel", title(alex));
        assertEquals(54, menu(alex).getSize());
        // Before any input, the coordinate button's lore begins at 0 64 0.
        assertTrue(lore(1).startsWith("\u00a770  64  0"));
        click(alex, 1);
        assertTrue(said(alex).contains("Type X Y Z in chat"));
        // Two numbers are not three whole coordinates, so chat input is refused.
        server.chat(alex, "1 2"); server.settle();
        assertTrue(said(alex).contains("Type three whole coordinates"));
        // Coordinates out of range are refused, but the parcel contents stay in the menu.
        assertTrue(run(alex, "/sa coords 30000000 64 3").contains("Your draft is retained."));
        run(alex, "/sa coords 3 64 3");
        assertTrue(lore(1).startsWith("\u00a773  64  3"));
        // Each click on slot 4 moves the dimension one step: OVERWORLD, NETHER, END, then back to
        // SAME.
        for (String dimension : List.of("OVERWORLD", "NETHER", "END", "SAME")) { click(alex, 4); assertTrue(menu(alex).getItem(4).getItemMeta().getDisplayName().endsWith(dimension)); }
        assertTrue(run(alex, "/sa receiver Nobody").contains("Receiver must have joined before and cannot be yourself."));
        assertTrue(run(alex, "/sa receiver Alex").contains("Receiver must have joined before and cannot be yourself."));
        click(alex, 7);
        assertEquals("SendAnywhere | Choose Receiver", title(alex));
        // Slot 9 of the receiver menu picks Steve and returns to the compose menu with the
        // contents untouched.
        click(alex, 9);
        assertTrue(menu(alex).getItem(7).getItemMeta().getDisplayName().endsWith("Steve"));
        assertEquals(DIAMONDS, menu(alex).getItem(27));
        click(alex, 26);
        String id = find(said(alex), "ID ([0-9a-f]{8})");
        assertEquals("PENDING", column(id, "state"));
        // Diamonds 5 plus emeralds 3 give 8 items in 2 stacks.
        assertTrue(said(steve).contains("Parcel: 2 stack(s), 8 item(s)"));
        run(alex, "/sa");
        // After a send, the reopened menu starts with empty parcel rows.
        assertNull(menu(alex).getItem(27));
    }

    @Test void onlyPlainClicksMoveStacksAndEveryExitGivesThemBack() throws Exception {
        draft();
        click(alex, 27, ClickType.SHIFT_LEFT);
        assertEquals(DIAMONDS, menu(alex).getItem(27));
        // A right click picks up the diamonds. Slot 13 then keeps its barrel, and a shift click
        // from the player side is ignored, so the diamonds stay on the cursor.
        click(alex, 27, ClickType.RIGHT); click(alex, 13); click(alex, 56, ClickType.SHIFT_LEFT);
        assertEquals(DIAMONDS, alex.getItemOnCursor());
        assertEquals(Material.BARREL, menu(alex).getItem(13).getType());
        click(alex, 27);
        // Slot 18 gives both stacks back to their hotbar slots.
        click(alex, 18);
        assertEquals(List.of(DIAMONDS, EMERALDS), List.of(alex.getInventory().getItem(0), alex.getInventory().getItem(1)));
        draft(); alex.closeInventory(); server.settle();
        assertEquals(DIAMONDS, alex.getInventory().getItem(0));
        draft(); server.quit(alex); alex = server.join("Alex");
        assertEquals(EMERALDS, alex.getInventory().getItem(1));
    }

    @Test void refusedComposeSendsKeepTheDraft() throws Exception {
        reload("maximum-active-parcels: 1\nblock-barrel-items: true\n");
        // This send uses up maximum-active-parcels 1 before the draft is tried.
        quickSend("6 64 6");
        draft();
        world.getBlockAt(5, 64, 5).setType(Material.GLASS, false);
        // Each case is sent and then the receiver is set again, so every case after the first has
        // a receiver. With occupied 5 64 5 before free 7 64 7, occupancy is reported before the
        // active-parcel limit.
        String[][] cases = {{"/sa coords 7 64 7", "Choose a receiver first."}, {"/sa coords 5000 64 5", "Invalid destination / chunk not generated."},
            {"/sa coords 5 64 5", "Destination is occupied."}, {"/sa coords 7 64 7", "Too many active parcels."}};
        for (String[] c : cases) {
            run(alex, c[0]);
            click(alex, 26);
            assertTrue(said(alex).contains(c[1]), c[1]);
            run(alex, "/sa receiver Steve");
        }
        alex.setPermission("sendanywhere.dimension.nether", false);
        // Starting from SAME, two clicks reach NETHER. The two clicks after the refusal go on to
        // END and then SAME.
        click(alex, 4); click(alex, 4); click(alex, 26);
        assertTrue(said(alex).contains("No permission for that dimension."));
        click(alex, 4); click(alex, 4);
        // The quickSend earlier in this test is what the 30-second cooldown applies to.
        reload("send-cooldown-seconds: 30\nmaximum-active-parcels: 2\n");
        click(alex, 26);
        assertTrue(said(alex).contains("Sending cooldown active."));
        reload("maximum-active-parcels: 2\nblock-barrel-items: true\n");
        run(alex, "/sa coords 6 64 6");
        click(alex, 26);
        // 6 64 6 is the destination quickSend reserved.
        assertTrue(said(alex).contains("Coordinates already reserved."));
        run(alex, "/sa coords 7 64 7");
        // The barrel is put into slot 29 directly, and the refusal must leave the diamonds in slot
        // 27.
        menu(alex).setItem(29, new ItemStack(Material.BARREL));
        click(alex, 26);
        assertTrue(said(alex).contains("Barrels are blocked from parcels on this server."));
        assertEquals(DIAMONDS, menu(alex).getItem(27));
        // With all three parcel slots emptied, the send is refused.
        for (int slot = 27; slot < 30; slot++) menu(alex).setItem(slot, null);
        click(alex, 26);
        assertTrue(said(alex).contains("Put at least one item in the parcel."));
    }
}
