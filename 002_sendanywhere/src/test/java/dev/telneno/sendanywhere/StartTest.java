/*
 * Starts a server directly, without the shared harness. One test checks that the plug-in enables,
 * writes its default config and answers help. The other checks that a stored parcel with a state
 * the plug-in does not know keeps it from enabling and leaves that row untouched.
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

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir Path dir;

    @Test void enablesWritesConfigAndAnswersHelp() throws Exception {
        Server server = Server.start(dir.toFile());
        JavaPlugin plugin = server.load(getClass().getClassLoader());
        assertTrue(plugin.isEnabled());
        assertTrue(Files.readString(dir.resolve("plugins/SendAnywhere/config.yml")).contains("max-concurrent-chunk-loads: 2"));
        Player alex = server.join("Alex");
        server.dispatch(alex, "/sa help");
        assertTrue(alex.getMessages().contains("[SendAnywhere] /sa inbox - Incoming requests and parcels"));
        server.stop();
    }

    @Test void unknownStateKeepsItDisabledAndTheRowAsItWas() throws Exception {
        Server server = Server.start(dir.toFile());
        // Loading once and stopping creates parcels.db with its table, so a row can be inserted
        // while no plug-in is running.
        server.load(getClass().getClassLoader());
        server.stop();
        String db = "jdbc:sqlite:" + dir.resolve("plugins/SendAnywhere/parcels.db");
        try (Connection c = DriverManager.getConnection(db)) {
            // The 18 values fill every column in table order; only the state, LOST, matters to
            // this test.
            c.createStatement().execute("INSERT INTO parcels VALUES ('abcd1234','00000000-0000-0000-0000-000000000001','00000000-0000-0000-0000-000000000002','A','B','world',NULL,1,64,1,'1234',X'00','LOST',1,0,0,0,NULL)");
        }
        server = Server.start(dir.toFile());
        assertFalse(server.load(getClass().getClassLoader()).isEnabled());
        // Stopped before reading, so the check sees the file as the failed start left it: one LOST
        // row and no other means nothing was rewritten or added.
        server.stop();
        try (Connection c = DriverManager.getConnection(db); ResultSet r = c.createStatement().executeQuery("SELECT state, item FROM parcels")) {
            assertTrue(r.next());
            assertEquals("LOST", r.getString(1));
            assertFalse(r.next());
        }
    }
}
