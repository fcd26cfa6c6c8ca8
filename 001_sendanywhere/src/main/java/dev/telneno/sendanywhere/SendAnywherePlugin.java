/*
 * Lets players send items to each other on a Bukkit/Paper server. The sender's hotbar stack is
 * serialized into a parcel record, saved to parcels.yml and offered to the receiver. When the
 * receiver accepts, a tagged barrel is placed at the chosen coordinates. Right-clicking that
 * barrel opens a keypad menu, and entering the four-digit code hands the stack over. Parcels move
 * from PENDING to DELIVERED to CLAIMED, or to RETURNABLE when declined, cancelled or expired,
 * after which the sender reclaims the stack. Most state changes are paired with persist() and
 * rolled back when the write fails, while event handlers shield delivered barrels and a one-minute
 * timer expires stale parcels.
 */
package dev.telneno.sendanywhere;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance acts as the plugin, the event listener, the /sa executor and the tab completer. All
 * parcel state lives in the parcels map and is mirrored to parcels.yml by persist().
 */
public final class SendAnywherePlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
  /**
   * A parcel is PENDING until the receiver accepts and DELIVERED while its barrel stands. It
   * becomes RETURNABLE once declined, cancelled or expired, and CLAIMED after deliverToInventory
   * hands the stack out. CLAIMED records stay in the map and in the file.
   */
  private enum State {PENDING, DELIVERED, RETURNABLE, CLAIMED}

  /**
   * Mutable record written field by field by persist() and read back by loadParcels(). itemData is
   * the Base64 text of the stack's byte serialization, so item() builds a new ItemStack on every
   * call. y is the resolved placement height, failures counts wrong code entries since the last
   * lockout, and lockedUntil is in epoch milliseconds.
   */
  private static final class Parcel {
    String id, worldName, senderName, receiverName, code, itemData;
    UUID sender, receiver;
    int x, y, z, failures;
    long created, delivered, lockedUntil;
    State state;
    ItemStack item() { return ItemStack.deserializeBytes(Base64.getDecoder().decode(itemData)); }
  }

  /**
   * Keyed by parcel id. Ids are the first 8 characters of a UUID string, which are lowercase hex,
   * so lowercasing user input in onCommand makes lookups case-insensitive.
   */
  private final Map<String, Parcel> parcels = new HashMap<>();
  /**
   * Epoch milliseconds of each player's last successful send. It is held only in memory, so
   * cooldowns start over after a restart.
   */
  private final Map<UUID, Long> lastSend = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private File parcelsFile;
  private NamespacedKey tagKey;

  /**
   * Parcels are loaded before listeners and the command are registered, so a corrupt file disables
   * the plugin before any handler can act on incomplete data.
   */
  @Override public void onEnable() {
    saveDefaultConfig();
    tagKey = new NamespacedKey(this, "parcel_id");
    parcelsFile = new File(getDataFolder(), "parcels.yml");
    try { loadParcels(); }
    catch (Exception ex) {
      getLogger().severe("Unable to load parcels.yml; refusing to enable to protect stored items: " + ex.getMessage());
      Bukkit.getPluginManager().disablePlugin(this); return;
    }
    getServer().getPluginManager().registerEvents(this, this);
    PluginCommand cmd = getCommand("sa");
    if (cmd == null) { getLogger().severe("/sa missing in plugin.yml"); Bukkit.getPluginManager().disablePlugin(this); return; }
    cmd.setExecutor(this); cmd.setTabCompleter(this);
    // 20 ticks times 60 gives 1200 ticks, about one minute at 20 ticks per second; the first run
    // comes after the same delay.
    Bukkit.getScheduler().runTaskTimer(this, this::expireParcels, 20L * 60, 20L * 60);
    getLogger().info("SendAnywhere enabled with " + parcels.size() + " stored parcel records.");
  }
  @Override public void onDisable() { getLogger().info("SendAnywhere stopped."); }

  /**
   * help and reload also work from the console, but every other subcommand needs a Player with
   * sendanywhere.use. Any other first word with exactly five arguments is treated as a send, for
   * example "/sa 3 <player> 100 64 -20".
   */
  @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (args.length == 0 || args[0].equalsIgnoreCase("help")) { help(sender); return true; }
    if (args[0].equalsIgnoreCase("reload")) {
      if (!sender.hasPermission("sendanywhere.admin")) { tell(sender, "No permission."); return true; }
      reloadConfig(); tell(sender, "Configuration reloaded."); return true;
    }
    if (!(sender instanceof Player player)) { tell(sender, "Only in-game players can use parcel commands."); return true; }
    if (!player.hasPermission("sendanywhere.use")) { tell(player, "No permission to use SendAnywhere."); return true; }
    String sub = args[0].toLowerCase(Locale.ROOT);
    try {
      switch (sub) {
        case "inbox" -> listParcels(player, true);
        case "parcels" -> listParcels(player, false);
        case "returns" -> listReturns(player);
        // These subcommands all take exactly one parcel id, so lookup and the not-found check are
        // shared before dispatching on sub again.
        case "accept", "decline", "cancel", "reclaim", "code" -> {
          if (args.length != 2) { tell(player, "Usage: /sa " + sub + " <parcel-id>"); return true; }
          Parcel parcel = parcels.get(args[1].toLowerCase(Locale.ROOT));
          if (parcel == null) { tell(player, "Parcel not found."); return true; }
          switch (sub) {
            case "accept" -> accept(player, parcel); case "decline" -> decline(player, parcel);
            case "cancel" -> cancel(player, parcel); case "reclaim" -> reclaim(player, parcel);
            case "code" -> showCode(player, parcel);
          }
        }
        case "msg" -> resend(player, args);
        default -> {
          if (args.length == 5) send(player, args);
          else help(player);
        }
      }
    } catch (Exception ex) {
      getLogger().severe("Error handling /sa: " + ex);
      tell(player, "An internal error occurred. Your parcel record has not been intentionally discarded; please contact an admin.");
    }
    return true;
  }

  private void help(CommandSender sender) {
    tell(sender, "&6SendAnywhere &7by Example Studio");
    tell(sender, "&e/sa <hotbar 1-9> <player> <x> <y> <z> &7- Request delivery");
    tell(sender, "&e/sa inbox &7- Incoming requests and parcels");
    tell(sender, "&e/sa parcels &7- Outgoing parcels");
    tell(sender, "&e/sa accept <id> &7/ &e/sa decline <id>");
    tell(sender, "&e/sa msg <player> <code> &7- Privately resend an existing request");
    tell(sender, "&e/sa code <id> &7- View a code for your own delivery");
    tell(sender, "&e/sa cancel <id> &7- Cancel a parcel before it is claimed");
    tell(sender, "&e/sa returns &7/ &e/sa reclaim <id> &7- Reclaim returned items");
  }

  /**
   * Runs the cheap argument and limit checks first and touches the inventory only after every
   * check passes. Destination coordinates always refer to the sender's current world.
   */
  private void send(Player sender, String[] args) {
    int hotbar, x, y, z;
    try { hotbar = Integer.parseInt(args[0]); x = Integer.parseInt(args[2]); y = Integer.parseInt(args[3]); z = Integer.parseInt(args[4]); }
    catch (NumberFormatException ex) { tell(sender, "Usage: /sa <hotbar 1-9> <player> <x> <y> <z>"); return; }
    if (hotbar < 1 || hotbar > 9) { tell(sender, "Choose a hotbar slot between 1 and 9."); return; }
    Player onlineReceiver = Bukkit.getPlayerExact(args[1]);
    OfflinePlayer receiver = onlineReceiver != null ? onlineReceiver : Bukkit.getOfflinePlayer(args[1]);
    // && binds tighter than ||, so this rejects a receiver who has neither played before nor is
    // online, or one with no known name.
    if (!receiver.hasPlayedBefore() && !receiver.isOnline() || receiver.getName() == null) { tell(sender, "That receiver must have joined the server before."); return; }
    if (receiver.getUniqueId().equals(sender.getUniqueId())) { tell(sender, "You cannot send a parcel to yourself."); return; }
    long now = System.currentTimeMillis();
    // A negative configured value clamps to 0. The default of 30 seconds becomes 30000 ms.
    long cooldown = Math.max(0, getConfig().getLong("send-cooldown-seconds", 30)) * 1000L;
    if (now - lastSend.getOrDefault(sender.getUniqueId(), 0L) < cooldown) { tell(sender, "Wait before sending another parcel."); return; }
    // Only PENDING and DELIVERED parcels count toward the limit, and the configured maximum is
    // clamped to at least 1.
    long active = parcels.values().stream().filter(p -> p.sender.equals(sender.getUniqueId()) && (p.state == State.PENDING || p.state == State.DELIVERED)).count();
    if (active >= Math.max(1, getConfig().getInt("maximum-active-parcels", 5))) { tell(sender, "You have too many active parcels. Use /sa parcels."); return; }
    // Horizontal coordinates must stay within plus or minus 29,999,984.
    if (x > 29999984 || x < -29999984 || z > 29999984 || z < -29999984) { tell(sender, "Coordinates are outside allowed world bounds."); return; }
    World world = sender.getWorld();
    // y must lie strictly between the world's minimum and maximum height. The border test uses the
    // block's centre (x + 0.5, z + 0.5).
    if (y <= world.getMinHeight() || y >= world.getMaxHeight() || !world.getWorldBorder().isInside(new Location(world, x + 0.5, y, z + 0.5))) { tell(sender, "Destination is outside the world height or border."); return; }
    // x >> 4 turns a block coordinate into a chunk coordinate and floors for negatives. For
    // example, -20 >> 4 = -2, because blocks -32 to -17 belong to chunk -2.
    if (!world.isChunkGenerated(x >> 4, z >> 4)) { tell(sender, "Destination chunk has not been generated yet."); return; }
    if (getConfig().getStringList("blocked-worlds").contains(world.getName())) { tell(sender, "Delivery is disabled in this world."); return; }
    // PlacementResolver.NONE from resolveY means no usable position.
    int placeY = PlacementResolver.resolveY(world, x, y, z);
    if (placeY == PlacementResolver.NONE) {
      tell(sender, "&cNo safe parcel position here. Use the ground block or empty space above solid ground."); return;
    }
    // Reservation compares the resolved placeY, so two requests that resolve to the same block
    // conflict even if their requested y differs.
    for (Parcel existing : parcels.values()) {
      if ((existing.state == State.PENDING || existing.state == State.DELIVERED) && existing.worldName.equals(world.getName()) && existing.x == x && existing.y == placeY && existing.z == z) {
        tell(sender, "That destination is already reserved for another parcel."); return;
      }
    }
    // The block is only tested directly when its chunk is loaded; accept() checks the spot again.
    if (world.isChunkLoaded(x >> 4, z >> 4)) {
      Block target = world.getBlockAt(x, placeY, z);
      if (!safeSpot(target)) { tell(sender, "Location must be empty with a solid block underneath."); return; }
    }
    // Hotbar numbers 1 to 9 map to player inventory slots 0 to 8.
    ItemStack stack = sender.getInventory().getItem(hotbar - 1);
    if (stack == null || stack.getType().isAir() || stack.getAmount() <= 0) { tell(sender, "That hotbar slot is empty."); return; }
    if (stack.getType() == Material.BARREL && getConfig().getBoolean("block-barrel-items", false)) { tell(sender, "Barrel deliveries are disabled."); return; }
    Parcel parcel = new Parcel();
    // Draws new 8-character ids until one is not already used as a key.
    do { parcel.id = UUID.randomUUID().toString().substring(0, 8); } while (parcels.containsKey(parcel.id));
    parcel.sender = sender.getUniqueId(); parcel.receiver = receiver.getUniqueId();
    parcel.senderName = sender.getName(); parcel.receiverName = receiver.getName();
    parcel.worldName = world.getName(); parcel.x = x; parcel.y = placeY; parcel.z = z;
    parcel.created = now; parcel.state = State.PENDING; parcel.code = newCode(parcel.receiver);
    parcel.itemData = Base64.getEncoder().encodeToString(stack.serializeAsBytes());
    // Remove only after the complete serialized payload exists in memory.
    sender.getInventory().setItem(hotbar - 1, null);
    parcels.put(parcel.id, parcel);
    // If the write fails, the record is dropped and the same stack object goes back into its
    // original slot. lastSend is not updated, so no cooldown starts.
    if (!persist()) {
      parcels.remove(parcel.id); sender.getInventory().setItem(hotbar - 1, stack);
      tell(sender, "Storage write failed; your items were returned. Ask an admin to check the disk.");
      return;
    }
    lastSend.put(sender.getUniqueId(), now);
    tell(sender, "Request sent to &e" + parcel.receiverName + "&f. Parcel ID: &e" + parcel.id + "&f, code: &e" + parcel.code + "&f.");
    tell(sender, "The box will appear ONLY after the receiver accepts.");
    Player online = Bukkit.getPlayer(parcel.receiver);
    if (online != null) showRequest(online, parcel);
    else tell(sender, "Receiver is offline. The private request will appear when they join.");
  }

  /**
   * Produces a zero-padded four-digit code (7 becomes "0007") that no PENDING or DELIVERED parcel
   * of the same receiver already uses. With 10000 possible codes and 20000 random draws,
   * exhausting the loop throws, and onCommand reports that.
   */
  private String newCode(UUID receiver) {
    for (int tries = 0; tries < 20000; tries++) {
      String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
      boolean reused = parcels.values().stream().anyMatch(p -> p.receiver.equals(receiver) && (p.state == State.PENDING || p.state == State.DELIVERED) && code.equals(p.code));
      if (!reused) return code;
    }
    throw new IllegalStateException("No delivery codes left for this receiver");
  }

  /**
   * Shows nothing unless the player is the parcel's receiver and the parcel is still PENDING. The
   * ACCEPT and DECLINE parts run "/sa accept <id>" or "/sa decline <id>" as the clicking player,
   * which then passes through the normal command checks.
   */
  private void showRequest(Player receiver, Parcel p) {
    if (!receiver.getUniqueId().equals(p.receiver) || p.state != State.PENDING) return;
    tell(receiver, "&6&lSendAnywhere &8| &ePrivate delivery request");
    tell(receiver, "&f" + p.senderName + " &7wants to send you a parcel!");
    tell(receiver, "&7Destination: &f" + p.worldName + " &7at &f" + p.x + " " + p.y + " " + p.z);
    tell(receiver, "&7SendAnywhere: your delivery code is &e&l" + p.code);
    Component line = Component.text("[ ACCEPT ]", NamedTextColor.GREEN)
      .clickEvent(ClickEvent.runCommand("/sa accept " + p.id))
      .append(Component.text("   ", NamedTextColor.GRAY))
      .append(Component.text("[ DECLINE ]", NamedTextColor.RED).clickEvent(ClickEvent.runCommand("/sa decline " + p.id)));
    receiver.sendMessage(line);
    tell(receiver, "&8Request ID: " + p.id + " | No box will spawn without your approval.");
  }

  /**
   * Matches the sender's own PENDING parcels by receiver name (ignoring case) and exact code. When
   * several match, the first one in map iteration order is resent.
   */
  private void resend(Player sender, String[] args) {
    if (args.length != 3 || !args[2].matches("\\d{4}")) { tell(sender, "Usage: /sa msg <receiver> <4-digit-code>"); return; }
    List<Parcel> matches = parcels.values().stream().filter(p -> p.sender.equals(sender.getUniqueId()) && p.receiverName.equalsIgnoreCase(args[1]) && p.code.equals(args[2]) && p.state == State.PENDING).toList();
    if (matches.isEmpty()) { tell(sender, "No pending request matches that receiver and code."); return; }
    Player receiver = Bukkit.getPlayer(matches.get(0).receiver);
    if (receiver == null) { tell(sender, "Receiver is offline; the request will be shown on their next join."); return; }
    showRequest(receiver, matches.get(0)); tell(sender, "Private request resent to " + receiver.getName() + ".");
  }

  /**
   * Re-validates the destination, because the world, its border, its height limits or the
   * blocked-worlds list may have changed since the request was sent. An expired request is turned
   * into a return here instead of waiting for the timer.
   */
  private void accept(Player receiver, Parcel parcel) {
    if (!parcel.receiver.equals(receiver.getUniqueId())) { tell(receiver, "This request is not addressed to you."); return; }
    if (parcel.state != State.PENDING) { tell(receiver, "This request is no longer pending."); return; }
    if (expired(parcel)) { turnToReturn(parcel, "expired"); tell(receiver, "This request expired."); return; }
    World world = Bukkit.getWorld(parcel.worldName);
    if (world == null) { tell(receiver, "Destination world is unavailable. Ask the sender to cancel the parcel."); return; }
    if (parcel.y <= world.getMinHeight() || parcel.y >= world.getMaxHeight() || !world.getWorldBorder().isInside(new Location(world, parcel.x + .5, parcel.y, parcel.z + .5)) || !world.isChunkGenerated(parcel.x >> 4, parcel.z >> 4)) {
      tell(receiver, "Destination no longer valid. Ask the sender to cancel."); return;
    }
    if (getConfig().getStringList("blocked-worlds").contains(world.getName())) { tell(receiver, "Deliveries are disabled in this world."); return; }
    Block target = world.getBlockAt(parcel.x, parcel.y, parcel.z);
    // If the target block already carries this parcel's tag, the block is reused as is and the
    // resolve, safety and placement steps are skipped.
    boolean existingOwnedBox = parcelTag(target).equals(parcel.id);
    if (!existingOwnedBox) {
      // Re-resolves from the stored y. When no position resolves, the stored y is kept and
      // safeSpot decides whether it is still usable.
      int resolvedY = PlacementResolver.resolveY(world, parcel.x, parcel.y, parcel.z);
      if (resolvedY != PlacementResolver.NONE) { parcel.y = resolvedY; target = world.getBlockAt(parcel.x, parcel.y, parcel.z); }
    }
    if (!existingOwnedBox && !safeSpot(target)) { tell(receiver, "Target location is occupied or unsupported. Ask the sender to cancel and resend."); return; }
    if (!existingOwnedBox) {
      // Places the barrel without physics updates and stamps the parcel id into its persistent
      // data. parcelTag and removeBoxIfOwned later rely on that tag, and if tagging fails the
      // block reverts to air.
      target.setType(Material.BARREL, false);
      if (!(target.getState() instanceof TileState tile)) { target.setType(Material.AIR, false); tell(receiver, "Cannot initialize this parcel location."); return; }
      tile.getPersistentDataContainer().set(tagKey, PersistentDataType.STRING, parcel.id);
      // update(true, false) forces the tile state, including the tag, onto the block without
      // applying physics.
      if (!tile.update(true, false)) { target.setType(Material.AIR, false); tell(receiver, "Could not secure the parcel box."); return; }
    }
    // Mark as delivered and persist; on failure the state and a newly placed box are rolled back.
    parcel.state = State.DELIVERED; parcel.delivered = System.currentTimeMillis();
    if (!persist()) {
      parcel.state = State.PENDING; parcel.delivered = 0L;
      if (!existingOwnedBox) target.setType(Material.AIR, false);
      tell(receiver, "Storage failure: delivery was not accepted. Try again later."); return;
    }
    tell(receiver, "&aDelivery accepted! &fLocked parcel at &e" + parcel.worldName + " " + parcel.x + " " + parcel.y + " " + parcel.z + "&f. Right-click it and enter &e" + parcel.code + "&f.");
    notifySender(parcel, "&a" + parcel.receiverName + " accepted parcel " + parcel.id + ". The locked barrel has been placed.");
  }

  /**
   * Only the receiver can decline, and only while the parcel is PENDING. The parcel then goes to
   * the sender's returns.
   */
  private void decline(Player receiver, Parcel parcel) {
    if (!parcel.receiver.equals(receiver.getUniqueId()) || parcel.state != State.PENDING) { tell(receiver, "You cannot decline this request."); return; }
    if (turnToReturn(parcel, "declined")) tell(receiver, "&cParcel declined. The item is in the sender's return inbox.");
    else tell(receiver, "Cannot save decline right now. Try again later.");
  }

  /**
   * Only the sender can cancel, and cancelling works in both PENDING and DELIVERED, so a placed
   * barrel can also be recalled.
   */
  private void cancel(Player sender, Parcel parcel) {
    if (!parcel.sender.equals(sender.getUniqueId())) { tell(sender, "Only the original sender can cancel a parcel."); return; }
    if (parcel.state != State.PENDING && parcel.state != State.DELIVERED) { tell(sender, "This parcel cannot be cancelled."); return; }
    if (turnToReturn(parcel, "cancelled")) tell(sender, "Parcel cancelled. Claim your item using &e/sa reclaim " + parcel.id);
    else tell(sender, "Could not save cancellation; try again later.");
  }

  /**
   * Returns false without changes for any state other than PENDING or DELIVERED. The barrel is
   * removed only after the RETURNABLE state has been written, so a failed write leaves the box and
   * the old state in place.
   */
  private boolean turnToReturn(Parcel parcel, String reason) {
    if (parcel.state != State.PENDING && parcel.state != State.DELIVERED) return false;
    State old = parcel.state; parcel.state = State.RETURNABLE;
    if (!persist()) { parcel.state = old; return false; }
    if (old == State.DELIVERED) removeBoxIfOwned(parcel);
    notifySender(parcel, "&eParcel " + parcel.id + " was " + reason + ". Your item is safe in &e/sa returns &fand can be reclaimed.");
    return true;
  }

  /**
   * The stack goes back into the sender's inventory through the same claim path the receiver uses.
   */
  private void reclaim(Player player, Parcel parcel) {
    if (!parcel.sender.equals(player.getUniqueId()) || parcel.state != State.RETURNABLE) { tell(player, "This parcel isn't available for return to you."); return; }
    deliverToInventory(player, parcel, "Item returned to your inventory.");
  }

  /**
   * Both sender and receiver may view the code while the parcel is active.
   */
  private void showCode(Player player, Parcel parcel) {
    if (!parcel.sender.equals(player.getUniqueId()) && !parcel.receiver.equals(player.getUniqueId())) { tell(player, "This is not your parcel."); return; }
    if (parcel.state != State.PENDING && parcel.state != State.DELIVERED) { tell(player, "This code is no longer active."); return; }
    tell(player, "Parcel &e" + parcel.id + "&f - private delivery code: &e&l" + parcel.code);
  }

  /**
   * Lists at most 20 active parcels, newest first by creation time. For incoming PENDING rows the
   * full request with its buttons is shown again.
   */
  private void listParcels(Player player, boolean incoming) {
    List<Parcel> rows = parcels.values().stream()
      .filter(p -> incoming ? p.receiver.equals(player.getUniqueId()) : p.sender.equals(player.getUniqueId()))
      .filter(p -> p.state == State.PENDING || p.state == State.DELIVERED)
      .sorted((a, b) -> Long.compare(b.created, a.created)).limit(20).toList();
    if (rows.isEmpty()) { tell(player, incoming ? "No incoming parcels." : "No outgoing parcels."); return; }
    tell(player, incoming ? "&6Incoming parcels:" : "&6Your outgoing parcels:");
    for (Parcel p : rows) {
      tell(player, "&e" + p.id + " &7[" + p.state + "] &f" + (incoming ? "From " + p.senderName : "To " + p.receiverName) + " &7@ " + p.x + " " + p.y + " " + p.z);
      if (incoming && p.state == State.PENDING) showRequest(player, p);
    }
  }

  private void listReturns(Player player) {
    List<Parcel> rows = parcels.values().stream().filter(p -> p.sender.equals(player.getUniqueId()) && p.state == State.RETURNABLE).toList();
    if (rows.isEmpty()) { tell(player, "Your return inbox is empty."); return; }
    tell(player, "&6Returned items (use /sa reclaim <id>):");
    // item() deserializes the stored stack separately for its amount and its type.
    for (Parcel p : rows) tell(player, "&e" + p.id + "&7 - &f" + p.item().getAmount() + "x " + p.item().getType());
  }

  /**
   * Repeats the ownership checks for each state, since this is also reached from a scheduled task.
   * Only the receiver may claim a DELIVERED parcel, and only the sender a RETURNABLE one.
   */
  private void deliverToInventory(Player player, Parcel parcel, String doneMessage) {
    if (parcel.state == State.DELIVERED && !parcel.receiver.equals(player.getUniqueId())) return;
    if (parcel.state == State.RETURNABLE && !parcel.sender.equals(player.getUniqueId())) return;
    if (parcel.state != State.DELIVERED && parcel.state != State.RETURNABLE) return;
    PlayerInventory inv = player.getInventory();
    int emptySlot = -1;
    // Slots 0 to 35 cover the hotbar and main storage, not armour or offhand. A whole empty slot
    // is required, so the stack is never split or merged.
    for (int i = 0; i < 36; i++) {
      ItemStack current = inv.getItem(i);
      if (current == null || current.getType().isAir()) { emptySlot = i; break; }
    }
    if (emptySlot == -1) {
      tell(player, "You need at least one EMPTY inventory slot to receive this stack.");
      return;
    }
    ItemStack item; State old = parcel.state;
    // The stack is deserialized before any state change, so unreadable data leaves the record
    // untouched.
    try { item = parcel.item(); }
    catch (Exception ex) {
      getLogger().severe("Parcel " + parcel.id + " has unreadable item data: " + ex.getMessage());
      tell(player, "Item data error. Contact an admin; no record was deleted."); return;
    }
    // CLAIMED is written before the item is handed out. If the write fails, the old state is
    // restored and no item is given.
    parcel.state = State.CLAIMED;
    if (!persist()) { parcel.state = old; tell(player, "Storage failure: could not claim. Your item remains in storage."); return; }
    inv.setItem(emptySlot, item);
    if (old == State.DELIVERED) removeBoxIfOwned(parcel);
    tell(player, "&a" + doneMessage + " &f" + item.getAmount() + "x " + item.getType());
    if (old == State.DELIVERED) notifySender(parcel, "&a" + parcel.receiverName + " claimed parcel " + parcel.id + ".");
  }

  /**
   * A spot qualifies only when the block is air and the block directly below is solid.
   */
  private boolean safeSpot(Block block) { return block.getType().isAir() && block.getRelative(0, -1, 0).getType().isSolid(); }
  /**
   * Returns "" when the block has no tile state or no tag, so callers can compare with equals
   * without a null check.
   */
  private String parcelTag(Block block) {
    if (block.getState() instanceof TileState tile) {
      String id = tile.getPersistentDataContainer().get(tagKey, PersistentDataType.STRING);
      return id == null ? "" : id;
    }
    return "";
  }
  /**
   * Linear scan over all parcels, matching only DELIVERED ones at the exact block. Every
   * protection handler calls this for each block it checks.
   */
  private Parcel parcelAt(Block block) {
    for (Parcel p : parcels.values()) if (p.state == State.DELIVERED && p.worldName.equals(block.getWorld().getName()) && p.x == block.getX() && p.y == block.getY() && p.z == block.getZ()) return p;
    return null;
  }
  /**
   * Acts only when the world exists, the chunk is already loaded and the block still carries this
   * parcel's tag. Boxes in unloaded chunks are left for chunkLoad to clear.
   */
  private void removeBoxIfOwned(Parcel parcel) {
    World world = Bukkit.getWorld(parcel.worldName); if (world == null || !world.isChunkLoaded(parcel.x >> 4, parcel.z >> 4)) return;
    Block block = world.getBlockAt(parcel.x, parcel.y, parcel.z);
    if (parcel.id.equals(parcelTag(block))) block.setType(Material.AIR, false);
  }

  /**
   * ignoreCancelled = false lets this run even if another plugin cancelled the click. Checking
   * only the main hand keeps one right-click from being handled twice.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void interact(PlayerInteractEvent event) {
    if (event.getHand() != EquipmentSlot.HAND || event.getClickedBlock() == null || event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
    Parcel parcel = parcelAt(event.getClickedBlock()); if (parcel == null) return;
    // Cancelling stops the barrel's own inventory from opening. The keypad is opened instead only
    // after the tag, receiver and lockout checks pass.
    event.setCancelled(true);
    if (!parcel.id.equals(parcelTag(event.getClickedBlock()))) { tell(event.getPlayer(), "Parcel protection tag is missing. Contact an admin."); return; }
    if (!parcel.receiver.equals(event.getPlayer().getUniqueId())) { tell(event.getPlayer(), "&cThis locked parcel belongs to " + parcel.receiverName + "."); return; }
    if (System.currentTimeMillis() < parcel.lockedUntil) { tell(event.getPlayer(), "&cToo many incorrect attempts. Try again after the lockout ends."); return; }
    // Each right-click creates a new menu with no digits entered.
    event.getPlayer().openInventory(new CodeMenu(parcel).inventory);
  }

  /**
   * Each handler vetoes or strips out any block that is a DELIVERED parcel location, so breaking,
   * fire, pistons and explosions cannot remove the barrel.
   */
  @EventHandler(priority = EventPriority.HIGHEST) public void blockBreak(BlockBreakEvent event) { if (parcelAt(event.getBlock()) != null) { event.setCancelled(true); tell(event.getPlayer(), "This is a protected SendAnywhere parcel."); } }
  @EventHandler(priority = EventPriority.HIGHEST) public void burn(BlockBurnEvent event) { if (parcelAt(event.getBlock()) != null) event.setCancelled(true); }
  @EventHandler(priority = EventPriority.HIGHEST) public void pistonExtend(BlockPistonExtendEvent event) { if (event.getBlocks().stream().anyMatch(b -> parcelAt(b) != null)) event.setCancelled(true); }
  @EventHandler(priority = EventPriority.HIGHEST) public void pistonRetract(BlockPistonRetractEvent event) { if (event.getBlocks().stream().anyMatch(b -> parcelAt(b) != null)) event.setCancelled(true); }
  @EventHandler(priority = EventPriority.HIGHEST) public void entityExplode(EntityExplodeEvent event) { event.blockList().removeIf(b -> parcelAt(b) != null); }
  @EventHandler(priority = EventPriority.HIGHEST) public void blockExplode(BlockExplodeEvent event) { event.blockList().removeIf(b -> parcelAt(b) != null); }
  /**
   * Blocks automated item transfers into or out of a parcel barrel.
   */
  @EventHandler(priority = EventPriority.HIGHEST) public void inventoryMove(InventoryMoveItemEvent event) {
    if (isParcelInventory(event.getSource()) || isParcelInventory(event.getDestination())) event.setCancelled(true);
  }
  /**
   * The keypad's holder is a CodeMenu rather than a BlockState, so cancelling opens of parcel
   * inventories here does not affect it.
   */
  @EventHandler(priority = EventPriority.HIGHEST) public void inventoryOpen(InventoryOpenEvent event) {
    if (isParcelInventory(event.getInventory())) event.setCancelled(true);
  }
  private boolean isParcelInventory(Inventory inventory) {
    if (inventory.getHolder() instanceof BlockState state) return parcelAt(state.getBlock()) != null;
    return false;
  }

  /**
   * The array index is the digit. 0 sits at slot 38, between CLEAR (37) and UNLOCK (39), and 1 to
   * 9 form a 3 by 3 grid at slots 10 to 12, 19 to 21 and 28 to 30 of the 45-slot menu.
   */
  private static final int[] NUMBER_SLOTS = {38, 10, 11, 12, 19, 20, 21, 28, 29, 30};
  /**
   * As the inventory holder, the menu lets guiClick recognise its own screen. It stores the parcel
   * id rather than the record, so each click re-reads the current parcel.
   */
  private final class CodeMenu implements InventoryHolder {
    final String parcelId; final Inventory inventory; String digits = "";
    CodeMenu(Parcel parcel) {
      parcelId = parcel.id;
      inventory = Bukkit.createInventory(this, 45, Component.text("SendAnywhere | Locked Parcel", NamedTextColor.DARK_GREEN));
      for (int n = 0; n <= 9; n++) inventory.setItem(NUMBER_SLOTS[n], menuItem(Material.PAPER, "&e" + n));
      inventory.setItem(37, menuItem(Material.RED_WOOL, "&cCLEAR"));
      inventory.setItem(39, menuItem(Material.LIME_WOOL, "&aUNLOCK"));
      redraw();
    }
    /**
     * Pads the entry with underscores to four characters, for example "12" shows as "12__". Slot 4
     * shows the entry and slot 13 the parcel id.
     */
    void redraw() {
      String show = digits + "_".repeat(Math.max(0, 4 - digits.length()));
      inventory.setItem(4, menuItem(Material.NAME_TAG, "&6Enter 4 digits: &f" + show));
      inventory.setItem(13, menuItem(Material.BARREL, "&7Parcel: &f" + parcelId));
    }
    @Override public Inventory getInventory() { return inventory; }
  }
  /**
   * Translates & colour codes into the legacy display name; the setDisplayName call is deprecated,
   * hence the suppression.
   */
  @SuppressWarnings("deprecation")
  private ItemStack menuItem(Material material, String name) { ItemStack item = new ItemStack(material); var meta = item.getItemMeta(); if (meta != null) { meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name)); item.setItemMeta(meta); } return item; }
  /**
   * Cancels every click while the keypad is the top inventory, including clicks in the player's
   * own inventory, but only reacts to clicks in the keypad itself. The parcel is re-checked on
   * each click, and the menu closes once the parcel is no longer this player's DELIVERED one.
   */
  @EventHandler(priority = EventPriority.HIGHEST) public void guiClick(InventoryClickEvent event) {
    if (!(event.getView().getTopInventory().getHolder() instanceof CodeMenu menu)) return;
    event.setCancelled(true);
    if (!(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() != menu.inventory) return;
    Parcel parcel = parcels.get(menu.parcelId);
    // Closing is scheduled for the next tick, since Bukkit discourages closing an inventory from
    // inside its click event.
    if (parcel == null || parcel.state != State.DELIVERED || !parcel.receiver.equals(player.getUniqueId())) { Bukkit.getScheduler().runTask(this, player::closeInventory); return; }
    int slot = event.getRawSlot();
    if (slot == 37) { menu.digits = ""; }
    else if (slot == 39) {
      if (menu.digits.length() != 4) { tell(player, "Enter all four digits."); return; }
      if (System.currentTimeMillis() < parcel.lockedUntil) { Bukkit.getScheduler().runTask(this, player::closeInventory); tell(player, "Parcel temporarily locked."); return; }
      if (!parcel.code.equals(menu.digits)) {
        // With the default maximum of 5, the fifth wrong entry resets the counter and locks the
        // parcel for code-lockout-seconds (default 120 s, at least 1 s).
        parcel.failures++;
        int allowed = Math.max(1, getConfig().getInt("maximum-code-attempts", 5));
        if (parcel.failures >= allowed) {
          parcel.failures = 0;
          parcel.lockedUntil = System.currentTimeMillis() + 1000L * Math.max(1, getConfig().getLong("code-lockout-seconds", 120));
          tell(player, "&cToo many invalid attempts. Parcel locked temporarily.");
          Bukkit.getScheduler().runTask(this, player::closeInventory);
        } else tell(player, "&cIncorrect code. Remaining attempts: " + (allowed - parcel.failures));
        // Saves the failure count or lockout, clears the entry and redraws the keypad for the next
        // attempt.
        persist(); menu.digits = ""; menu.redraw(); return;
      }
      // Correct code: close the menu and claim the parcel on the next tick.
      Bukkit.getScheduler().runTask(this, () -> {
        player.closeInventory();
        // deliverToInventory checks the parcel's state and owner again, because the parcel may
        // have changed during the tick between the click and this task.
        deliverToInventory(player, parcel, "Parcel unlocked!");
      });
      return;
    } else {
      // Appends the clicked digit as text and ignores further digits once four are entered.
      for (int n = 0; n <= 9; n++) if (NUMBER_SLOTS[n] == slot && menu.digits.length() < 4) menu.digits += n;
    }
    menu.redraw();
  }
  /**
   * Dragging items across the keypad is blocked in the same way as clicking.
   */
  @EventHandler(priority = EventPriority.HIGHEST) public void guiDrag(InventoryDragEvent event) { if (event.getView().getTopInventory().getHolder() instanceof CodeMenu) event.setCancelled(true); }

  /**
   * Waits 30 ticks, about 1.5 seconds, after joining. It then shows up to 5 PENDING requests and a
   * count of returns waiting to be reclaimed.
   */
  @EventHandler public void join(PlayerJoinEvent event) {
    Bukkit.getScheduler().runTaskLater(this, () -> {
      Player player = event.getPlayer(); if (!player.isOnline()) return;
      parcels.values().stream().filter(p -> p.receiver.equals(player.getUniqueId()) && p.state == State.PENDING).limit(5).forEach(p -> showRequest(player, p));
      long returns = parcels.values().stream().filter(p -> p.sender.equals(player.getUniqueId()) && p.state == State.RETURNABLE).count();
      if (returns > 0) tell(player, "You have &e" + returns + "&f returned SendAnywhere parcel(s). Use &e/sa returns&f.");
    }, 30L);
  }

  /**
   * Clears barrels whose tag points to a parcel that is missing, CLAIMED or RETURNABLE, such as
   * boxes that could not be removed while their chunk was unloaded. Removal waits one tick and
   * confirms the tag is still present before replacing the block with air.
   */
  @EventHandler public void chunkLoad(ChunkLoadEvent event) {
    for (var state : event.getChunk().getTileEntities()) if (state instanceof TileState tile) {
      String id = tile.getPersistentDataContainer().get(tagKey, PersistentDataType.STRING); if (id == null) continue;
      Parcel parcel = parcels.get(id); if (parcel == null || parcel.state == State.CLAIMED || parcel.state == State.RETURNABLE) { Block block = tile.getBlock(); Bukkit.getScheduler().runTask(this, () -> { if (id.equals(parcelTag(block))) block.setType(Material.AIR, false); }); }
    }
  }

  /**
   * PENDING parcels count from creation and DELIVERED ones from delivery, and both limits clamp to
   * at least 1. For example, the 24-hour default is 86,400,000 ms.
   */
  private boolean expired(Parcel p) {
    long now = System.currentTimeMillis();
    if (p.state == State.PENDING) return now - p.created >= Math.max(1, getConfig().getLong("request-expiry-hours", 24)) * 3600_000L;
    if (p.state == State.DELIVERED) return now - p.delivered >= Math.max(1, getConfig().getLong("parcel-expiry-days", 7)) * 86400_000L;
    return false;
  }
  private void expireParcels() {
    // Iterates over a copy of the values, and turnToReturn only acts on PENDING or DELIVERED
    // parcels.
    for (Parcel parcel : new ArrayList<>(parcels.values())) if (expired(parcel)) turnToReturn(parcel, "expired");
  }
  /**
   * Messages are dropped silently when the sender is offline.
   */
  private void notifySender(Parcel parcel, String msg) { Player sender = Bukkit.getPlayer(parcel.sender); if (sender != null) tell(sender, msg); }
  /**
   * Adds the plugin prefix and converts & colour codes for every chat line.
   */
  private void tell(CommandSender to, String msg) { to.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8[&6SendAnywhere&8] &f" + msg)); }

  /**
   * A missing file means no parcels. A non-empty file without a "parcels" root, or any single bad
   * record, throws and aborts loading entirely rather than skipping records. Item data is only
   * checked as Base64 here and is not deserialized until it is claimed.
   */
  private void loadParcels() throws IOException {
    if (!parcelsFile.exists()) return;
    YamlConfiguration yaml = YamlConfiguration.loadConfiguration(parcelsFile);
    ConfigurationSection section = yaml.getConfigurationSection("parcels");
    if (section == null) {
      if (parcelsFile.length() > 0L && !yaml.contains("parcels")) throw new IOException("Storage file has no 'parcels' root");
      return;
    }
    for (String id : section.getKeys(false)) {
      String path = "parcels." + id + ".";
      try {
        Parcel p = new Parcel(); p.id = id;
        p.sender = UUID.fromString(yaml.getString(path + "sender", ""));
        p.receiver = UUID.fromString(yaml.getString(path + "receiver", ""));
        p.senderName = yaml.getString(path + "sender-name", "unknown"); p.receiverName = yaml.getString(path + "receiver-name", "unknown");
        p.worldName = yaml.getString(path + "world", "world"); p.x = yaml.getInt(path + "x"); p.y = yaml.getInt(path + "y"); p.z = yaml.getInt(path + "z");
        p.code = yaml.getString(path + "code", ""); p.itemData = yaml.getString(path + "item", "");
        p.state = State.valueOf(yaml.getString(path + "state", "PENDING")); p.created = yaml.getLong(path + "created"); p.delivered = yaml.getLong(path + "delivered");
        p.failures = yaml.getInt(path + "failures"); p.lockedUntil = yaml.getLong(path + "locked-until");
        if (p.itemData.isEmpty()) throw new IllegalArgumentException("Missing item payload");
        Base64.getDecoder().decode(p.itemData); parcels.put(id, p);
      } catch (Exception ex) { throw new IOException("Invalid parcel record " + id, ex); }
    }
  }
  /**
   * Rebuilds the whole file from the map on every call. The text goes to parcels.yml.tmp first and
   * is then moved over parcels.yml, atomically where the file system supports it, so the file is
   * replaced whole. Returns false after logging when any I/O step fails.
   */
  private boolean persist() {
    YamlConfiguration yaml = new YamlConfiguration();
    for (Parcel p : parcels.values()) {
      String path = "parcels." + p.id + ".";
      yaml.set(path + "sender", p.sender.toString()); yaml.set(path + "receiver", p.receiver.toString());
      yaml.set(path + "sender-name", p.senderName); yaml.set(path + "receiver-name", p.receiverName);
      yaml.set(path + "world", p.worldName); yaml.set(path + "x", p.x); yaml.set(path + "y", p.y); yaml.set(path + "z", p.z);
      yaml.set(path + "code", p.code); yaml.set(path + "item", p.itemData); yaml.set(path + "state", p.state.name());
      yaml.set(path + "created", p.created); yaml.set(path + "delivered", p.delivered); yaml.set(path + "failures", p.failures); yaml.set(path + "locked-until", p.lockedUntil);
    }
    // An empty map still writes an empty "parcels" section, so loadParcels finds the root on the
    // next start.
    if (parcels.isEmpty()) yaml.set("parcels", new HashMap<>());
    Path temporary = parcelsFile.toPath().resolveSibling("parcels.yml.tmp");
    try {
      Files.createDirectories(parcelsFile.toPath().getParent());
      Files.writeString(temporary, yaml.saveToString(), StandardCharsets.UTF_8);
      try { Files.move(temporary, parcelsFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
      catch (AtomicMoveNotSupportedException atomicNotSupported) { Files.move(temporary, parcelsFile.toPath(), StandardCopyOption.REPLACE_EXISTING); }
      return true;
    } catch (IOException ex) { getLogger().severe("COULD NOT SAVE parcels.yml: " + ex.getMessage()); return false; }
  }

  /**
   * The first argument offers slot numbers, subcommands and, for admins, reload. The second offers
   * player names after a slot digit or msg, and after an id subcommand it offers up to 20 sorted
   * ids of parcels the player sent or receives, in any state.
   */
  @Override public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
    if (args.length == 1) { List<String> out = new ArrayList<>(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "help", "inbox", "parcels", "returns", "accept", "decline", "cancel", "reclaim", "code", "msg")); if (sender.hasPermission("sendanywhere.admin")) out.add("reload"); return out.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT))).toList(); }
    if (args.length == 2 && (args[0].matches("[1-9]") || args[0].equalsIgnoreCase("msg"))) {
      return onlinePlayerSuggestions(sender, args[1]);
    }
    if (args.length == 2 && sender instanceof Player player && List.of("accept", "decline", "cancel", "reclaim", "code").contains(args[0].toLowerCase(Locale.ROOT))) {
      String prefix = args[1].toLowerCase(Locale.ROOT);
      return parcels.values().stream()
        .filter(p -> p.sender.equals(player.getUniqueId()) || p.receiver.equals(player.getUniqueId()))
        .map(p -> p.id).distinct().sorted().filter(id -> id.startsWith(prefix)).limit(20).toList();
    }
    return List.of();
  }

  /**
   * The console sees every online player. A player sees only the others they can see, never
   * themselves, as up to 40 names matched by prefix and sorted case-insensitively.
   */
  private List<String> onlinePlayerSuggestions(CommandSender sender, String partialArgument) {
    String prefix = partialArgument.toLowerCase(Locale.ROOT);
    return Bukkit.getOnlinePlayers().stream()
      .filter(candidate -> !(sender instanceof Player seer) || (seer.canSee(candidate) && !seer.getUniqueId().equals(candidate.getUniqueId())))
      .map(Player::getName)
      .filter(name -> name != null && name.toLowerCase(Locale.ROOT).startsWith(prefix))
      .distinct().sorted(String.CASE_INSENSITIVE_ORDER).limit(40).toList();
  }
}
