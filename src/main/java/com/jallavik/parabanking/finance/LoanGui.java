/*
 * Builds 54-slot chest menus for loan lists, loan details, history, applications, repayments and
 * confirmations, and routes clicks in them to per-slot actions. Each data-backed view starts in
 * load, which fetches data asynchronously and draws with menu, button and show only if the
 * player's request is still the latest. Clicks in any of these menus are cancelled, checked for
 * owner and permission, throttled, and the stored action then runs one tick later if the same menu
 * is still open. The generations, switching and clicks maps hold the per-player state shared by
 * loading, opening, clicking and closing.
 */
package com.jallavik.parabanking.finance;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.command.BankCommand;
import com.jallavik.parabanking.compat.NativeCompatibility;
import com.jallavik.parabanking.compat.RichText;
import com.jallavik.parabanking.util.Data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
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

/** Native chest-GUI controller for borrower and staff loan views. */
public final class LoanGui implements Listener {
  /**
   * Fourteen list slots (rows two and three, columns two to eight); list and history pages hold at
   * most this many entries, and a full page of 14 is what enables "next".
   */
  private static final int[] GRID = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
  private final ParaBankingPlugin plugin;
  private YamlConfiguration yaml;
  /**
   * Latest load token per player; a finished load draws only while its token still matches, so a
   * slower earlier request cannot replace a newer view, and removing the entry discards every
   * pending load for that player.
   */
  private final Map<UUID, UUID> generations=new HashMap<>();
  /**
   * Players whose open inventory is being swapped inside show; close skips them so the swap does
   * not erase the token of the load that is drawing the new menu.
   */
  private final Set<UUID> switching=new HashSet<>();
  /**
   * Time in milliseconds of each player's last accepted click, used for the 200 ms throttle.
   */
  private final Map<UUID, Long> clicks=new HashMap<>();

  /**
   * Holder that marks an inventory as one of these menus and carries what click needs: owner,
   * admin flag, the permission rechecked on each click, and actions keyed by slot.
   */
  private static final class Menu implements InventoryHolder {
    final UUID owner;
    final boolean admin;
    final String permission;
    final Map<Integer, Runnable> actions=new HashMap<>();
    Inventory inventory;
    /**
     * Set by a confirm button before it executes; click and the scheduled task skip every action
     * once it is set, so one confirmation runs at most once.
     */
    boolean consumed;

    Menu(Player p, boolean admin, String permission) {
      owner=p.getUniqueId();
      this.admin=admin;
      this.permission=permission;
    }

    @Override
    public Inventory getInventory() {
      return inventory;
    }
  }

  public LoanGui(ParaBankingPlugin plugin) {
    this.plugin=plugin;
    reload();
  }

  /**
   * Validates a complete new configuration before assigning yaml, so a thrown exception leaves the
   * previous configuration active.
   */
  public void reload() {
    File file=new File(plugin.getDataFolder(), "loans-gui.yml");
    // saveResource with false does not overwrite an existing file.
    if (!file.exists()) plugin.saveResource("loans-gui.yml", false);
    YamlConfiguration next=YamlConfiguration.loadConfiguration(file);
    try (InputStream in=plugin.getResource("loans-gui.yml")) {
      // Bundled defaults fill keys missing from the file; layouts are read from these defaults,
      // while slots come from the merged file.
      next.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    // For each view, every icon in its layout needs a slot from 0 to 53, and Set.add returning
    // false marks two icons sharing one slot.
    for (String view:Data.list("list", "history", "player-detail", "admin-detail", "apply", "repay", "confirm")) {
      Set<Integer> slots=new HashSet<>();
      for (String key:next.getDefaults().getStringList("layouts."+view)) {
        int slot=next.getInt("icons."+key+".slot", -1);
        if (slot<0 || slot>=54 || !slots.add(slot)) throw new IllegalArgumentException("Loan GUI slot conflict: "+view+" "+key);
      }
      // List and history views also reserve all fourteen GRID slots for entries.
      if (view.equals("list") || view.equals("history")) for (int slot:GRID) if (!slots.add(slot)) throw new IllegalArgumentException("Loan list slot conflict");
      if (view.equals("apply") || view.equals("repay")) {
        List<Integer> amounts=next.getIntegerList("amount-slots");
        List<String> values=next.getStringList(view.equals("apply") ? "application-amounts" : "repayment-amounts");
        // Amount slots and values pair by index, so both lists must be non-empty, equal in length
        // and at most 14.
        if (amounts.isEmpty() || amounts.size()!=values.size() || amounts.size()>14) throw new IllegalArgumentException("Invalid loan amounts");
        for (int slot:amounts) if (slot<0 || slot>=54 || !slots.add(slot)) throw new IllegalArgumentException("Loan amount slot conflict");
        // Parsing now makes a malformed amount fail the reload instead of failing when the menu
        // opens.
        values.forEach(Money::parse);
      }
    }
    yaml=next;
    // Open menus were built from the old configuration, so they are closed and their pending loads
    // dropped.
    closeAll();
  }

  /**
   * Admin views defer to adminAllowed; borrower views need the finance loans.view check plus gui
   * and the given permission. Both need the player online and the plugin ready.
   */
  private boolean allowed(Player p, boolean admin, String permission) {
    return p.isOnline() && plugin.ready() && (admin ? plugin.finance().adminAllowed(p, permission) : plugin.finance().allowed(p, "parabanking.loans.view") && p.hasPermission("parabanking.gui") && p.hasPermission(permission));
  }

  private String viewPermission(boolean admin) { return admin ? "parabanking.admin.loans" : "parabanking.loans.view"; }

  /**
   * Permission is checked before the request starts and again when the result arrives, since it
   * may change while the data loads.
   */
  private <T> void load(Player p, boolean admin, CompletableFuture<T> data, Consumer<T> draw) {
    if (!allowed(p, admin, viewPermission(admin))) { plugin.messages().send(p, "no-permission"); return; }
    UUID token=UUID.randomUUID();
    generations.put(p.getUniqueId(), token);
    // The future may complete on another thread, so checking and drawing are moved onto the main
    // thread through onMain.
    data.whenComplete((value, error)->plugin.onMain(()->{
      if (!token.equals(generations.get(p.getUniqueId())) || !allowed(p, admin, viewPermission(admin))) return;
      if (error!=null) plugin.messages().error(p, error); else draw.accept(value);
    }));
  }

  /**
   * A lore line naming any placeholder absent from vars is dropped entirely; with vars holding
   * only amount, a line "Total {total}" is omitted while "Amount {amount}" is shown.
   */
  private ItemStack icon(String key, Map<String, String> vars) {
    ItemStack item=NativeCompatibility.icon(yaml.getString("icons."+key+".material", "PAPER"), Material.PAPER);
    ItemMeta meta=item.getItemMeta();
    List<RichText> lore=new ArrayList<>();
    for (String line:yaml.getStringList("icons."+key+".lore")) {
      Matcher placeholders=Pattern.compile("\\{([^}]+)\\}").matcher(line);
      boolean missing=false;
      while (placeholders.find()) if (!vars.containsKey(placeholders.group(1))) missing=true;
      if (!missing) lore.add(plugin.messages().render(line, vars));
    }
    NativeCompatibility.decorate(meta, plugin.messages().render(yaml.getString("icons."+key+".name", " "), vars), lore);
    item.setItemMeta(meta);
    return item;
  }

  private Menu menu(Player p, boolean admin, String name, String permission, Map<String, String> vars) {
    Menu m=new Menu(p, admin, permission);
    // Title key is titles.admin-<name> or titles.player-<name>, for example titles.admin-list.
    m.inventory=NativeCompatibility.inventory(m, 54, plugin.messages().render(yaml.getString("titles."+(admin ? "admin-" : "player-")+name, "Paragon Bank"), vars));
    for (int i=0; i<54; i++) {
      // Rows 1 to 4, columns 1 to 7 get filler and the outer ring gets border: slot 10 (x=1, y=1)
      // is filler, slot 9 (x=0) and slot 45 (y=5) are border.
      int x=i%9; int y=i/9;
      m.inventory.setItem(i, icon(y>0 && y<5 && x!=0 && x!=8 ? "filler" : "border", vars));
    }
    // Every menu gets a close button.
    button(m, "close", vars, p::closeInventory);
    return m;
  }

  /**
   * Places the icon at icons.<key>.slot; a null action makes it display-only.
   */
  private void button(Menu m, String key, Map<String, String> vars, Runnable action) {
    int slot=yaml.getInt("icons."+key+".slot");
    m.inventory.setItem(slot, icon(key, vars));
    if (action!=null) m.actions.put(slot, action);
  }

  /**
   * The switching entry brackets openInventory so the close event fired by replacing the previous
   * menu keeps the load token; finally removes it even if opening throws.
   */
  private void show(Player p, Menu m) {
    if (!allowed(p, m.admin, m.permission)) { plugin.messages().send(p, "no-permission"); return; }
    switching.add(m.owner);
    try { p.openInventory(m.inventory); } finally { switching.remove(m.owner); }
  }

  /**
   * Back and cancel both run the back action; confirm marks the menu consumed and closes it before
   * executing.
   */
  private void confirm(Player p, boolean admin, String permission, Map<String, String> vars, Runnable execute, Runnable back) {
    Menu m=menu(p, admin, "confirm", permission, vars);
    button(m, "info", vars, null);
    button(m, "back", vars, back);
    button(m, "cancel", vars, back);
    button(m, "confirm", vars, ()->{ if (m.consumed) return; m.consumed=true; p.closeInventory(); execute.run(); });
    show(p, m);
  }

  /**
   * Page is zero-based and the title shows page+1; admins pass a null owner to the loans query.
   */
  public void list(Player p, boolean admin, int page) {
    load(p, admin, plugin.storage().finance().loans(admin ? null : p.getUniqueId(), page), list->{
      Menu m=menu(p, admin, "list", viewPermission(admin), Data.map("page", Integer.toString(page+1)));
      button(m, "back", Data.map(), admin ? ()->plugin.managementGui().accounts(p, "", 0) : ()->plugin.gui().dashboard(p));
      if (page>0) button(m, "previous", Data.map(), ()->list(p, admin, page-1));
      // Next appears only when the page is full (14 entries) and the page index is below 10,000.
      if (list.size()==14 && page<10_000) button(m, "next", Data.map(), ()->list(p, admin, page+1));
      if (!admin && p.hasPermission("parabanking.loans.apply")) button(m, "apply", Data.map(), ()->application(p));
      if (admin && p.hasPermission("parabanking.admin.accounts")) button(m, "treasury", Data.map(), ()->plugin.managementGui().account(p, "PB-TREASURY"));
      for (int i=0; i<list.size(); i++) {
        Loan loan=list.get(i);
        // Entry i goes to GRID[i] and opens that loan's detail view in the same mode.
        m.inventory.setItem(GRID[i], icon("loan", plugin.finance().vars(loan)));
        m.actions.put(GRID[i], ()->detail(p, loan.id, admin));
      }
      show(p, m);
    });
  }

  /**
   * Admins pass a null borrower to the loan query; borrowers pass their own id.
   */
  public void detail(Player p, UUID loanId, boolean admin) {
    load(p, admin, plugin.storage().finance().loan(loanId, admin ? null : p.getUniqueId()), loan->{
      Map<String, String> v=plugin.finance().vars(loan);
      Menu m=menu(p, admin, "detail", viewPermission(admin), v);
      button(m, "info", v, null);
      button(m, "back", v, ()->list(p, admin, 0));
      button(m, "history", v, ()->history(p, loanId, admin, 0));
      if (admin) {
        if (loan.status==Loan.Status.PENDING && p.hasPermission("parabanking.admin.loans.approve")) button(m, "approve", v, ()->{
          // A fresh request id is made per approve click.
          UUID request=UUID.randomUUID();
          // The confirmation text shows the principal paid from the treasury and the total owed;
          // executing submits the approval with the current rules and time.
          confirm(p, true, "parabanking.admin.loans.approve", withAction(v, "Approve loan; treasury pays "+loan.principal+"; borrower owes "+loan.total), ()->plugin.finance().complete(p, plugin.engine().approveLoan(request, loan, p.getName(), plugin.finance().rules(), System.currentTimeMillis())), ()->detail(p, loanId, true)); });
        // Staff denial passes a null borrower id, while the borrower cancel below passes their own
        // id to the same deny call.
        if (loan.status==Loan.Status.PENDING && p.hasPermission("parabanking.admin.loans.deny")) button(m, "deny", v, ()->confirm(p, true, "parabanking.admin.loans.deny", withAction(v, "Deny pending application"), ()->plugin.finance().complete(p, plugin.storage().finance().deny(loanId, null, p.getName(), "Confirmed staff GUI denial")), ()->detail(p, loanId, true)));
        if (loan.status==Loan.Status.ACTIVE && p.hasPermission("parabanking.admin.loans.default")) button(m, "default", v, ()->confirm(p, true, "parabanking.admin.loans.default", withAction(v, "Mark unpaid loan DEFAULTED"), ()->plugin.finance().complete(p, plugin.storage().finance().forceDefault(loanId, p.getName(), "Confirmed staff GUI default")), ()->detail(p, loanId, true)));
      } else {
        // Borrowers may pay or change autopay only on ACTIVE or DEFAULTED loans.
        if (loan.status==Loan.Status.ACTIVE || loan.status==Loan.Status.DEFAULTED) {
          if (p.hasPermission("parabanking.loans.pay")) button(m, "pay", v, ()->repayment(p, loan));
          // The new autopay value is the inverse of the flag in the loan as loaded when this view
          // was drawn.
          if (p.hasPermission("parabanking.loans.autopay")) button(m, "autopay", v, ()->confirm(p, false, "parabanking.loans.autopay", withAction(v, "Set automatic checking-account payments to "+!loan.autoPay), ()->plugin.finance().complete(p, plugin.storage().finance().autoPay(loanId, p.getUniqueId(), !loan.autoPay)), ()->detail(p, loanId, false)));
        }
        if (loan.status==Loan.Status.PENDING && p.hasPermission("parabanking.loans.apply")) button(m, "application-cancel", v, ()->confirm(p, false, "parabanking.loans.apply", withAction(v, "Cancel pending application"), ()->plugin.finance().complete(p, plugin.storage().finance().deny(loanId, p.getUniqueId(), p.getName(), "Borrower cancelled application in GUI")), ()->detail(p, loanId, false)));
      }
      show(p, m);
    });
  }

  /**
   * Copies vars so adding action does not alter the map shared by the other buttons.
   */
  private Map<String, String> withAction(Map<String, String> vars, String action) { Map<String, String> v=new HashMap<>(vars); v.put("action", action); return v; }

  /**
   * Same paging rules as list; transaction entries are display-only and get no actions.
   */
  private void history(Player p, UUID loanId, boolean admin, int page) {
    load(p, admin, plugin.storage().finance().loanHistory(loanId, admin ? null : p.getUniqueId(), page), list->{
      Menu m=menu(p, admin, "history", viewPermission(admin), Data.map("page", Integer.toString(page+1)));
      button(m, "back", Data.map(), ()->detail(p, loanId, admin));
      if (page>0) button(m, "previous", Data.map(), ()->history(p, loanId, admin, page-1));
      if (list.size()==14 && page<10_000) button(m, "next", Data.map(), ()->history(p, loanId, admin, page+1));
      for (int i=0; i<list.size(); i++) m.inventory.setItem(GRID[i], icon("transaction", BankCommand.vars(list.get(i))));
      show(p, m);
    });
  }

  /**
   * The rules snapshot taken here is used for both the displayed quote and the apply call, so the
   * figures confirmed match the rules sent.
   */
  private void application(Player p) {
    LoanRules quoted=plugin.finance().rules();
    Menu m=menu(p, false, "apply", "parabanking.loans.apply", Data.map());
    button(m, "back", Data.map(), ()->list(p, false, 0));
    List<Integer> slots=yaml.getIntegerList("amount-slots");
    List<String> amounts=yaml.getStringList("application-amounts");
    for (int i=0; i<slots.size(); i++) {
      BigDecimal amount=Money.parse(amounts.get(i));
      int slot=slots.get(i);
      // Interval is shown in seconds: 604,800,000 ms displays as 604800.
      Map<String, String> v=Data.map("amount", amount.toPlainString(), "principal", amount.toPlainString(), "rate", quoted.rate.toPlainString(), "total", quoted.total(amount).toPlainString(), "payments", Integer.toString(quoted.installments), "interval", Long.toString(quoted.interval/1000L), "auto", Boolean.toString(quoted.defaultAutoPay));
      m.inventory.setItem(slot, icon("application-amount", v));
      // A new request id is made on each click of an amount slot.
      m.actions.put(slot, ()->{ UUID request=UUID.randomUUID(); confirm(p, false, "parabanking.loans.apply", withAction(v, "Apply; staff approval required; fixed total owed "+quoted.total(amount)), ()->plugin.finance().complete(p, plugin.finance().apply(p, amount, request, quoted)), ()->list(p, false, 0)); });
    }
    show(p, m);
  }

  /**
   * Fixed amounts come from repayment-amounts; pay-all uses remaining from the loan as loaded for
   * this view.
   */
  private void repayment(Player p, Loan loan) {
    Map<String, String> vars=plugin.finance().vars(loan);
    Menu m=menu(p, false, "repay", "parabanking.loans.pay", vars);
    button(m, "info", vars, null);
    button(m, "back", vars, ()->detail(p, loan.id, false));
    List<Integer> slots=yaml.getIntegerList("amount-slots");
    List<String> amounts=yaml.getStringList("repayment-amounts");
    for (int i=0; i<slots.size(); i++) {
      BigDecimal amount=Money.parse(amounts.get(i));
      int slot=slots.get(i);
      m.inventory.setItem(slot, icon("amount", Data.map("amount", amount.toPlainString())));
      m.actions.put(slot, ()->paymentConfirm(p, loan, amount));
    }
    button(m, "pay-all", vars, ()->paymentConfirm(p, loan, loan.remaining));
    show(p, m);
  }

  /**
   * A new request id is made each time a payment confirmation opens; the repayment draws from
   * checking.
   */
  private void paymentConfirm(Player p, Loan loan, BigDecimal amount) {
    UUID request=UUID.randomUUID();
    confirm(p, false, "parabanking.loans.pay", withAction(plugin.finance().vars(loan), "Pay "+amount+" from checking; early repayment has no extra fee"), ()->plugin.finance().complete(p, plugin.engine().repayLoan(request, loan, p.getUniqueId(), amount, false, System.currentTimeMillis())), ()->detail(p, loan.id, false));
  }

  /**
   * Runs at HIGHEST priority and cancels every click while a loan menu is the top inventory,
   * including clicks in the player's own inventory.
   */
  @EventHandler(priority=EventPriority.HIGHEST)
  public void click(InventoryClickEvent e) {
    Inventory top=NativeCompatibility.top(e.getView());
    if (top==null || !(top.getHolder() instanceof Menu)) return;
    e.setCancelled(true);
    if (!(e.getWhoClicked() instanceof Player)) return;
    Player p=(Player) e.getWhoClicked();
    Menu m=(Menu) top.getHolder();
    // A different viewer, or one who has lost permission, has the menu closed instead of acting.
    if (!m.owner.equals(p.getUniqueId()) || !allowed(p, m.admin, m.permission)) { p.closeInventory(); return; }
    // Only plain left or right clicks on the menu's own 54 raw slots can trigger actions.
    if (e.getRawSlot()<0 || e.getRawSlot()>=54 || e.isShiftClick()
        || (e.getClick()!=ClickType.LEFT && e.getClick()!=ClickType.RIGHT)) return;
    Runnable action=m.actions.get(e.getRawSlot());
    if (action==null || m.consumed) return;
    long now=System.currentTimeMillis();
    // Only accepted clicks update the time: clicks at 1000 and 1150 ms leave the second ignored
    // (150 < 200), and one at 1250 runs.
    if (now-clicks.getOrDefault(m.owner, 0L)<200L) return;
    clicks.put(m.owner, now);
    // Deferred one tick; runs only if this exact menu is still open, not consumed and still
    // permitted.
    Bukkit.getScheduler().runTask(plugin, ()->{ Inventory current=NativeCompatibility.top(p.getOpenInventory()); if (current==m.inventory && !m.consumed && allowed(p, m.admin, m.permission)) action.run(); });
  }

  @EventHandler(priority=EventPriority.HIGHEST)
  public void drag(InventoryDragEvent e) { Inventory top=NativeCompatibility.top(e.getView()); if (top!=null && top.getHolder() instanceof Menu) e.setCancelled(true); }

  @EventHandler
  public void move(InventoryMoveItemEvent e) { if (e.getSource().getHolder() instanceof Menu || e.getDestination().getHolder() instanceof Menu) e.setCancelled(true); }

  @EventHandler
  public void close(InventoryCloseEvent e) { if (e.getInventory().getHolder() instanceof Menu && !switching.contains(e.getPlayer().getUniqueId())) generations.remove(e.getPlayer().getUniqueId()); }

  @EventHandler
  public void quit(PlayerQuitEvent e) { generations.remove(e.getPlayer().getUniqueId()); clicks.remove(e.getPlayer().getUniqueId()); }

  /**
   * Closes every open loan menu and clears tokens and click times, so loads started earlier never
   * draw.
   */
  public void closeAll() {
    for (Player p:NativeCompatibility.onlinePlayers()) {
      Inventory top=NativeCompatibility.top(p.getOpenInventory());
      if (top!=null && top.getHolder() instanceof Menu) p.closeInventory();
    }
    generations.clear();
    clicks.clear();
  }
}
