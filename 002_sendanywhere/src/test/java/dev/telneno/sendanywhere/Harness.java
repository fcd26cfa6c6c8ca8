/*
 * Base for the plug-in tests. Before each test it writes config.yml under a temporary folder,
 * starts a server, loads the plug-in and has Alex and Steve join; after each test it stops the
 * server. Helpers drive players through commands and menu clicks and return only the chat lines
 * each action produced. Other helpers read or change parcels.db directly. Because sql restarts the
 * server, start assigns the plugin, player and world fields again, and references taken earlier go
 * stale.
 */
package dev.telneno.sendanywhere;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with the plug-in from plugin.yml, Alex and Steve online. */
abstract class Harness {
    /**
     * Every config written starts with this text. A zero cooldown lets a test send parcels back to
     * back, and the dimension map names the worlds that the overworld, nether and end arguments of
     * a send resolve to.
     */
    static final String BASE = "send-cooldown-seconds: 0\ndimensions: {overworld: world, nether: world_nether, end: world_the_end}\n";
    /**
     * Indexed by digit: 0 is slot 22 and 1 to 9 are slots 9 to 17, so enterPin of "07" clicks 22,
     * then 15, then the confirm slot.
     */
    static final int[] DIGIT_SLOTS = {22, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    @TempDir Path dir;
    Server server; JavaPlugin plugin; Player alex, steve; World world;

    @BeforeEach void setUp() throws Exception { config(""); start(); }
    @AfterEach void tearDown() throws Exception { server.stop(); }

    /**
     * Overwrites the whole file, so each call drops any extra settings an earlier call wrote; only
     * BASE plus this text remain.
     */
    void config(String extra) throws Exception { Path file = dir.resolve("plugins/SendAnywhere/config.yml"); Files.createDirectories(file.getParent()); Files.writeString(file, BASE + extra); }
    void reload(String extra) throws Exception { config(extra); server.dispatch(server.getConsoleSender(), "/sa reload"); }
    void start() throws Exception {
        // Reassigns every field, so after a restart the tests work with the new server's player
        // and world objects.
        server = Server.start(dir.toFile()); plugin = server.load(getClass().getClassLoader());
        alex = server.join("Alex"); steve = server.join("Steve"); world = server.getWorld("world");
    }

    /** Runs SQL on parcels.db with the plug-in stopped, then starts it again. */
    void sql(String statement, Object... values) throws Exception {
        // Stopping first means the plug-in is not running while this connection writes; start then
        // brings it back to read the changed row.
        server.stop();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/SendAnywhere/parcels.db")); PreparedStatement s = c.prepareStatement(statement)) {
            // JDBC parameters count from 1, so values[0] binds the first question mark.
            for (int i = 0; i < values.length; i++) s.setObject(i + 1, values[i]);
            s.executeUpdate();
        }
        start();
    }
    String column(String id, String column) throws Exception {
        // The column name is placed into the SQL text while the id is bound; an id with no row
        // gives null.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/SendAnywhere/parcels.db")); PreparedStatement s = c.prepareStatement("SELECT " + column + " FROM parcels WHERE id = ?")) {
            s.setString(1, id);
            try (ResultSet r = s.executeQuery()) { return r.next() ? r.getString(1) : null; }
        }
    }

    /**
     * Clearing first makes the returned text only what this command caused, once the server has
     * settled.
     */
    String run(Player player, String command) { player.getMessages().clear(); server.dispatch(player, command); server.settle(); return said(player); }
    static String said(Player player) { return String.join("\n", player.getMessages()); }
    /**
     * Returns the first capture group of the first match, or null; for example "ID: 1a2b3c4d" with
     * "ID: ([0-9a-f]{8})" gives "1a2b3c4d".
     */
    static String find(String text, String regex) { Matcher m = Pattern.compile(regex).matcher(text); return m.find() ? m.group(1) : null; }
    static String title(Player player) { return Server.plain(player.getOpenInventory().getTopInventory().title()); }
    static Inventory menu(Player player) { return player.getOpenInventory().getTopInventory(); }
    void click(Player player, int slot) { click(player, slot, ClickType.LEFT); }
    void click(Player player, int slot, ClickType type) { player.getMessages().clear(); server.click(player, slot, type); server.settle(); }

    /** Alex quick-sends 5 diamonds from hotbar 1 to Steve and confirms; gives the parcel id, or null when refused. */
    String quickSend(String destination) {
        // Hotbar slot 1 in the command is inventory index 0.
        alex.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
        run(alex, "/sa 1 Steve " + destination);
        // A refused send opens no Quick Send menu, so the title check returns null before any
        // confirm click.
        if (!title(alex).endsWith("Quick Send")) return null;
        click(alex, 23);
        return find(said(alex), "ID: ([0-9a-f]{8})");
    }
    /** Steve opens the parcel and clicks Accept Delivery. */
    String accept(String id) { run(steve, "/sa accept " + id); click(steve, 26); return said(steve); }
    /**
     * Slot 23 is clicked after the digits; a character other than 0 to 9 would index outside the
     * array.
     */
    void enterPin(Player player, String pin) { for (char c : pin.toCharArray()) click(player, DIGIT_SLOTS[c - '0']); click(player, 23); }
}
