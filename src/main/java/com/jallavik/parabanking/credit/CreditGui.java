/*
 * Drives a set of 54-slot chest menus through which players view, apply for and pay credit lines
 * and staff approve and manage them, with layout, icons, titles and amount presets read from
 * credit-gui.yml. The list, detail and history screens wait on a storage future through load,
 * which stamps each request with a per-player token so only the newest result is drawn. Every
 * screen is a Menu holder whose slot-to-Runnable map the click listener runs one tick later.
 * State-changing buttons pass through a confirmation menu that fires once and delegates to the
 * credit service. Listeners block all item movement in these menus and drop per-player state on
 * close, quit and reload.
 */
package com.jallavik.parabanking.credit;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.Money;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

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

public final class CreditGui implements Listener {
  private final ParaBankingPlugin plugin; private final CreditService service;
  private YamlConfiguration yaml;
  /**
   * generations holds each player's latest load token; switching holds players whose menu is being
   * replaced by show, so the close event from the outgoing menu does not discard that token.
   */
  private final Map<UUID,UUID> generations=new HashMap<>(); private final Set<UUID> switching=new HashSet<>();
  /**
   * Last accepted click time in milliseconds per player, used for a 200 ms debounce shared across
   * all of that player's menus.
   */
  private final Map<UUID,Long> clicks=new HashMap<>();
  /**
   * Fourteen content slots, columns 1 to 7 of chest rows 1 and 2; its length is the page size, so
   * page index 1 shows rows 14 through 27.
   */
  private static final int[] GRID={10,11,12,13,14,15,16,19,20,21,22,23,24,25};
  /**
   * Holder that marks an inventory as one of these menus; the click handler rechecks permission
   * for admin mode on every click, and consumed stops a confirmation from running twice.
   */
  private static final class Menu implements InventoryHolder{
    final UUID owner; final boolean admin; final String permission; final Map<Integer,Runnable> actions=new HashMap<>(); Inventory inventory; boolean consumed;
    Menu(Player p,boolean staff,String permission){owner=p.getUniqueId();admin=staff;this.permission=permission;}
    public Inventory getInventory(){return inventory;}
  }
  public CreditGui(ParaBankingPlugin p,CreditService s){plugin=p;service=s;reload();}
  /**
   * Layout keys come from the bundled defaults, but their slots come from the merged file; each
   * must lie in 0..53 and be unique per view. The list and history views also claim every GRID
   * slot, and the amounts view needs one amount slot per entry in both preset lists. Each preset
   * goes through Money.parse here, so a parse failure surfaces at reload. The live config is
   * swapped only after every check passes, and open menus are then closed because their slots may
   * no longer match.
   */
  public void reload(){File file=new File(plugin.getDataFolder(),"credit-gui.yml");if(!file.exists())plugin.saveResource("credit-gui.yml",false);YamlConfiguration next=YamlConfiguration.loadConfiguration(file);try(InputStream in=plugin.getResource("credit-gui.yml")){next.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in,StandardCharsets.UTF_8)));}catch(IOException e){throw new IllegalStateException(e);}for(String view:Arrays.asList("list","player-detail","admin-detail","amounts","confirm","history")){Set<Integer>used=new HashSet<>();for(String key:next.getDefaults().getStringList("layouts."+view)){int slot=next.getInt("icons."+key+".slot",-1);if(slot<0||slot>=54||!used.add(slot))throw new IllegalArgumentException("Credit GUI slot conflict "+view+" "+key);}if(view.equals("list")||view.equals("history"))for(int slot:GRID)if(!used.add(slot))throw new IllegalArgumentException("Credit grid slot conflict");if(view.equals("amounts")){List<Integer>slots=next.getIntegerList("amount-slots");if(slots.isEmpty()||slots.size()!=next.getStringList("application-amounts").size()||slots.size()!=next.getStringList("payment-amounts").size())throw new IllegalArgumentException("Credit amount slots do not match presets");for(int slot:slots)if(slot<0||slot>=54||!used.add(slot))throw new IllegalArgumentException("Credit amount slot conflict");}}for(String list:Arrays.asList("application-amounts","payment-amounts"))for(String amount:next.getStringList(list))Money.parse(amount);yaml=next;closeAll();}
  /**
   * Non-admin use also requires parabanking.gui; admin use relies only on the service's checks.
   */
  private boolean allowed(Player p,boolean admin,String action){return p.isOnline()&&service.allowed(p,admin,"view")&&service.allowed(p,admin,action)&&(admin||p.hasPermission("parabanking.gui"));}
  /**
   * A new token replaces the previous one, so if a player opens two screens quickly only the later
   * result renders. The callback also bails out if the token was cleared by closing or quitting,
   * or if view permission was lost while waiting; errors go to the service's error reporting.
   */
  private <T> void load(Player p,boolean admin,CompletableFuture<T> data,Consumer<T>render){if(!allowed(p,admin,"view")){plugin.messages().send(p,"no-permission");return;}UUID token=UUID.randomUUID();generations.put(p.getUniqueId(),token);data.whenComplete((value,error)->plugin.onMain(()->{if(!token.equals(generations.get(p.getUniqueId()))||!allowed(p,admin,"view"))return;if(error!=null){service.error(p,error);return;}render.accept(value);}));}
  /**
   * Material falls back to PAPER and the name to a single space; each lore line is rendered with
   * the same variables as the name.
   */
  private ItemStack icon(String key,Map<String,String> vars){ItemStack item=NativeCompatibility.icon(yaml.getString("icons."+key+".material","PAPER"),Material.PAPER);ItemMeta meta=item.getItemMeta();List<RichText>lore=new ArrayList<>();for(String line:yaml.getStringList("icons."+key+".lore"))lore.add(plugin.messages().render(line,vars));NativeCompatibility.decorate(meta,plugin.messages().render(yaml.getString("icons."+key+".name"," "),vars),lore);item.setItemMeta(meta);return item;}
  /**
   * Slots in rows 1 to 4 and columns 1 to 7 get filler and the rest get border, e.g. slot 10 is
   * filler while 9, 17 and 45 are border. The title key is titles.admin-<view> or
   * titles.player-<view>.
   */
  private Menu menu(Player p,boolean admin,String view,String permission,Map<String,String>vars){Menu m=new Menu(p,admin,permission);m.inventory=NativeCompatibility.inventory(m,54,plugin.messages().render(yaml.getString("titles."+(admin?"admin-":"player-")+view,"Paragon Credit"),vars));for(int i=0;i<54;i++)m.inventory.setItem(i,icon(i>=9&&i<45&&i%9!=0&&i%9!=8?"filler":"border",vars));button(m,"close",vars,p::closeInventory);return m;}
  /**
   * A missing slot setting reads as 0. A null action leaves the icon display-only, and a later
   * button in the same slot replaces the earlier one's icon.
   */
  private void button(Menu m,String key,Map<String,String>vars,Runnable action){int slot=yaml.getInt("icons."+key+".slot");m.inventory.setItem(slot,icon(key,vars));if(action!=null)m.actions.put(slot,action);}
  /**
   * Permission is rechecked just before opening. The switching flag is cleared in finally, so a
   * failed open cannot leave close events suppressed.
   */
  private void show(Player p,Menu m){if(!allowed(p,m.admin,m.permission))return;switching.add(m.owner);try{p.openInventory(m.inventory);}finally{switching.remove(m.owner);}}
  /**
   * The confirm button sets consumed before anything else, so rapid clicks run the action once;
   * service.require then rechecks permission at execution time. Back and cancel both return to the
   * caller's screen.
   */
  private void confirm(Player p,boolean admin,String action,Map<String,String>values,String description,Runnable run,Runnable back){Map<String,String>vars=new HashMap<>(values);vars.put("action",description);Menu m=menu(p,admin,"confirm",action,vars);button(m,"confirmation",vars,null);button(m,"back",vars,back);button(m,"cancel",vars,back);button(m,"confirm",vars,()->{if(m.consumed)return;m.consumed=true;p.closeInventory();try{service.require(p,admin,action);run.run();}catch(Exception e){service.error(p,e);}});show(p,m);}
  /**
   * Runs the service's command path with these arguments, as the player or as staff.
   */
  private void command(Player p,boolean admin,String...args){service.command(p,args,admin);}
  /**
   * Page is zero-based and shown plus one. Next appears only when rows remain: with 30 rows on
   * page 1, 2 times 14 is 28, which is below 30, so page 2 exists and holds rows 28 and 29. Apply
   * appears only for players, when the rules are enabled and the player has the apply permission.
   */
  public void list(Player p,boolean admin,int page){load(p,admin,service.storage().list(admin?null:p.getUniqueId()),rows->{Menu m=menu(p,admin,"list","view",Data.map("page",Integer.toString(page+1)));button(m,"back",Data.map(),admin?()->plugin.managementGui().accounts(p,"",0):()->plugin.gui().dashboard(p));if(page>0)button(m,"previous",Data.map(),()->list(p,admin,page-1));if((page+1)*GRID.length<rows.size())button(m,"next",Data.map(),()->list(p,admin,page+1));if(!admin&&service.rules().enabled&&p.hasPermission("parabanking.credit.apply"))button(m,"apply",Data.map(),()->amounts(p,false,null,"apply"));for(int i=page*GRID.length;i<Math.min(rows.size(),(page+1)*GRID.length);i++){Map<String,String>row=rows.get(i);UUID card=UUID.fromString(row.get("card"));int slot=GRID[i-page*GRID.length];m.inventory.setItem(slot,icon("line",service.vars(row)));m.actions.put(slot,()->detail(p,card,admin));}show(p,m);});}
  /**
   * Closed lines show only info, back and history. For pending lines, staff get approve and deny;
   * approve captures the rules quote when clicked and aborts if it differs when confirmation runs,
   * so changed terms are never applied silently. For active lines, autopay is stored as "1" when
   * on, and the button sends the opposite value. Close-line appears for any line that is not
   * closed, given manage permission.
   */
  public void detail(Player p,UUID card,boolean admin){load(p,admin,service.storage().info(card,admin?null:p.getUniqueId()),row->{Map<String,String>vars=service.vars(row);Menu m=menu(p,admin,"detail","view",vars);button(m,"info",vars,null);button(m,"back",vars,()->list(p,admin,0));button(m,"history",vars,()->history(p,card,admin,0));boolean pending=row.get("status").equals("PENDING"),closed=row.get("status").equals("CLOSED");String key=card.toString();if(!closed){if(admin&&pending){button(m,"approve",vars,()->{String quote=service.rules().quote();confirm(p,true,"manage",vars,"Reserve "+row.get("credit_limit")+" from treasury; "+service.rules().rate+"% interest/cycle",()->{if(!quote.equals(service.rules().quote()))throw new IllegalArgumentException("Credit terms changed; reopen confirmation");command(p,true,"credit","approve",key,"CONFIRM","Staff GUI approval");},()->detail(p,card,true));});button(m,"deny",vars,()->confirm(p,true,"manage",vars,"Deny pending application",()->command(p,true,"credit","deny",key,"CONFIRM"),()->detail(p,card,true)));}else if(!pending){if(!admin&&p.hasPermission("parabanking.credit.pay")){button(m,"pay",vars,()->amounts(p,false,row,"pay"));button(m,"minimum",vars,()->payment(p,row,new BigDecimal(row.get("minimum_due"))));button(m,"all",vars,()->payment(p,row,new BigDecimal(vars.get("debt"))));}if(!admin&&p.hasPermission("parabanking.credit.autopay"))button(m,"autopay",vars,()->confirm(p,false,"autopay",vars,"Set minimum-payment checking autopay to "+!row.get("auto_pay").equals("1"),()->command(p,false,"credit","autopay",key,Boolean.toString(!row.get("auto_pay").equals("1")),"CONFIRM"),()->detail(p,card,false)));if(allowed(p,admin,"manage")){button(m,"freeze",vars,()->confirm(p,admin,"manage",vars,"Lock purchases; repayments remain available",()->command(p,admin,"credit","freeze",key,"CONFIRM"),()->detail(p,card,admin)));button(m,"unfreeze",vars,()->confirm(p,admin,"manage",vars,"Unlock card; overdue restrictions remain enforced",()->command(p,admin,"credit","unfreeze",key,"CONFIRM"),()->detail(p,card,admin)));}if(admin){button(m,"limit",vars,()->amounts(p,true,row,"limit"));button(m,"waive",vars,()->amounts(p,true,row,"waive"));}else if(p.hasPermission("parabanking.cards"))button(m,"item",vars,()->plugin.cards().command(p,new String[]{"cards","item",key}));}if(allowed(p,admin,"manage"))button(m,"close-line",vars,()->confirm(p,admin,"manage",vars,"Close only with no debt/held purchases; unused reserve returns to treasury",()->command(p,admin,"credit","close",key,"CONFIRM"),()->detail(p,card,admin)));}show(p,m);});}
  /**
   * A zero or negative amount, such as a minimum due of 0, is rejected before any confirmation
   * opens. A new receipt id is created for each payment screen and passed with the command.
   */
  private void payment(Player p,Map<String,String>row,BigDecimal amount){if(amount.signum()<=0){service.error(p,new IllegalArgumentException("No payment currently due"));return;}UUID receipt=UUID.randomUUID();confirm(p,false,"pay",service.vars(row),"Pay "+amount+" from your checking balance",()->command(p,false,"credit","pay",row.get("card"),amount.toPlainString(),"CONFIRM",receipt.toString()),()->detail(p,UUID.fromString(row.get("card")),false));}
  /**
   * The amounts screen maps apply to apply permission, pay to pay, and limit or waive to manage.
   * Apply and limit read application-amounts, while pay and waive read payment-amounts; presets
   * pair with amount-slots by index, which reload keeps equal in length. Pay detours to payment,
   * apply calls service.apply with the captured quote, and limit and waive run staff commands on
   * the card. History pages exactly like the list, and its receipts are display-only, using each
   * row directly as variables.
   */
  private void amounts(Player p,boolean admin,Map<String,String>row,String action){String permission=action.equals("apply")?"apply":action.equals("pay")?"pay":"manage";if(!allowed(p,admin,permission))return;Map<String,String>vars=row==null?Data.map():service.vars(row);Menu m=menu(p,admin,"amounts",permission,vars);button(m,"back",vars,row==null?()->list(p,false,0):()->detail(p,UUID.fromString(row.get("card")),admin));List<String>values=yaml.getStringList(action.equals("apply")||action.equals("limit")?"application-amounts":"payment-amounts");List<Integer>slots=yaml.getIntegerList("amount-slots");for(int i=0;i<slots.size();i++){BigDecimal amount=Money.parse(values.get(i));int slot=slots.get(i);m.inventory.setItem(slot,icon("amount",Data.map("amount",amount.toPlainString(),"action",action)));m.actions.put(slot,()->{if(action.equals("pay")){payment(p,row,amount);return;}UUID receipt=UUID.randomUUID();String quote=service.rules().quote();confirm(p,admin,permission,vars,action+" "+amount+(action.equals("apply")?"; treasury-backed, staff approval required; terms at approval":"; audited change"),()->{if(action.equals("apply"))service.complete(p,false,service.apply(p,amount,receipt,quote));else command(p,true,"credit",action,row.get("card"),amount.toPlainString(),"CONFIRM",receipt.toString(),"Staff GUI "+action);},()->amounts(p,admin,row,action));});}show(p,m);} private void history(Player p,UUID card,boolean admin,int page){load(p,admin,service.storage().history(card,admin?null:p.getUniqueId()),rows->{Menu m=menu(p,admin,"history","view",Data.map("page",Integer.toString(page+1)));button(m,"back",Data.map(),()->detail(p,card,admin));if(page>0)button(m,"previous",Data.map(),()->history(p,card,admin,page-1));if((page+1)*GRID.length<rows.size())button(m,"next",Data.map(),()->history(p,card,admin,page+1));for(int i=page*GRID.length;i<Math.min(rows.size(),(page+1)*GRID.length);i++)m.inventory.setItem(GRID[i-page*GRID.length],icon("receipt",rows.get(i)));show(p,m);});}
  /**
   * Every click is cancelled while one of these menus is on top, including clicks in the player's
   * own inventory. Only plain left or right clicks on the 54 menu slots can trigger actions. The
   * action runs next tick, and only if the same inventory is still open, not consumed and still
   * permitted.
   */
  @EventHandler(priority=EventPriority.HIGHEST)public void click(InventoryClickEvent e){Inventory top=NativeCompatibility.top(e.getView());if(top==null||!(top.getHolder()instanceof Menu))return;e.setCancelled(true);if(!(e.getWhoClicked()instanceof Player))return;Player p=(Player)e.getWhoClicked();Menu m=(Menu)top.getHolder();if(!m.owner.equals(p.getUniqueId())||!allowed(p,m.admin,m.permission)){p.closeInventory();return;}if(e.getRawSlot()<0||e.getRawSlot()>=54||e.isShiftClick()||(e.getClick()!=ClickType.LEFT&&e.getClick()!=ClickType.RIGHT))return;Runnable run=m.actions.get(e.getRawSlot());long now=System.currentTimeMillis();if(run==null||m.consumed||now-clicks.getOrDefault(m.owner,0L)<200)return;clicks.put(m.owner,now);Bukkit.getScheduler().runTask(plugin,()->{if(NativeCompatibility.top(p.getOpenInventory())==m.inventory&&!m.consumed&&allowed(p,m.admin,m.permission))run.run();});}
  /**
   * Drags are cancelled whenever one of these menus is the top inventory.
   */
  @EventHandler(priority=EventPriority.HIGHEST)public void drag(InventoryDragEvent e){Inventory top=NativeCompatibility.top(e.getView());if(top!=null&&top.getHolder()instanceof Menu)e.setCancelled(true);}
  /**
   * Blocks automated item transfers into or out of these menus.
   */
  @EventHandler public void move(InventoryMoveItemEvent e){if(e.getSource().getHolder()instanceof Menu||e.getDestination().getHolder()instanceof Menu)e.setCancelled(true);}
  /**
   * A real close drops the load token, so a result arriving afterwards does not reopen a menu;
   * closes caused by show switching menus keep it.
   */
  @EventHandler public void close(InventoryCloseEvent e){if(e.getInventory().getHolder()instanceof Menu&&!switching.contains(e.getPlayer().getUniqueId()))generations.remove(e.getPlayer().getUniqueId());}
  /**
   * Drops the player's load token and debounce time when they leave.
   */
  @EventHandler public void quit(PlayerQuitEvent e){generations.remove(e.getPlayer().getUniqueId());clicks.remove(e.getPlayer().getUniqueId());}
  /**
   * Clearing generations discards every pending load result, and clearing clicks resets the
   * debounce.
   */
  public void closeAll(){for(Player p:NativeCompatibility.onlinePlayers()){Inventory top=NativeCompatibility.top(p.getOpenInventory());if(top!=null&&top.getHolder()instanceof Menu)p.closeInventory();}generations.clear();clicks.clear();}
}
