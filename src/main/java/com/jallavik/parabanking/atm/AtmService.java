/*
 * Ties stored ATMs to world blocks and opens the ATM menu when a player right-clicks one. reload
 * fetches every ATM from storage and swaps in a new unmodifiable map keyed by location string, so
 * readers see either the whole old map or the whole new one. The admin command either records a
 * one-minute registration, which the player's next block right-click consumes to create an ATM, or
 * lists, shows, retires or edits stored ATMs. Each write is followed by a reload.
 */
package com.jallavik.parabanking.atm;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.util.Data;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class AtmService implements Listener {
  /**
   * Pending create request from the command; it lapses 60_000 ms, one minute, after it is made.
   */
  private static final class Registration {
    final String name;
    final long expires;

    Registration(String name) {
      this.name = name;
      this.expires = System.currentTimeMillis() + 60_000L;
    }
  }

  private final ParaBankingPlugin plugin;
  /**
   * Replaced as a whole by reload, never changed in place; empty until the first load, so no block
   * counts as an ATM before then.
   */
  private volatile Map<String, Atm> locations = Collections.emptyMap();
  /**
   * Player id to pending create; an entry is removed on that player's next block right-click or on
   * quit.
   */
  private final Map<UUID, Registration> registering = new HashMap<>();

  public AtmService(ParaBankingPlugin plugin) {
    this.plugin = plugin;
  }

  public CompletableFuture<Void> reload() {
    return plugin.storage().atms().thenAccept(list -> {
      Map<String, Atm> map = new HashMap<>();
      for (Atm a : list) map.put(a.location(), a);
      locations = Collections.unmodifiableMap(map);
    });
  }

  private static String key(Block block) {
    return block.getWorld().getUID() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
  }

  /**
   * Re-checks an ATM just before use: world, permission, still registered at that spot with the
   * same id and enabled, player near the block's centre, chunk loaded, block still of the stored
   * material. Example: ATM at 10,64,10 has centre 10.5,64.5,10.5; a player at 10.5,64.5,15.5 is 5
   * away, 25 squared, within the limit of 36.
   */
  public boolean accessible(Player p, Atm atm) {
    if (!p.isOnline() || !p.hasPermission("parabanking.atm") || !p.getWorld().getUID().equals(atm.world))
      return false;
    Atm current = locations.get(atm.location());
    if (current == null || !current.id.equals(atm.id) || !current.enabled) return false;
    double x = p.getLocation().getX() - (atm.x + 0.5);
    double y = p.getLocation().getY() - (atm.y + 0.5);
    double z = p.getLocation().getZ() - (atm.z + 0.5);
    // Shifting by 4 turns block coordinates into chunk coordinates; the loaded check comes before
    // getBlockAt reads the block.
    if (x * x + y * y + z * z > 36 || !p.getWorld().isChunkLoaded(atm.x >> 4, atm.z >> 4))
      return false;
    return p.getWorld().getBlockAt(atm.x, atm.y, atm.z).getType().name().equals(atm.material);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void interact(PlayerInteractEvent e) {
    if (!plugin.ready() || e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null)
      return;
    // Skip the off-hand copy of the click; looked up reflectively for servers without getHand.
    try {
      Object hand = e.getClass().getMethod("getHand").invoke(e);
      if (hand != null && hand.toString().equals("OFF_HAND")) return;
    } catch (ReflectiveOperationException ignored) {}
    Player p = e.getPlayer();
    Block block = e.getClickedBlock();
    // Removed up front, so a registration serves one click only, even when that click is refused
    // or the request has expired.
    Registration request = registering.remove(p.getUniqueId());
    if (request != null) {
      e.setCancelled(true);
      // Permissions are checked again at click time, as they may have changed since the command.
      if (request.expires < System.currentTimeMillis()
          || !p.hasPermission("parabanking.admin") || !p.hasPermission("parabanking.admin.atm")) {
        plugin.messages().send(p, "no-permission");
        return;
      }
      try {
        if (!plugin.getConfig().getStringList("atms.allowed-materials")
            .contains(block.getType().name()))
          throw new IllegalArgumentException("atm-material");
        // The new ATM starts enabled with no uses and 0.00 fees; the fee comes from config and
        // must be zero or more, and the maximum is parsed by Money.parse.
        Atm atm = new Atm(UUID.randomUUID(), request.name, block.getWorld().getUID(), block.getX(),
            block.getY(), block.getZ(), block.getType().name(), p.getUniqueId(), true,
            plugin.getConfig().getBoolean("atms.require-card", true),
            nonnegative(plugin.getConfig().getString("atms.default-fee", "0.00")),
            Money.parse(plugin.getConfig().getString("atms.default-maximum", "10000.00")), 0,
            new BigDecimal("0.00"));
        complete(p, plugin.storage().registerAtm(atm, p.getName()).thenCompose(v -> reload()),
            "admin-updated");
      } catch (Exception error) {
        plugin.messages().error(p, error);
      }
      return;
    }
    Atm atm = locations.get(key(block));
    if (atm == null) return;
    // Cancelled before the access check, so a refused ATM block is still not used as a plain
    // block.
    e.setCancelled(true);
    if (!accessible(p, atm)) {
      plugin.messages().send(p, "atm-disabled");
      return;
    }
    plugin.managementGui().atm(p, atm);
  }

  @EventHandler
  public void quit(PlayerQuitEvent e) {
    registering.remove(e.getPlayer().getUniqueId());
  }

  /**
   * a[1] picks the action; accepted forms are create <name>, list, info <a[2]>, remove <a[2]>
   * CONFIRM and edit <a[2]> <field> <value>; any other shape ends in atm-usage.
   */
  public void command(CommandSender s, String[] a) {
    if (!s.hasPermission("parabanking.admin") || !s.hasPermission("parabanking.admin.atm")) {
      plugin.messages().send(s, "no-permission");
      return;
    }
    try {
      if (a.length < 2) throw new IllegalArgumentException("atm-usage");
      String action = a[1].toLowerCase(Locale.ROOT);
      if (action.equals("create") && a.length == 3) {
        if (!(s instanceof Player)) throw new IllegalArgumentException("player-only");
        // Names are 1 to 32 letters, digits, underscores or hyphens.
        if (!a[2].matches("[A-Za-z0-9_-]{1,32}")) throw new IllegalArgumentException("atm-usage");
        registering.put(((Player) s).getUniqueId(), new Registration(a[2]));
        plugin.messages().send(s, "atm-register-click");
        return;
      }
      if (action.equals("list") && a.length == 2) {
        // An empty list reuses the history-empty message; output is sent on the main thread.
        complete(s, plugin.storage().atms().thenAccept(list -> plugin.onMain(() -> {
          if (list.isEmpty()) plugin.messages().send(s, "history-empty");
          for (Atm atm : list) show(s, atm);
        })), "");
        return;
      }
      if (action.equals("info") && a.length == 3) {
        complete(s, plugin.storage().atm(a[2]).thenAccept(atm -> plugin.onMain(() -> show(s, atm))), "");
        return;
      }
      CompletableFuture<?> future;
      // The fourth word must be CONFIRM, in any case, or the command falls through to atm-usage.
      if (action.equals("remove") && a.length == 4 && a[3].equalsIgnoreCase("CONFIRM"))
        future = plugin.storage().retireAtm(a[2], s.getName());
      else if (action.equals("edit") && a.length == 5)
        future = plugin.storage().editAtm(a[2], a[3].toLowerCase(Locale.ROOT), a[4], s.getName());
      else throw new IllegalArgumentException("atm-usage");
      complete(s, future.thenCompose(v -> reload()), "admin-updated");
    } catch (Exception e) {
      plugin.messages().error(s, e);
    }
  }

  /**
   * new BigDecimal throws on unparseable text; Money.requireValid runs next, then a negative
   * amount is rejected with invalid-amount.
   */
  private static BigDecimal nonnegative(String value) {
    BigDecimal amount = Money.requireValid(new BigDecimal(value));
    if (amount.signum() < 0) throw new IllegalArgumentException("invalid-amount");
    return amount;
  }

  private void complete(CommandSender s, CompletableFuture<?> future, String message) {
    future.whenComplete((v, e) -> plugin.onMain(() -> {
      if (e != null) plugin.messages().error(s, e);
      else if (!message.isEmpty()) plugin.messages().send(s, message);
    }));
  }

  private void show(CommandSender s, Atm atm) {
    plugin.messages().send(s, "atm-info",
        Data.map("id", atm.id.toString(), "name", atm.name, "location", atm.location(),
            "enabled", Boolean.toString(atm.enabled), "fee", atm.fee.toPlainString(), "maximum",
            atm.maximum.toPlainString(), "card", Boolean.toString(atm.requireCard), "uses",
            Long.toString(atm.uses), "fees", atm.fees.toPlainString()));
  }
}
