/*
 * Checks that parcels.db keeps its data across restarts, comparing rows column by column before
 * and after a stop and start. It also checks that parcels.yml records are imported on start and
 * that bad ones keep the plug-in disabled. Interrupted transfers are logged and settled only
 * through operator or console commands. Stopping hands draft items back and closes the database.
 * Each test that stops the server starts it again, so the shared tearDown has a server to stop.
 */
package dev.telneno.sendanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class StoreTest extends Harness {
    List<String> rows() throws Exception {
        List<String> out = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/SendAnywhere/parcels.db")); ResultSet r = c.createStatement().executeQuery("SELECT * FROM parcels ORDER BY id")) {
            // All 18 columns of each row, joined with '|' and ordered by id, so two snapshots
            // compare as plain strings.
            while (r.next()) { StringBuilder row = new StringBuilder(); for (int i = 1; i <= 18; i++) row.append(r.getString(i)).append('|'); out.add(row.toString()); }
        }
        return out;
    }

    @Test void everyFieldSurvivesARestart() throws Exception {
        String delivered = quickSend("3 64 3"), pending = quickSend("4 64 4");
        accept(delivered);
        // Steve stands beside the delivered block so that right-clicking it leads to the code
        // entry that enterPin drives.
        steve.teleport(new org.bukkit.Location(world, 3.5, 64, 5.5));
        server.rightClick(steve, world.getBlockAt(3, 64, 3)); server.settle();
        // One more than the stored code, wrapped to four digits, never matches it: code 0042 gives
        // "0043" and 9999 gives "0000".
        enterPin(steve, String.format("%04d", (Integer.parseInt(column(delivered, "code")) + 1) % 10000));
        List<String> before = rows();
        // After stop and start, the following run calls use the new player objects that start
        // assigned.
        server.stop(); start();
        assertTrue(run(steve, "/sa inbox").contains("Parcel: 1 stack(s), 5 item(s)"));
        // Cancelling the pending parcel touches only its own row, so the delivered row must still
        // equal its earlier snapshot and must hold a field that reads exactly 1.
        run(alex, "/sa cancel " + pending);
        String row = before.stream().filter(r -> r.startsWith(delivered)).findFirst().orElseThrow();
        assertTrue(row.contains("|1|") && rows().contains(row));
    }

    @Test void v1RecordsMigrateAndBadOnesStopTheStart() throws Exception {
        server.stop();
        // With no database file, the start has to import parcels.yml.
        Files.delete(dir.resolve("plugins/SendAnywhere/parcels.db"));
        // The item is stored as Base64 of the serialized stack, and created is the current time so
        // the parcel is not expired.
        String item = Base64.getEncoder().encodeToString(new ItemStack(Material.DIAMOND, 5).serializeAsBytes());
        String yml = "parcels:\n  abcd1234:\n    sender: " + alex.getUniqueId() + "\n    receiver: " + steve.getUniqueId() + "\n    sender-name: Alex\n    receiver-name: Steve\n"
            + "    world: world\n    x: 3\n    y: 64\n    z: 3\n    code: '1234'\n    item: " + item + "\n    state: PENDING\n    created: " + System.currentTimeMillis() + "\n";
        Path legacy = dir.resolve("plugins/SendAnywhere/parcels.yml");
        Files.writeString(legacy, yml);
        start();
        // The record names its world; the import stores that world's UID.
        assertEquals(world.getUID().toString(), column("abcd1234", "world_uuid"));
        assertEquals("PENDING", column("abcd1234", "state"));
        assertTrue(run(steve, "/sa inbox").contains("Parcel: 1 stack(s), 5 item(s)"));
        // The import leaves the old file exactly as written.
        assertEquals(yml, Files.readString(legacy));
        // A two-digit code and an empty item each make the import fail and the plug-in stay
        // disabled; the database is deleted every round so the import runs again.
        for (String bad : List.of(yml.replace("'1234'", "'12'"), yml.replace(item, "''"))) {
            server.stop();
            Files.delete(dir.resolve("plugins/SendAnywhere/parcels.db"));
            Files.writeString(legacy, bad);
            start();
            assertFalse(plugin.isEnabled());
        }
    }

    @Test void auditAndRecoverInterruptedTransfers() throws Exception {
        String claiming = quickSend("3 64 3"), pending = quickSend("4 64 4");
        accept(claiming);
        List<String> log = new ArrayList<>();
        // Collects log messages so the warning written during the restart can be checked.
        Handler handler = new Handler() { @Override public void publish(LogRecord r) { log.add(r.getMessage()); } @Override public void flush() { } @Override public void close() { } };
        Logger.getLogger("SendAnywhere").addHandler(handler);
        // With the plug-in stopped, the delivered parcel is set to CLAIMING, and the restart
        // inside sql finds it so while the handler listens.
        sql("UPDATE parcels SET state = 'CLAIMING' WHERE id = ?", claiming);
        Logger.getLogger("SendAnywhere").removeHandler(handler);
        assertTrue(log.contains("RECOVERY REQUIRED: 1 transfer(s) interrupted. Use /sa audit. No ambiguous item will auto-payout."));
        // Without operator rights, audit and recover only answer No permission.
        assertTrue(run(steve, "/sa audit").endsWith("No permission."));
        assertTrue(run(steve, "/sa recover " + claiming + " claimed").endsWith("No permission."));
        server.op("Alex");
        assertTrue(run(alex, "/sa audit").contains("[SA AUDIT] " + claiming + " state=CLAIMING from=Alex to=Steve DIAMONDx5"));
        assertTrue(run(alex, "/sa recover " + claiming).contains("Usage: /sa recover <id> <void|returnable|claimed>"));
        // Recovery only accepts parcels in an interrupted state such as CLAIMING; a PENDING one is
        // refused.
        assertTrue(run(alex, "/sa recover " + pending + " void").contains("Parcel is not in an ambiguous transfer state."));
        assertTrue(run(alex, "/sa recover " + claiming + " lost").contains("Choose void, returnable or claimed."));
        // Run from the console, which is why the reply is read from the console messages.
        server.dispatch(server.getConsoleSender(), "/sa recover " + claiming + " claimed"); server.settle();
        assertTrue(server.getConsoleMessages().contains("[SendAnywhere] Recovery saved. Ensure player inventory reconciliation was performed."));
        assertEquals("CLAIMED", column(claiming, "state"));
        // The block delivered earlier at 3 64 3 is expected to be gone once the parcel is
        // recovered as claimed.
        assertEquals(Material.AIR, world.getBlockAt(3, 64, 3).getType());
    }

    @Test void stopGivesDraftsBackAndClosesTheDatabase() throws Exception {
        alex.getInventory().setItem(0, new ItemStack(Material.APPLE, 3));
        // These clicks move the three apples into a draft, which the open menu then shows at slot
        // 27.
        run(alex, "/sa"); click(alex, 54); click(alex, 27);
        assertEquals(new ItemStack(Material.APPLE, 3), menu(alex).getItem(27));
        server.stop();
        // Stopping returns the drafted apples to hotbar slot 1.
        assertEquals(new ItemStack(Material.APPLE, 3), alex.getInventory().getItem(0));
        // No -wal file left means SQLite closed the database and folded its write-ahead log back
        // in.
        assertFalse(Files.exists(dir.resolve("plugins/SendAnywhere/parcels.db-wal")));
        // Started again so the shared tearDown has a server to stop.
        start();
    }
}
