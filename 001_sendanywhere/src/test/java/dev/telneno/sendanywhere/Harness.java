/*
 * Shared JUnit base for the parcel tests. Each test gets a fresh temp directory, a config with the
 * send cooldown set to zero, a started server with the plug-in loaded, and Alex and Steve joined.
 * The helpers write config text, read or edit single fields of parcels.yml, run commands and
 * return only that command's chat, and script sends, accepts and code entry through menu clicks.
 * The server stops after every test. start() replaces the server, plugin, player and world fields,
 * so tests that restart must use the new values.
 */
package dev.telneno.sendanywhere;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with the plug-in from plugin.yml, Alex and Steve online. */
abstract class Harness {
  /**
   * Menu slot for each digit, indexed by the digit: 0 is slot 38, 1 is slot 10 and 9 is slot 30.
   */
  static final int[] DIGIT_SLOTS = {38, 10, 11, 12, 19, 20, 21, 28, 29, 30};
  @TempDir Path dir;
  Server server; JavaPlugin plugin; Player alex, steve; World world;

  /**
   * The config is written before start, so the plug-in reads it when it loads.
   */
  @BeforeEach void setUp() throws Exception { config("send-cooldown-seconds: 0\n"); start(); }
  @AfterEach void tearDown() throws Exception { server.stop(); }

  void config(String text) throws Exception { Path file = dir.resolve("plugins/SendAnywhere/config.yml"); Files.createDirectories(file.getParent()); Files.writeString(file, text); }
  void start() throws Exception {
    server = Server.start(dir.toFile()); plugin = server.load(getClass().getClassLoader());
    alex = server.join("Alex"); steve = server.join("Steve"); world = server.getWorld("world");
  }
  File store() { return dir.resolve("plugins/SendAnywhere/parcels.yml").toFile(); }
  /** Stops, sets one field of a stored record, and starts again. */
  void edit(String id, String key, Object value) throws Exception {
    // The server is stopped first, and start() afterwards makes the new plug-in read the edited
    // record from disk.
    server.stop();
    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(store()); yaml.set("parcels." + id + "." + key, value);
    Files.writeString(store().toPath(), yaml.saveToString());
    start();
  }
  String record(String id, String key) { return YamlConfiguration.loadConfiguration(store()).getString("parcels." + id + "." + key); }

  /**
   * Messages are cleared before dispatching and the server is settled before collecting, so the
   * text returned holds only this command's replies.
   */
  String run(Player player, String command) { player.getMessages().clear(); server.dispatch(player, command); server.settle(); return said(player); }
  static String said(Player player) { return String.join("\n", player.getMessages()); }
  /**
   * Returns group 1 of the first match, or null when nothing matches.
   */
  static String find(String text, String regex) { Matcher m = Pattern.compile(regex).matcher(text); return m.find() ? m.group(1) : null; }

  /** Alex sends 5 diamonds from hotbar 1 to Steve; gives the parcel id, or null when refused. */
  String send(int x, int y, int z) {
    alex.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
    // A refused send prints no Parcel ID, so null comes back.
    return find(run(alex, "/sa 1 Steve " + x + " " + y + " " + z), "Parcel ID: ([0-9a-f]{8})");
  }
  String sendAndAccept(int x, int z) { String id = send(x, 64, z); run(steve, "/sa accept " + id); return id; }
  /**
   * Clicks the slot for each digit, for example 2 maps to DIGIT_SLOTS[2] = 11, and then slot 39 to
   * submit.
   */
  void enterCode(Player player, String code) { for (char c : code.toCharArray()) click(player, DIGIT_SLOTS[c - '0']); click(player, 39); }
  void click(Player player, int slot) { server.click(player, slot, ClickType.LEFT); server.settle(); }
}
