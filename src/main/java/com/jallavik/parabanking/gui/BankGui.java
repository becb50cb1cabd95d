/*
 * Builds and runs a 54-slot chest menu for personal banking, with a home screen, preset amounts,
 * confirmation and paged transaction history, all laid out from gui.yml. A menu opens through
 * load, which fetches the selected account type, both personal accounts and (for history) a page
 * of transactions asynchronously, then hops back to the main thread to draw. Each open menu is a
 * Session holder that maps slots to actions, and click events look up and run those actions a tick
 * later. A per-player request id ensures that only the newest load may open a menu. The switching
 * set tells close events caused by menu swaps apart from real closes.
 */
package com.jallavik.parabanking.gui;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.command.BankCommand;
import com.jallavik.parabanking.compat.NativeCompatibility;
import com.jallavik.parabanking.compat.RichText;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.util.Data;
import com.jallavik.parabanking.util.YamlDefaults;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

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

public final class BankGui implements Listener {
    private final ParaBankingPlugin plugin;
    /**
     * Replaced only at the end of a reload that passed every check, so a failed reload leaves the
     * previous layout in use.
     */
    private YamlConfiguration yaml;
    /**
     * requests holds each player's newest load id, clicks holds the time of their last accepted
     * click, and switching holds players whose openInventory call is in progress.
     */
    private enum View { HOME, AMOUNTS, CONFIRM, HISTORY } private final Map<UUID,UUID> requests=new HashMap<>(); private final Map<UUID,Long> clicks=new HashMap<>(); private final Set<UUID> switching=new HashSet<>();
    /**
     * The 14 history slots are the inner cells of the second and third rows, so one history page
     * holds 14 entries. DEFAULTS is built once from defaults().
     */
    private static final List<Integer> HISTORY_SLOTS=Data.list(10,11,12,13,14,15,16,19,20,21,22,23,24,25); private static final Map<String,Integer> DEFAULTS=defaults();
    /**
     * Default slots line up with ids by index, so "checking" gets 12 and "cancel" gets 26. Confirm
     * reuses 22 with withdraw, which is allowed because they never appear in the same view.
     */
    private static Map<String,Integer> defaults(){Map<String,Integer> values=new HashMap<>(); String[] ids={"checking","savings","deposit","withdraw","transfer","move","history","cards","business","loans","credit","payments","admin","close","back","previous","next","confirm","cancel"}; int[] slots={12,14,20,22,24,30,32,34,38,42,36,44,40,49,48,45,53,22,26}; for(int i=0;i<ids.length;i++)values.put(ids[i],slots[i]); return Collections.unmodifiableMap(values);}    private static final class Session implements InventoryHolder{ final UUID owner,request; final View view; final AccountType type; final String operation,amount; final int page; final Map<Integer,Runnable> actions=new HashMap<>(); Inventory inventory; boolean consumed; Session(UUID owner,UUID request,View view,AccountType type,String operation,String amount,int page){this.owner=owner;this.request=request;this.view=view;this.type=type;this.operation=operation;this.amount=amount;this.page=page;} public Inventory getInventory(){return inventory;}}
    /**
     * reload runs here so yaml is never null once a menu can open; an invalid gui.yml makes
     * construction throw.
     */
    public BankGui(ParaBankingPlugin plugin){this.plugin=plugin;reload();}
    /**
     * Copies the bundled gui.yml out if none exists and fills in missing keys from the bundled
     * copy. It then rejects any slot outside 0..53, any overlap inside the four button groups that
     * share a screen (home, amounts, confirm, history), and amount lists that are empty, differ in
     * length from amount-slots, exceed 14, repeat a slot or hit back/close. Every amount goes
     * through Money.parse up front. Open menus are closed last because their actions belong to the
     * old layout.
     */
    public void reload(){File f=new File(plugin.getDataFolder(),"gui.yml"); if(!f.exists())plugin.saveResource("gui.yml",false); YamlConfiguration next=YamlConfiguration.loadConfiguration(f); try(InputStream d=plugin.getResource("gui.yml")){ if(d!=null) YamlDefaults.mergeMissing(next,YamlConfiguration.loadConfiguration(new InputStreamReader(d,StandardCharsets.UTF_8))); }catch(IOException e){throw new IllegalStateException(e);} for(String id:DEFAULTS.keySet()){int slot=next.getInt("icons."+id+".slot",DEFAULTS.get(id)); if(slot<0||slot>=54)throw new IllegalArgumentException("GUI slot out of range: "+id);} for(List<String> actionSet:Data.list(Data.list("checking","savings","deposit","withdraw","transfer","move","history","cards","business","loans","credit","payments","admin","close"),Data.list("back","close"),Data.list("confirm","cancel","back","close"),Data.list("previous","next","back","close"))){Set<Integer> used=new HashSet<>(); for(String id:actionSet){int slot=next.getInt("icons."+id+".slot",DEFAULTS.get(id)); if(!used.add(slot))throw new IllegalArgumentException("GUI action slots overlap");}} List<Integer> slots=next.getIntegerList("amount-slots"); List<String> amounts=next.getStringList("amounts"); if(slots.isEmpty()||slots.size()!=amounts.size()||slots.size()>14||new HashSet<>(slots).size()!=slots.size())throw new IllegalArgumentException("GUI amount slots/amounts must match"); for(int slot:slots)if(slot<0||slot>=54||slot==next.getInt("icons.back.slot",DEFAULTS.get("back"))||slot==next.getInt("icons.close.slot",DEFAULTS.get("close")))throw new IllegalArgumentException("GUI amount slot overlaps navigation"); amounts.forEach(Money::parse); yaml=next; closeAll(); }
    /**
     * Opens the home view on page 0 and lets load look up the stored account type.
     */
    public void dashboard(Player p){load(p,View.HOME,null,null,null,0);}
    /**
     * Out-of-range pages are dropped silently. With max-history-page set to 0, maxPage becomes
     * max(1,0)=1, so only page 0 loads. The fresh request id overwrites the previous one, and the
     * main-thread callback gives up if a newer load or a close has replaced it. Permissions are
     * checked again after the async work because they may change in the meantime. Both accounts
     * are fetched together, and history is fetched only for HISTORY, with the list left empty
     * otherwise.
     */
    private void load(Player p,View view,AccountType explicit,String operation,String amount,int page){if(!p.hasPermission("parabanking.use")||!p.hasPermission("parabanking.gui")||!p.hasPermission("parabanking.account.view")){plugin.messages().send(p,"no-permission");return;} if(view==View.HISTORY&&!p.hasPermission("parabanking.transactions")){plugin.messages().send(p,"no-permission");return;} int maxPage=Math.max(1,plugin.getConfig().getInt("transactions.max-history-page",1000)); if(page<0||page>=maxPage)return; UUID owner=p.getUniqueId(); UUID request=UUID.randomUUID(); requests.put(owner,request); CompletableFuture<AccountType> selected=explicit==null?plugin.storage().selected(owner):CompletableFuture.completedFuture(explicit); selected.thenCompose(type-> plugin.accounts().personal(owner,AccountType.CHECKING).thenCombine(plugin.accounts().personal(owner,AccountType.SAVINGS),(c,s)->new Snapshot(type,c,s))).thenCompose(s->view==View.HISTORY?plugin.storage().history(owner,page,HISTORY_SLOTS.size()).thenApply(h->new MenuData(s,h)):CompletableFuture.completedFuture(new MenuData(s,Data.list()))).whenComplete((data,error)->plugin.onMain(()->{ if(!p.isOnline()||!request.equals(requests.get(owner)))return; if(!p.hasPermission("parabanking.use")||!p.hasPermission("parabanking.gui")||!p.hasPermission("parabanking.account.view")||(view==View.HISTORY&&!p.hasPermission("parabanking.transactions"))){requests.remove(owner);plugin.messages().send(p,"no-permission");return;} if(error!=null){requests.remove(owner);plugin.messages().error(p,error);return;} Session s=new Session(owner,request,view,data.snapshot.type,operation,amount,page); draw(p,s,data); })); }
    /**
     * Snapshot carries the chosen type plus both optional accounts. MenuData adds the history
     * page, which is empty outside the history view.
     */
    private static final class Snapshot{final AccountType type; final Optional<BankAccount> checking,savings; Snapshot(AccountType t,Optional<BankAccount> c,Optional<BankAccount> s){type=t;checking=c;savings=s;}}    private static final class MenuData{final Snapshot snapshot;final List<BankTransaction>history;MenuData(Snapshot s,List<BankTransaction>h){snapshot=s;history=h;}}
    /**
     * The title and placeholders describe the currently selected account. A missing account shows
     * balance 0.00 and status NONE, and page is shown 1-based, so page index 2 renders as 3.
     */
    private void draw(Player p,Session s,MenuData data){Optional<BankAccount> current=s.type==AccountType.CHECKING?data.snapshot.checking:data.snapshot.savings; Map<String,String> base=new HashMap<>(); base.put("type",s.type.name()); base.put("balance",current.map(a->a.balance().toPlainString()).orElse("0.00")); base.put("number",current.map(BankAccount::accountNumber).orElse(yaml.getString("not-open","Not opened"))); base.put("status",current.map(a->a.status().name()).orElse("NONE")); base.put("amount",s.amount==null?"":s.amount); base.put("operation",s.operation==null?"":s.operation); base.put("page",Integer.toString(s.page+1)); s.inventory=NativeCompatibility.inventory(s,54,plugin.messages().render(yaml.getString("titles."+s.view.name().toLowerCase(Locale.ROOT),"ParaBanking"),base));
        // Slots in the top row (0-8), the bottom row (45-53), column 0 and column 8 get the
        // border, and the rest get the filler. For example, 9%9==0 gives slot 9 the border, while
        // slot 10 gets the filler. Close is added in every view.
        ItemStack fill=item("filler",base,Material.GLASS),border=item("border",base,Material.GLASS); for(int i=0;i<54;i++)s.inventory.setItem(i,i<9||i>=45||i%9==0||i%9==8?border:fill); button(s,"close",base,()->p.closeInventory());
        // Transfer and move only close the menu and print help. Optional buttons are placed only
        // when the player holds their permissions, so their slots otherwise keep the filler and
        // have no action.
        switch(s.view){case HOME: accountButton(p,s,"checking",AccountType.CHECKING,data.snapshot.checking,base); accountButton(p,s,"savings",AccountType.SAVINGS,data.snapshot.savings,base); button(s,"deposit",base,()->load(p,View.AMOUNTS,s.type,"deposit",null,0)); button(s,"withdraw",base,()->load(p,View.AMOUNTS,s.type,"withdraw",null,0)); button(s,"transfer",base,()->{p.closeInventory();plugin.messages().send(p,"transfer-help");});button(s,"move",base,()->{p.closeInventory();plugin.messages().send(p,"move-help");}); button(s,"history",base,()->load(p,View.HISTORY,s.type,null,null,0)); button(s,"cards",base,()->plugin.managementGui().cards(p)); if(p.hasPermission("parabanking.business")&&p.hasPermission("parabanking.business.view"))button(s,"business",base,()->plugin.businessGui().list(p,false,0)); if(p.hasPermission("parabanking.credit.view"))button(s,"credit",base,()->plugin.credit().gui().list(p,false,0)); if(p.hasPermission("parabanking.loans")&&p.hasPermission("parabanking.loans.view"))button(s,"loans",base,()->plugin.loanGui().list(p,false,0)); if(p.hasPermission("parabanking.payments"))button(s,"payments",base,()->plugin.automationGui().open(p,false,0)); if(p.hasPermission("parabanking.admin")&&p.hasPermission("parabanking.admin.accounts"))button(s,"admin",base,()->plugin.managementGui().accounts(p,"",0)); break;
            // Each configured amount takes the slot at the same index in amount-slots, and
            // clicking it moves to CONFIRM carrying that amount string unchanged.
            case AMOUNTS: button(s,"back",base,()->dashboard(p)); List<String> amounts=yaml.getStringList("amounts"); List<Integer> slots=yaml.getIntegerList("amount-slots"); for(int i=0;i<amounts.size();i++){String amount=amounts.get(i); Map<String,String> vars=new HashMap<>(base); vars.put("amount",amount); int slot=slots.get(i); s.inventory.setItem(slot,item("amount",vars,Material.GOLD_NUGGET)); s.actions.put(slot,()->load(p,View.CONFIRM,s.type,s.operation,amount,0));} break;
            // consumed stops a second dispatch, and click also stops checking actions once it is
            // set. For a deposit of 100 on checking, the command becomes "bank deposit 100
            // checking <request id>".
            case CONFIRM: button(s,"back",base,()->load(p,View.AMOUNTS,s.type,s.operation,null,0)); button(s,"cancel",base,()->dashboard(p)); button(s,"confirm",base,()->{if(s.consumed)return;s.consumed=true;p.closeInventory();p.performCommand("bank "+s.operation+" "+s.amount+" "+s.type.name().toLowerCase(Locale.ROOT)+" "+s.request);}); break;
            // Next appears only when the page came back full (14 entries), so a history of exactly
            // 14 still offers a next page that turns out empty. Transactions skip any history slot
            // already bound to a button.
            case HISTORY: button(s,"back",base,()->dashboard(p)); if(s.page>0)button(s,"previous",base,()->load(p,View.HISTORY,s.type,null,null,s.page-1)); if(data.history.size()==HISTORY_SLOTS.size())button(s,"next",base,()->load(p,View.HISTORY,s.type,null,null,s.page+1)); for(int i=0;i<data.history.size();i++){int slot=HISTORY_SLOTS.get(i);if(!s.actions.containsKey(slot))s.inventory.setItem(slot,item("transaction",BankCommand.vars(data.history.get(i)),Material.PAPER));} break;
        } switching.add(s.owner); try{p.openInventory(s.inventory);}finally{switching.remove(s.owner);}}
    /**
     * A missing account makes the button run "bank open <type>", and an existing one runs "bank
     * select <type>". The placeholders here describe that account rather than the selected one.
     */
    private void accountButton(Player p,Session s,String id,AccountType type,Optional<BankAccount> account,Map<String,String> base){Map<String,String> vars=new HashMap<>(base); vars.put("type",type.name()); vars.put("balance",account.map(a->a.balance().toPlainString()).orElse("0.00")); vars.put("number",account.map(BankAccount::accountNumber).orElse(yaml.getString("not-open","Not opened"))); vars.put("status",account.map(a->a.status().name()).orElse("NONE")); button(s,id,vars,()->{p.closeInventory();p.performCommand("bank "+(!account.isPresent()?"open ":"select ")+type.name().toLowerCase(Locale.ROOT));});}
    /**
     * The slot comes from icons.<id>.slot or the default table. A later button on the same slot
     * replaces both the item and the action.
     */
    private void button(Session s,String id,Map<String,String> vars,Runnable action){int slot=yaml.getInt("icons."+id+".slot",DEFAULTS.get(id)); s.inventory.setItem(slot,item(id,vars,Material.PAPER)); s.actions.put(slot,action);}
    /**
     * The material falls back to the given one, and the name defaults to a single space. Each lore
     * line is rendered with the same placeholders.
     */
    private ItemStack item(String id,Map<String,String> vars,Material fallback){ItemStack item=NativeCompatibility.icon(yaml.getString("icons."+id+".material",fallback.name()),fallback); ItemMeta meta=item.getItemMeta(); List<RichText> lore=new ArrayList<>(); for(String line:yaml.getStringList("icons."+id+".lore"))lore.add(plugin.messages().render(line,vars)); NativeCompatibility.decorate(meta,plugin.messages().render(yaml.getString("icons."+id+".name"," "),vars),lore); item.setItemMeta(meta); return item;}
    /**
     * Every click is cancelled while a Session is the top inventory, including clicks in the
     * player's own inventory. Only the owner's plain left or right clicks inside the menu go on,
     * and losing permission closes the menu. Accepted clicks closer than 200 ms are ignored:
     * clicks at 1000 and 1150 give 150 < 200, so the second is dropped. Empty slots still update
     * the timer. The action runs on the next tick, and only if this exact menu is still open and
     * unconsumed.
     */
    @EventHandler(priority=EventPriority.HIGHEST) public void click(InventoryClickEvent event){Inventory top=NativeCompatibility.top(event.getView()); if(!(top.getHolder() instanceof Session))return; Session s=(Session)top.getHolder(); event.setCancelled(true); if(!(event.getWhoClicked() instanceof Player))return; Player p=(Player)event.getWhoClicked(); if(!s.owner.equals(p.getUniqueId())||s.consumed)return; if(!p.hasPermission("parabanking.use")||!p.hasPermission("parabanking.gui")||!p.hasPermission("parabanking.account.view")){p.closeInventory();return;} if(top!=s.inventory||event.getRawSlot()<0||event.getRawSlot()>=s.inventory.getSize()||(event.getClick()!=ClickType.LEFT&&event.getClick()!=ClickType.RIGHT))return; long now=System.currentTimeMillis(); if(now-clicks.getOrDefault(s.owner,0L)<200L)return; clicks.put(s.owner,now); Runnable action=s.actions.get(event.getRawSlot()); if(action==null)return; Bukkit.getScheduler().runTask(plugin,()->{if(p.isOnline()&&NativeCompatibility.top(p.getOpenInventory())==s.inventory&&!s.consumed)action.run();});}
    /**
     * Drags are cancelled whenever a Session is the top inventory.
     */
    @EventHandler(priority=EventPriority.HIGHEST) public void drag(InventoryDragEvent event){if(NativeCompatibility.top(event.getView()).getHolder() instanceof Session)event.setCancelled(true);}
    /**
     * A real close drops the player's request, so a load still in flight will not reopen a menu.
     * During a swap, only the closing menu's own request id is removed, and the two-argument
     * remove leaves a newer id in place.
     */
    @EventHandler public void closed(InventoryCloseEvent event){UUID owner=event.getPlayer().getUniqueId(); if(!switching.contains(owner))requests.remove(owner); else if(event.getInventory().getHolder() instanceof Session)requests.remove(owner,((Session)event.getInventory().getHolder()).request);} 
    /**
     * Clears both per-player entries so the maps do not keep players who have left.
     */
    @EventHandler public void quit(PlayerQuitEvent event){requests.remove(event.getPlayer().getUniqueId());clicks.remove(event.getPlayer().getUniqueId());}
    /**
     * Blocks automated item transfers such as hoppers into or out of a menu.
     */
    @EventHandler public void move(InventoryMoveItemEvent event){if(event.getSource().getHolder() instanceof Session||event.getDestination().getHolder() instanceof Session)event.setCancelled(true);}
    /**
     * Closes every open Session menu and then empties requests and clicks, so any pending load
     * fails its request check and is discarded.
     */
    public void closeAll(){for(Player player:NativeCompatibility.onlinePlayers()){Inventory open=NativeCompatibility.top(player.getOpenInventory()); if(open!=null&&open.getHolder() instanceof Session)player.closeInventory();} requests.clear();clicks.clear();}
}
