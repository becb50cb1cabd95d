/*
 * Builds 54-slot chest menus for admin account management, player card management and ATM use, and
 * routes their clicks to slot actions. Each data screen starts in load, which checks permissions
 * and records a fresh generation token. It draws only when the async storage future completes on
 * the main thread and that token is still the newest. menu creates the bordered inventory, button
 * places configured icons and registers actions, and show opens it while the close listener is
 * told to keep the pending generation. Balance, status and ATM operations pass through amounts and
 * confirm, and complete reports their outcome; reload validates the layout file and closes every
 * open menu.
 */
package com.jallavik.parabanking.gui;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.atm.Atm;
import com.jallavik.parabanking.card.BankCard;
import com.jallavik.parabanking.command.BankCommand;
import com.jallavik.parabanking.compat.NativeCompatibility;
import com.jallavik.parabanking.compat.RichText;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.transaction.TransactionPolicy;
import com.jallavik.parabanking.transaction.TransactionType;
import com.jallavik.parabanking.util.Data;
import com.jallavik.parabanking.util.Futures;
import com.jallavik.parabanking.util.YamlDefaults;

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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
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

/**
 * Registered as a listener whose handlers cancel clicks, drags and item moves that touch a Menu
 * inventory, so items cannot be taken from or put into one. The click handler then runs the action
 * registered for the clicked slot.
 */
public final class ManagementGui implements Listener {
/**
 * Holder that marks an inventory as one of these menus. It keeps the only viewer allowed to click,
 * the permission and validity check re-run on each click, and the slot-to-action map. Once
 * consumed is set, the click handler ignores the menu.
 */
private static final class Menu implements InventoryHolder { final UUID owner; final String permission; final BooleanSupplier valid; final Map<Integer, Runnable> actions = new HashMap<>(); Inventory inventory; boolean consumed; Menu(Player p,String permission,BooleanSupplier valid){owner=p.getUniqueId();this.permission=permission;this.valid=valid;} public Inventory getInventory(){return inventory;}}
// generations: latest pending load per player, so stale async results are dropped; switching: players whose close event comes from opening the next menu
private final ParaBankingPlugin plugin; private final Map<UUID,UUID> generations=new HashMap<>(); private final Set<UUID> switching=new HashSet<>(); private final Map<UUID,Long> last=new HashMap<>();
/**
 * yaml is replaced only after a reload passes validation. LIST (rows two and three) and CARDS
 * (rows two and four) each hold 14 interior slots, which is why every page in these menus shows 14
 * entries.
 */
private YamlConfiguration yaml; private static final List<Integer> LIST=Data.list(10,11,12,13,14,15,16,19,20,21,22,23,24,25); private static final List<Integer> CARDS=Data.list(10,11,12,13,14,15,16,28,29,30,31,32,33,34);
/**
 * reload runs during construction, so an invalid layout file makes construction throw.
 */
public ManagementGui(ParaBankingPlugin plugin){this.plugin=plugin; reload();}
/**
 * Copies the bundled file if absent and fills missing keys from it. The layouts come from the
 * bundled defaults, while the slots come from the merged file. In each view, the listed icons need
 * distinct slots from 0 to 53. The cards view also reserves CARDS, and admin and history reserve
 * LIST; for example, a layout button at slot 20 in history clashes with LIST. Amount slots must
 * match the amount values one to one, number 1 to 14, be distinct and avoid back, close and info.
 * yaml is swapped only after every check, so a failed reload keeps the previous layout.
 */
public void reload(){File file=new File(plugin.getDataFolder(),"build3-gui.yml"); if(!file.exists())plugin.saveResource("build3-gui.yml",false); YamlConfiguration next=YamlConfiguration.loadConfiguration(file); try(InputStream in=plugin.getResource("build3-gui.yml")){YamlDefaults.mergeMissing(next,YamlConfiguration.loadConfiguration(new InputStreamReader(in,StandardCharsets.UTF_8)));}catch(IOException e){throw new IllegalStateException(e);} for(String view:Data.list("admin","account","atm","cards","card","amounts","confirm","history")){Set<Integer> slots=new HashSet<>(); for(String key:next.getDefaults().getStringList("layouts."+view)){int slot=next.getInt("icons."+key+".slot",-1); if(slot<0||slot>=54||!slots.add(slot))throw new IllegalArgumentException("Build 3 GUI slot conflict: "+view+" "+key);} if(view.equals("cards"))for(int slot:CARDS)if(!slots.add(slot))throw new IllegalArgumentException("Card slots overlap buttons"); if(view.equals("admin")||view.equals("history"))for(int slot:LIST)if(!slots.add(slot))throw new IllegalArgumentException("List slots overlap buttons");} List<Integer> slots=next.getIntegerList("amount-slots"); List<String> values=next.getStringList("amounts"); if(slots.size()!=values.size()||slots.isEmpty()||slots.size()>14||new HashSet<>(slots).size()!=slots.size())throw new IllegalArgumentException("Invalid Build 3 amount layout"); for(int slot:slots)if(slot<0||slot>=54||Data.list(next.getInt("icons.back.slot"),next.getInt("icons.close.slot"),next.getInt("icons.info.slot")).contains(slot))throw new IllegalArgumentException("Amount slot overlaps navigation"); values.forEach(Money::parse); yaml=next; closeAll();}
/**
 * Every permission also needs the plugin ready and the player online. Permissions starting with
 * "parabanking.admin." additionally need parabanking.admin. Any other permission, such as
 * parabanking.cards, needs parabanking.use and parabanking.gui as well.
 */
private boolean allowed(Player p,String permission){return plugin.ready()&&p.isOnline()&&p.hasPermission(permission)&&(permission.startsWith("parabanking.admin.")?p.hasPermission("parabanking.admin"):p.hasPermission("parabanking.use")&&p.hasPermission("parabanking.gui"));}
/**
 * The caller has already started the future, so a denied player only gets a message and the result
 * is ignored. Each call stores a new generation, which makes earlier pending loads stale. A close
 * event also removes it, so data arriving after the menu was closed is dropped instead of
 * reopening it. Permission is checked again on the main thread, because it may have changed while
 * waiting.
 */
private <T> void load(Player p,String permission,CompletableFuture<T> future,Consumer<T> draw){if(!allowed(p,permission)){plugin.messages().send(p,"no-permission");return;}UUID owner=p.getUniqueId();UUID generation=UUID.randomUUID();generations.put(owner,generation);future.whenComplete((data,error)->plugin.onMain(()->{if(!generation.equals(generations.get(owner))||!allowed(p,permission))return;if(error!=null){plugin.messages().error(p,error);return;}draw.accept(data);}));}
/**
 * Slots 9 to 44 outside the first and last column get filler, and all others get border. For
 * example, slot 10 is filler, while slots 17 (17 % 9 = 8) and 45 are border. The title is
 * titles.<view> rendered with vars, falling back to "ParaBanking". Every menu gets a close button,
 * which callers may cover with another button in the same slot.
 */
private Menu menu(Player p,String view,Map<String,String> vars,String permission,BooleanSupplier guard){Menu m=new Menu(p,permission,guard);m.inventory=NativeCompatibility.inventory(m,54,plugin.messages().render(yaml.getString("titles."+view,"ParaBanking"),vars));ItemStack filler=icon("filler",vars);ItemStack border=icon("border",vars);for(int i=0;i<54;i++)m.inventory.setItem(i,i>=9&&i<45&&i%9!=0&&i%9!=8?filler:border);button(m,"close",vars,p::closeInventory);return m;}
// lore lines whose placeholders are missing or empty are left out
private ItemStack icon(String key,Map<String,String> vars){ItemStack item=NativeCompatibility.icon(yaml.getString("icons."+key+".material","PAPER"),Material.PAPER);ItemMeta meta=item.getItemMeta();List<RichText>lore=new ArrayList<>();for(String line:yaml.getStringList("icons."+key+".lore")){Matcher placeholders=Pattern.compile("\\{([^}]+)\\}").matcher(line);boolean missing=false;while(placeholders.find())if(!vars.containsKey(placeholders.group(1))||vars.get(placeholders.group(1)).isEmpty())missing=true;if(!missing)lore.add(plugin.messages().render(line,vars));}NativeCompatibility.decorate(meta,plugin.messages().render(yaml.getString("icons."+key+".name"," "),vars),lore);item.setItemMeta(meta);return item;}
/**
 * A null action leaves a display-only icon such as info. A later button in the same slot
 * overwrites both the icon and the action. show keeps the player in switching while the new
 * inventory opens, because replacing the open menu fires a close event that would otherwise drop
 * the pending generation. finally removes the player even if opening fails.
 */
private void button(Menu m,String key,Map<String,String> vars,Runnable action){int slot=yaml.getInt("icons."+key+".slot");m.inventory.setItem(slot,icon(key,vars));if(action!=null)m.actions.put(slot,action);} private void show(Player p,Menu m){switching.add(m.owner);try{p.openInventory(m.inventory);}finally{switching.remove(m.owner);}}
/**
 * Permission and guard are checked before drawing, and the same guard is stored for click-time
 * checks. Confirming sets consumed before closing and running the operation, so a second click on
 * this menu cannot repeat it. Back and cancel both run the back action.
 */
private void confirm(Player p,Map<String,String> vars,String permission,BooleanSupplier guard,Runnable operation,Runnable back){if(!allowed(p,permission)||!guard.getAsBoolean()){plugin.messages().send(p,"no-permission");return;}Menu m=menu(p,"confirm",vars,permission,guard);button(m,"info",vars,null);button(m,"back",vars,back);button(m,"confirm",vars,()->{if(m.consumed)return;m.consumed=true;p.closeInventory();operation.run();});button(m,"cancel",vars,back);show(p,m);}
/**
 * Each configured amount gets its own copy of vars with {amount} as a plain string, so the shared
 * map stays unchanged. Clicking that slot passes the parsed BigDecimal to selected. Only these
 * preset amounts can be chosen.
 */
private void amounts(Player p,Map<String,String> vars,String permission,BooleanSupplier guard,Consumer<BigDecimal>selected,Runnable back){Menu m=menu(p,"amounts",vars,permission,guard);button(m,"info",vars,null);button(m,"back",vars,back);List<Integer> slots=yaml.getIntegerList("amount-slots");List<String> values=yaml.getStringList("amounts");for(int i=0;i<slots.size();i++){BigDecimal amount=Money.parse(values.get(i));Map<String,String>v=new HashMap<>(vars);v.put("amount",amount.toPlainString());int slot=slots.get(i);m.inventory.setItem(slot,icon("amount",v));m.actions.put(slot,()->selected.accept(amount));}show(p,m);}
/**
 * page is zero-based and shown as page+1. Previous appears from page 1 on. Next appears only when
 * a full page of 14 came back and page is below 10000, so a last page of exactly 14 still offers
 * an empty next page. Links to other admin screens appear only with their own sub-permission. Each
 * account entry reopens the account by its id.
 */
public void accounts(Player p,String search,int page){load(p,"parabanking.admin.accounts",plugin.storage().accounts(search,page),list->{Map<String,String>vars=Data.map("page",Integer.toString(page+1),"search",search);Menu m=menu(p,"admin",vars,"parabanking.admin.accounts",()->true);if(page>0)button(m,"previous",vars,()->accounts(p,search,page-1));if(list.size()==14&&page<10_000)button(m,"next",vars,()->accounts(p,search,page+1));if(p.hasPermission("parabanking.admin.business"))button(m,"business-admin",vars,()->plugin.businessGui().list(p,true,0));if(p.hasPermission("parabanking.admin.credit"))button(m,"credit-admin",vars,()->plugin.credit().gui().list(p,true,0));if(p.hasPermission("parabanking.admin.loans"))button(m,"loans-admin",vars,()->plugin.loanGui().list(p,true,0));if(p.hasPermission("parabanking.admin.payments"))button(m,"payments-admin",vars,()->plugin.automationGui().open(p,true,0));if(p.hasPermission("parabanking.admin.stats"))button(m,"stats",vars,()->{p.closeInventory();p.performCommand("parabank stats");});for(int i=0;i<list.size();i++){BankAccount a=list.get(i);int slot=LIST.get(i);m.inventory.setItem(slot,icon("account",accountVars(a)));m.actions.put(slot,()->account(p,a.id().toString()));}show(p,m);});}
/**
 * Returns a mutable map so callers can add page, ATM or action values. owner falls back to the
 * owner UUID text. A missing name becomes empty, which hides any lore line that uses {name}.
 */
private Map<String,String> accountVars(BankAccount a){return new HashMap<>(Data.map("number",a.accountNumber(),"id",a.id().toString(),"owner",a.metadata().getOrDefault("owner-name",String.valueOf(a.ownerId())),"name",a.metadata().getOrDefault("name",""),"type",a.type().name(),"balance",a.balance().toPlainString(),"status",a.status().name()));}
/**
 * With parabanking.admin.status, freeze, unlock, lock and account-close map to FROZEN, ACTIVE,
 * LOCKED and CLOSED and apply after confirmation. With parabanking.admin.balance, add, remove and
 * set open the amount picker, then a confirmation such as "ADD 100 on <number>". The request id,
 * actor and admin name are fixed when the amount is picked, so the confirm screen submits one
 * request id. Back actions call account again, which reloads fresh data.
 */
public void account(Player p,String target){load(p,"parabanking.admin.accounts",plugin.accounts().target(target),a->{Map<String,String>vars=accountVars(a);Menu m=menu(p,"account",vars,"parabanking.admin.accounts",()->true);button(m,"info",vars,null);button(m,"back",vars,()->accounts(p,"",0));for(String key:Data.list("freeze","unlock","lock","account-close")){if(!p.hasPermission("parabanking.admin.status"))continue;AccountStatus status=key.equals("freeze")?AccountStatus.FROZEN:key.equals("unlock")?AccountStatus.ACTIVE:key.equals("lock")?AccountStatus.LOCKED:AccountStatus.CLOSED;button(m,key,vars,()->{Map<String,String>v=new HashMap<>(vars);v.put("action","Set account "+a.accountNumber()+" "+status);confirm(p,v,"parabanking.admin.status",()->true,()->complete(p,plugin.storage().status(a.id(),null,status,p.getName())),()->account(p,target));});}button(m,"history",vars,()->history(p,a,0));for(String key:Data.list("add","remove","set")){if(!p.hasPermission("parabanking.admin.balance"))continue;button(m,key,vars,()->amounts(p,vars,"parabanking.admin.balance",()->true,amount->{Map<String,String>v=new HashMap<>(vars);v.put("action",key.toUpperCase(Locale.ROOT)+" "+amount+" on "+a.accountNumber());v.put("amount",amount.toPlainString());UUID request=UUID.randomUUID();UUID actor=p.getUniqueId();String admin=p.getName();confirm(p,v,"parabanking.admin.balance",()->true,()->{plugin.messages().send(p,"transaction-submitted",Data.map("id",request.toString()));complete(p,plugin.engine().execute(request,actor,TransactionType.ADMIN_ADJUSTMENT,a.id(),null,amount,false,TransactionPolicy.admin(key.toUpperCase(Locale.ROOT),admin,"Admin GUI confirmed adjustment")));},()->account(p,target));},()->account(p,target)));}show(p,m);});}
/**
 * Transactions fill LIST slots as display-only icons. Next follows the same full-page rule as the
 * account list, and back reloads the account by id.
 */
private void history(Player p,BankAccount a,int page){load(p,"parabanking.admin.accounts",plugin.storage().accountHistory(a.id(),page),list->{Map<String,String>vars=accountVars(a);vars.put("page",Integer.toString(page+1));Menu m=menu(p,"history",vars,"parabanking.admin.accounts",()->true);button(m,"back",vars,()->account(p,a.id().toString()));if(page>0)button(m,"previous",vars,()->history(p,a,page-1));if(list.size()==14&&page<10_000)button(m,"next",vars,()->history(p,a,page+1));for(int i=0;i<list.size();i++)m.inventory.setItem(LIST.get(i),icon("transaction",BankCommand.vars(list.get(i))));show(p,m);});}
/**
 * The card list and the checking and savings lookups are combined into one CardAccounts, so a
 * single load draws from one snapshot. Paging is local. With 20 cards, page 0 shows entries 0 to
 * 13 with next because 14 < 20. Page 1 shows min(20-14, 14) = 6 entries and no next because 28 >=
 * 20. Each card opens cardMenu with its listed values.
 */
public void cards(Player p){cards(p,0);} private void cards(Player p,int page){UUID owner=p.getUniqueId();CompletableFuture<CardAccounts> snapshot=plugin.storage().cards(owner).thenCombine(plugin.accounts().personal(owner,AccountType.CHECKING),(list,checking)->new CardAccounts(list,checking,Optional.empty())).thenCombine(plugin.accounts().personal(owner,AccountType.SAVINGS),(data,savings)->new CardAccounts(data.cards,data.checking,savings));load(p,"parabanking.cards",snapshot,data->{List<BankCard> list=data.cards;Menu m=menu(p,"cards",Data.map(),"parabanking.cards",()->true);button(m,"back",Data.map(),()->plugin.gui().dashboard(p));if(page>0)button(m,"previous",Data.map(),()->cards(p,page-1));if((page+1)*14<list.size())button(m,"next",Data.map(),()->cards(p,page+1));cardAccountButton(p,m,"issue-checking",AccountType.CHECKING,data.checking);cardAccountButton(p,m,"issue-savings",AccountType.SAVINGS,data.savings);for(int i=0;i<Math.min(list.size()-page*14,14);i++){BankCard c=list.get(i+page*14);int slot=CARDS.get(i);Map<String,String>vars=Data.map("id",c.id.toString(),"account",c.account.toString(),"limit",c.limit.toPlainString(),"status",c.status.name());m.inventory.setItem(slot,icon("card",vars));m.actions.put(slot,()->cardMenu(p,c,vars));}show(p,m);});}
/**
 * The first combine step fills savings with Optional.empty, and the second step replaces it.
 */
private static final class CardAccounts{final List<BankCard>cards;final Optional<BankAccount>checking,savings;CardAccounts(List<BankCard>cards,Optional<BankAccount>checking,Optional<BankAccount>savings){this.cards=cards;this.checking=checking;this.savings=savings;}}
// missing account: offer to open it; inactive account: show as unavailable; otherwise: issue a card
private void cardAccountButton(Player p,Menu m,String key,AccountType type,Optional<BankAccount>account){String name=type.name().toLowerCase(Locale.ROOT);Map<String,String>vars=Data.map("type",name,"status",account.map(a->a.status().name()).orElse("NOT OPEN"),"number",account.map(BankAccount::accountNumber).orElse("Not opened"));if(!account.isPresent()){int slot=yaml.getInt("icons."+key+".slot");m.inventory.setItem(slot,icon("open-card-account",vars));if(p.hasPermission("parabanking.account.open"))m.actions.put(slot,()->{Map<String,String>confirmation=new HashMap<>(vars);confirmation.put("action","Open "+name+" account with zero balance (no card issued yet)");confirm(p,confirmation,"parabanking.cards",()->p.hasPermission("parabanking.account.open"),()->{UUID owner=p.getUniqueId();plugin.accounts().openPersonal(owner,type).whenComplete((a,error)->plugin.onMain(()->{if(!p.isOnline())return;if(error!=null)plugin.messages().error(p,error);else plugin.messages().send(p,"account-created",Data.map("type",name,"number",a.accountNumber()));if(allowed(p,"parabanking.cards"))cards(p);}));},()->cards(p));});return;}if(account.get().status()!=AccountStatus.ACTIVE){m.inventory.setItem(yaml.getInt("icons."+key+".slot"),icon("unavailable-card-account",vars));return;}if(p.hasPermission("parabanking.cards.issue"))button(m,key,vars,()->{p.closeInventory();p.performCommand("bank cards issue "+name);});}
/**
 * Built from the list's snapshot without a new load, so the shown status may be out of date.
 * Toggle sends unfreeze for a LOCKED card and freeze otherwise. Cancel goes through confirm and
 * appends CONFIRM to the command, while limit only shows a help message.
 */
private void cardMenu(Player p,BankCard c,Map<String,String> vars){Menu m=menu(p,"card",vars,"parabanking.cards",()->true);button(m,"info",vars,null);button(m,"back",vars,()->cards(p));button(m,"card-toggle",vars,()->{p.closeInventory();p.performCommand("bank cards "+(c.status==BankCard.Status.LOCKED?"unfreeze":"freeze")+" "+c.id);});button(m,"card-item",vars,()->{p.closeInventory();p.performCommand("bank cards item "+c.id);});button(m,"card-limit",vars,()->{p.closeInventory();plugin.messages().send(p,"card-limit-help",vars);});button(m,"card-cancel",vars,()->{Map<String,String>v=new HashMap<>(vars);v.put("action","Permanently cancel card "+c.id);confirm(p,v,"parabanking.cards",()->true,()->p.performCommand("bank cards cancel "+c.id+" CONFIRM"),()->cards(p));});show(p,m);}
/**
 * card is null when no card was held, and the ATM shows it as "null". At confirmation, the player
 * must still hold that same card, or still none, and the amount must not exceed
 * transactions.max-amount. The confirmation text adds the fee: with fee 2 and amount 100, a
 * deposit credits 98 and a withdrawal debits 102.
 */
private static final class AtmAccount{final BankAccount account;final UUID card;AtmAccount(BankAccount account,UUID card){this.account=account;this.card=card;}}
// a held card selects its account; without one the player's selected personal account is used
public void atm(Player p,Atm atm){UUID owner=p.getUniqueId();Optional<UUID> card=plugin.cards().identity().read(NativeCompatibility.held(p));CompletableFuture<AtmAccount> future=card.isPresent()?plugin.storage().card(card.get()).thenCompose(c->{if(!owner.equals(c.owner)||c.status!=BankCard.Status.ACTIVE)return Futures.failed(new IllegalArgumentException("card-invalid"));return plugin.storage().findAccount(c.account.toString()).thenApply(a->new AtmAccount(a.orElseThrow(()->new IllegalArgumentException("account-none")),c.id));}):plugin.storage().selected(owner).thenCompose(type->plugin.accounts().personal(owner,type)).thenApply(a->new AtmAccount(a.orElseThrow(()->new IllegalArgumentException("account-none")),null));load(p,"parabanking.atm",future,data->{if(!plugin.atms().accessible(p,atm)){plugin.messages().send(p,"atm-disabled");return;}Map<String,String>vars=accountVars(data.account);vars.put("name",atm.name);vars.put("fee",atm.fee.toPlainString());vars.put("maximum",atm.maximum.toPlainString());vars.put("card",String.valueOf(data.card));Menu m=menu(p,"atm",vars,"parabanking.atm",()->plugin.atms().accessible(p,atm));button(m,"info",vars,null);button(m,"atm-history",vars,()->{p.closeInventory();p.performCommand("bank transactions");});button(m,"atm-cards",vars,()->cards(p));button(m,"atm-transfer",vars,()->{p.closeInventory();plugin.messages().send(p,"transfer-help");});for(String action:Data.list("deposit","withdraw")){String permission="parabanking."+action;button(m,"atm-"+action,vars,()->amounts(p,vars,permission,()->plugin.atms().accessible(p,atm),amount->{Map<String,String>v=new HashMap<>(vars);v.put("amount",amount.toPlainString());v.put("action",action+" "+amount+"; fee "+atm.fee+"; bank "+(action.equals("deposit")?"credits "+amount.subtract(atm.fee):"debits "+amount.add(atm.fee)));UUID request=UUID.randomUUID();confirm(p,v,permission,()->plugin.atms().accessible(p,atm),()->{if(!p.hasPermission("parabanking.atm")||!p.hasPermission("parabanking.account.view")||!Objects.equals(data.card,plugin.cards().identity().read(NativeCompatibility.held(p)).orElse(null))){plugin.messages().send(p,"card-invalid");return;}if(amount.compareTo(Money.parse(plugin.getConfig().getString("transactions.max-amount","1000000000.00")))>0){plugin.messages().send(p,"invalid-amount");return;}plugin.messages().send(p,"transaction-submitted",Data.map("id",request.toString()));complete(p,plugin.engine().execute(request,owner,action.equals("deposit")?TransactionType.DEPOSIT:TransactionType.WITHDRAWAL,data.account.id(),null,amount,false,TransactionPolicy.atm(atm.id,data.card,atm.fee)));},()->atm(p,atm));},()->atm(p,atm)));}show(p,m);});}
/**
 * Results are reported on the main thread. A BankTransaction result shows transaction-result with
 * its values, and any other successful value, such as a status change, shows admin-updated.
 */
private void complete(Player p,CompletableFuture<?>future){future.whenComplete((value,error)->plugin.onMain(()->{if(error!=null)plugin.messages().error(p,error);else if(value instanceof BankTransaction)plugin.messages().send(p,"transaction-result",BankCommand.vars((BankTransaction)value));else plugin.messages().send(p,"admin-updated");}));}
// clicks are throttled to one per 200 ms and run next tick only if the same menu is still open
@EventHandler(priority=EventPriority.HIGHEST)public void click(InventoryClickEvent e){Inventory top=NativeCompatibility.top(e.getView());if(top==null||!(top.getHolder() instanceof Menu))return;e.setCancelled(true);Menu m=(Menu)top.getHolder();if(!(e.getWhoClicked() instanceof Player))return;Player p=(Player)e.getWhoClicked();if(!p.getUniqueId().equals(m.owner)||m.consumed)return;if(!allowed(p,m.permission)||!m.valid.getAsBoolean()){p.closeInventory();return;}if(e.getRawSlot()<0||e.getRawSlot()>=54||(e.getClick()!=ClickType.LEFT&&e.getClick()!=ClickType.RIGHT))return;long now=System.currentTimeMillis();if(now-last.getOrDefault(m.owner,0L)<200)return;last.put(m.owner,now);Runnable action=m.actions.get(e.getRawSlot());if(action==null)return;Bukkit.getScheduler().runTask(plugin,()->{if(allowed(p,m.permission)&&m.valid.getAsBoolean()&&NativeCompatibility.top(p.getOpenInventory())==top&&!m.consumed)action.run();});}
/**
 * Drags and item moves into or out of a menu are cancelled. A close that is not a menu switch
 * drops the pending generation, so a late load is discarded. Quitting also clears the click
 * throttle. closeAll closes every open menu and clears both maps, so all pending loads become
 * stale.
 */
@EventHandler(priority=EventPriority.HIGHEST)public void drag(InventoryDragEvent e){Inventory top=NativeCompatibility.top(e.getView());if(top!=null&&top.getHolder() instanceof Menu)e.setCancelled(true);} @EventHandler public void move(InventoryMoveItemEvent e){if(e.getSource().getHolder() instanceof Menu||e.getDestination().getHolder() instanceof Menu)e.setCancelled(true);} @EventHandler public void close(InventoryCloseEvent e){if(!switching.contains(e.getPlayer().getUniqueId()))generations.remove(e.getPlayer().getUniqueId());} @EventHandler public void quit(PlayerQuitEvent e){generations.remove(e.getPlayer().getUniqueId());last.remove(e.getPlayer().getUniqueId());} public void closeAll(){for(Player p:NativeCompatibility.onlinePlayers()){Inventory top=NativeCompatibility.top(p.getOpenInventory());if(top!=null&&top.getHolder() instanceof Menu)p.closeInventory();}generations.clear();last.clear();}
}
