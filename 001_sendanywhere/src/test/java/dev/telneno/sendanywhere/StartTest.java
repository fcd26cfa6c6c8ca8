/*
 * Checks plug-in startup without the shared harness, so no config file is written beforehand. A
 * clean start enables the plug-in, writes a default config with a 30-second send cooldown, and
 * answers /sa help. A stored record with an unknown state keeps the plug-in disabled and leaves
 * parcels.yml exactly as written.
 */
package dev.telneno.sendanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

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
    // No config existed before load, so this text is the default the plug-in writes out.
    assertTrue(Files.readString(dir.resolve("plugins/SendAnywhere/config.yml")).contains("send-cooldown-seconds: 30"));
    Player alex = server.join("Alex");
    server.dispatch(alex, "/sa help");
    assertTrue(alex.getMessages().contains("[SendAnywhere] /sa inbox - Incoming requests and parcels"));
    server.stop();
  }

  @Test void unknownStateKeepsItDisabledAndTheFileAsItWas() throws Exception {
    Path store = dir.resolve("plugins/SendAnywhere/parcels.yml");
    Files.createDirectories(store.getParent());
    // The record's state, LOST, is not one of the states the other tests use.
    String text = "parcels:\n  abcd1234:\n    sender: 00000000-0000-0000-0000-000000000001\n    receiver: 00000000-0000-0000-0000-000000000002\n    code: '1234'\n    item: AAAA\n    state: LOST\n";
    Files.writeString(store, text);
    Server server = Server.start(dir.toFile());
    assertFalse(server.load(getClass().getClassLoader()).isEnabled());
    // The failed start must not rewrite the store.
    assertEquals(text, Files.readString(store));
    server.stop();
  }
}
