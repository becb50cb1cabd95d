/*
 * Chest menus of 54 slots for browsing scheduled payments, viewing one, and confirming a pause,
 * resume or cancel, over the player's own schedules or, in admin mode, over all. Each screen is a
 * Menu holder mapping slots to actions; clicks are all cancelled and the matching action runs a
 * tick later if that menu is still on top. List and detail data load asynchronously, and each
 * load's main-thread callback gives up unless its random token in loads is still the player's
 * latest.
 */
package com.jallavik.parabanking.automation;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.compat.NativeCompatibility;
import com.jallavik.parabanking.compat.RichText;
import com.jallavik.parabanking.util.Data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class AutomationGui implements Listener {
  /**
   * Fourteen inner slots of rows two and three; list entry i goes to GRID.get(i), so a page is
   * expected to hold at most fourteen entries.
   */
  private static final List<Integer> GRID = Data.list(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22,
      23, 24, 25);
  private static final class Menu implements InventoryHolder {
    final UUID viewer;
    final boolean admin;
    final Map<Integer, Runnable> actions = new HashMap<>();
    Inventory inventory;
    boolean consumed;

    Menu(Player p, boolean admin) {
      this.viewer = p.getUniqueId();
      this.admin = admin;
    }

    public Inventory getInventory() {
      return inventory;
    }
  }

  private final ParaBankingPlugin plugin;
  private YamlConfiguration yaml;
  // Latest pending load per player; stale async results are dropped.
  private final Map<UUID, UUID> loads = new HashMap<>();
  private final Map<UUID, Long> clicks = new HashMap<>();

  public AutomationGui(ParaBankingPlugin plugin) {
    this.plugin = plugin;
    reload();
  }

  /**
   * The file is copied out when missing and loaded over the bundled defaults. Within each screen's
   * button set slots must be distinct and in 0 to 53, and list navigation must avoid GRID; a
   * failure throws before yaml is replaced, keeping the last good layout. Open menus are then
   * closed.
   */
  public void reload() {
    File file = new File(plugin.getDataFolder(), "payments-gui.yml");
    if (!file.exists()) plugin.saveResource("payments-gui.yml", false);
    YamlConfiguration next = YamlConfiguration.loadConfiguration(file);
    try (InputStream input = plugin.getResource("payments-gui.yml")) {
      next.setDefaults(YamlConfiguration.loadConfiguration(
          new InputStreamReader(input, StandardCharsets.UTF_8)));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    for (List<String> group : Data.list(Data.list("previous", "next", "back", "close", "create", "inbox"),
        Data.list("info", "pause", "resume", "cancel", "back", "close"),
        Data.list("confirm", "reject", "back", "close"))) {
      Set<Integer> slots = new HashSet<>();
      for (String name : group) {
        int n = next.getInt("icons." + name + ".slot");
        // Set.add returns false on a repeat, so two buttons of one screen both on slot 49 fail
        // here.
        if (n < 0 || n >= 54 || !slots.add(n)) {
          throw new IllegalArgumentException("Payment menu slot overlap/range");
        }
      }
    }
    for (String name : Data.list("previous", "next", "back", "close", "create", "inbox")) {
      if (GRID.contains(next.getInt("icons." + name + ".slot"))) {
        throw new IllegalArgumentException("Payment list overlaps navigation");
      }
    }
    yaml = next;
    closeAll();
  }

  /**
   * Admin mode needs admin and admin.payments, player mode needs use and payments; both also need
   * gui and a ready plugin.
   */
  private boolean allowed(Player p, boolean admin) {
    return plugin.ready() && p.isOnline() && p.hasPermission("parabanking.gui")
        && (admin ? p.hasPermission("parabanking.admin")
            && p.hasPermission("parabanking.admin.payments")
            : p.hasPermission("parabanking.use")
                && p.hasPermission("parabanking.payments"));
  }

  /**
   * Reads icons.<key>: material falls back to PAPER, name to a single space, and every name and
   * lore line is rendered with vars.
   */
  private ItemStack item(String key, Map<String, String> vars) {
    String path = "icons." + key;
    ItemStack item = NativeCompatibility.icon(
        yaml.getString(path + ".material", "PAPER"), Material.PAPER);
    ItemMeta meta = item.getItemMeta();
    if (meta != null) {
      List<RichText> lore = new ArrayList<>();
      yaml.getStringList(path + ".lore")
          .forEach(line -> lore.add(plugin.messages().render(line, vars)));
      NativeCompatibility.decorate(meta,
          plugin.messages().render(yaml.getString(path + ".name", " "), vars), lore);
      item.setItemMeta(meta);
    }
    return item;
  }

  /**
   * Dropping the token first makes any load still pending for this player be ignored. Edge slots
   * get the border icon: rows 0–8 and 45–53 and columns 0 and 8; slot 18 is border as 18 % 9 is 0,
   * slot 20 is filler.
   */
  private Menu menu(Player p, boolean admin, String title, Map<String, String> vars) {
    loads.remove(p.getUniqueId());
    Menu m = new Menu(p, admin);
    m.inventory = NativeCompatibility.inventory(m, 54,
        plugin.messages().render(yaml.getString("titles." + title), vars));
    for (int i = 0; i < 54; i++) {
      m.inventory.setItem(i, item(
          i < 9 || i > 44 || i % 9 == 0 || i % 9 == 8 ? "border" : "filler", vars));
    }
    button(m, "close", vars, p::closeInventory);
    button(m, "back", vars, () -> {
      if (admin) plugin.managementGui().accounts(p, "", 0);
      else plugin.gui().dashboard(p);
    });
    return m;
  }

  private void button(Menu m, String key, Map<String, String> vars, Runnable action) {
    int slot = yaml.getInt("icons." + key + ".slot");
    m.inventory.setItem(slot, item(key, vars));
    m.actions.put(slot, action);
  }

  /**
   * Pages below 0 or above 10000 are ignored, so previous on the first page does nothing; admin
   * mode passes null instead of the player's id as owner.
   */
  public void open(Player p, boolean admin, int page) {
    if (!allowed(p, admin)) {
      plugin.messages().send(p, "no-permission");
      return;
    }
    if (page < 0 || page > 10_000) return;
    UUID request = UUID.randomUUID();
    loads.put(p.getUniqueId(), request);
    plugin.storage().automation()
        .list(admin ? null : p.getUniqueId(), page)
        .whenComplete((list, e) -> plugin.onMain(() -> {
          // Gives up if a newer load replaced this token, a menu was closed, the player left, or
          // access was lost.
          if (!request.equals(loads.get(p.getUniqueId())) || !allowed(p, admin)) return;
          if (e != null) {
            loads.remove(p.getUniqueId());
            plugin.messages().error(p, e);
            return;
          }
          Menu m = menu(p, admin, admin ? "staff-list" : "player-list",
              Data.map("page", Integer.toString(page + 1)));
          for (int i = 0; i < list.size(); i++) {
            ScheduledPayment s = list.get(i);
            int slot = GRID.get(i);
            m.inventory.setItem(slot, item("schedule", AutomationService.vars(s)));
            m.actions.put(slot, () -> detail(p, admin, s.id));
          }
          // The create button only closes the menu and sends schedule-usage.
          if (!admin && p.hasPermission("parabanking.payments.create"))
            button(m, "create", Data.map(), () -> {
              p.closeInventory();
              plugin.messages().send(p, "schedule-usage");
            });
          if (!admin && p.hasPermission("parabanking.notifications"))
            button(m, "inbox", Data.map(), () -> {
              p.closeInventory();
              plugin.automation().notifications(p, new String[]{"notifications"});
            });
          button(m, "previous", Data.map(), () -> open(p, admin, page - 1));
          button(m, "next", Data.map(), () -> open(p, admin, page + 1));
          p.openInventory(m.inventory);
        }));
  }

  public void detail(Player p, boolean admin, UUID key) {
    if (!allowed(p, admin)) return;
    UUID request = UUID.randomUUID();
    loads.put(p.getUniqueId(), request);
    plugin.storage().automation().get(key, admin ? null : p.getUniqueId())
        .whenComplete((s, e) -> plugin.onMain(() -> {
          if (!request.equals(loads.get(p.getUniqueId())) || !allowed(p, admin)) return;
          if (e != null) {
            plugin.messages().error(p, e);
            return;
          }
          Map<String, String> vars = AutomationService.vars(s);
          Menu m = menu(p, admin, admin ? "staff-detail" : "player-detail", vars);
          m.inventory.setItem(yaml.getInt("icons.info.slot"), item("info", vars));
          // Replaces the base back button so it returns to list page 0.
          button(m, "back", vars, () -> open(p, admin, 0));
          // Only active or paused schedules get controls, and admins need no manage permission:
          // active shows pause, paused shows resume to players only, and both show cancel.
          if ((s.state == ScheduledPayment.State.ACTIVE
              || s.state == ScheduledPayment.State.PAUSED)
              && (admin || p.hasPermission("parabanking.payments.manage"))) {
            if (s.state == ScheduledPayment.State.ACTIVE)
              button(m, "pause", vars, () -> confirm(p, admin, s, "pause"));
            else if (!admin) button(m, "resume", vars, () -> confirm(p, false, s, "resume"));
            button(m, "cancel", vars, () -> confirm(p, admin, s, "cancel"));
          }
          p.openInventory(m.inventory);
        }));
  }

  /**
   * Built from the schedule already loaded, with no new fetch; back and reject both reopen the
   * detail screen, which loads fresh data.
   */
  private void confirm(Player p, boolean admin, ScheduledPayment s, String action) {
    if (!allowed(p, admin) || !admin && !p.hasPermission("parabanking.payments.manage")) return;
    Map<String, String> vars = new HashMap<>(AutomationService.vars(s));
    vars.put("action", action);
    Menu m = menu(p, admin, "confirm", vars);
    button(m, "back", vars, () -> detail(p, admin, s.id));
    button(m, "reject", vars, () -> detail(p, admin, s.id));
    // Runs through plugin.automation().run with the same arguments as the typed command, ending in
    // CONFIRM.
    button(m, "confirm", vars, () -> {
      if (m.consumed) return;
      m.consumed = true;
      p.closeInventory();
      plugin.automation().run(p, new String[]{"payments", action, s.id.toString(), "CONFIRM"}, admin);
    });
    p.openInventory(m.inventory);
  }

  /**
   * Cancels every click while a Menu is on top, even in the player's own inventory, so no item
   * moves. The action runs only for the menu's viewer, with access, an unconsumed menu, a raw slot
   * in the top 54 and a plain left or right click.
   */
  @EventHandler(priority = EventPriority.HIGHEST)
  public void click(InventoryClickEvent e) {
    if (NativeCompatibility.top(e.getView()) == null ||
        !(NativeCompatibility.top(e.getView()).getHolder() instanceof Menu)) return;
    e.setCancelled(true);
    if (!(e.getWhoClicked() instanceof Player)) return;
    Player p = (Player) e.getWhoClicked();
    Menu m = (Menu) NativeCompatibility.top(e.getView()).getHolder();
    if (!m.viewer.equals(p.getUniqueId()) || !allowed(p, m.admin) || m.consumed
        || e.getRawSlot() < 0 || e.getRawSlot() >= 54
        || e.getClick() != ClickType.LEFT && e.getClick() != ClickType.RIGHT)
      return;
    long now = System.currentTimeMillis();
    // After a click at 1000 ms, one at 1150 ms is dropped as 150 < 200; the time is stored even
    // when the slot has no action.
    if (now - clicks.getOrDefault(p.getUniqueId(), 0L) < 200L) return;
    clicks.put(p.getUniqueId(), now);
    Runnable action = m.actions.get(e.getRawSlot());
    // Deferred one tick, then re-checked, since the menu may have closed or changed in between.
    if (action != null) plugin.getServer().getScheduler().runTask(plugin, () -> {
      if (allowed(p, m.admin) && !m.consumed
          && NativeCompatibility.top(p.getOpenInventory()) == m.inventory)
        action.run();
    });
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void drag(InventoryDragEvent e) {
    if (NativeCompatibility.top(e.getView()) != null &&
        NativeCompatibility.top(e.getView()).getHolder() instanceof Menu) e.setCancelled(true);
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void move(InventoryMoveItemEvent e) {
    // Blocks hoppers or other automatic transfers into or out of a menu inventory.
    if (e.getSource().getHolder() instanceof Menu || e.getDestination().getHolder() instanceof Menu)
      e.setCancelled(true);
  }

  @EventHandler
  public void close(InventoryCloseEvent e) {
    // Closing a menu drops the pending token, so a load it started will not open a screen
    // afterwards.
    if (e.getInventory().getHolder() instanceof Menu) loads.remove(e.getPlayer().getUniqueId());
  }

  @EventHandler
  public void quit(PlayerQuitEvent e) {
    loads.remove(e.getPlayer().getUniqueId());
    clicks.remove(e.getPlayer().getUniqueId());
  }

  public void closeAll() {
    loads.clear();
    for (Player p : NativeCompatibility.onlinePlayers()) {
      if (NativeCompatibility.top(p.getOpenInventory()) != null
          && NativeCompatibility.top(p.getOpenInventory()).getHolder() instanceof Menu) p.closeInventory();
    }
  }
}
