/*
 * Serves securities listings, orders, issuer actions and cash funding to one plugin with a fixed
 * name, delegating data work to SecuritiesStorage. Every method first runs caller on the server
 * main thread. Then either actor checks an online player's use permission plus a per-action
 * companies permission, or admin checks four staff permissions. The journal identity of the
 * economy provider serves as the currency and is passed into approvals, dividends, funding
 * recovery and cash lookups. Only approve and place also require companies.enabled.
 */
package com.jallavik.parabanking.api;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.storage.SecuritiesStorage;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.transaction.TransactionState;
import com.jallavik.parabanking.transaction.TransactionType;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Server-main-thread API used only by StockMarketLite. */
public final class SecuritiesApi {
private final ParaBankingPlugin bank; private final SecuritiesStorage db;
public SecuritiesApi(ParaBankingPlugin bank) { this.bank = bank; this.db = new SecuritiesStorage(bank.storage()); }
public int version() { return 1; }
/**
 * Unlike the merchant API, no config allow-list is consulted; only the one fixed name and its
 * registered instance pass.
 */
private void caller(Plugin p) { if(!Bukkit.isPrimaryThread()||!bank.ready()||!bank.isEnabled()) throw new IllegalStateException("Bank unavailable"); if(p==null||!p.isEnabled()||!p.getName().equals("StockMarketLite")||Bukkit.getPluginManager().getPlugin(p.getName())!=p) throw new IllegalArgumentException("no-permission"); }
/**
 * The permission argument selects the suffix. For example, "trade" requires
 * stockmarket.companies.trade alongside stockmarket.use. The player is returned so fund can run
 * extra permission checks.
 */
private Player actor(UUID id,String permission){ Player p=Bukkit.getPlayer(id); if(p==null||!p.isOnline()||!p.hasPermission("stockmarket.use")||!p.hasPermission("stockmarket.companies."+permission)) throw new IllegalArgumentException("no-permission"); return p; }
private void admin(UUID id){ Player p=Bukkit.getPlayer(id); if(p==null||!p.isOnline()||!p.hasPermission("stockmarket.admin")||!p.hasPermission("stockmarket.admin.companies")||!p.hasPermission("parabanking.admin")||!p.hasPermission("parabanking.admin.securities")) throw new IllegalArgumentException("no-permission"); }
/**
 * The default is false, so listing approval and order placement stay closed until config turns
 * them on. Cancel, retire, dividend, funding and recovery never call this.
 */
private void enabled(){ if(!bank.getConfig().getBoolean("companies.enabled",false)) throw new IllegalArgumentException("Real-company trading is disabled; existing withdrawals and cancellations remain available"); }
public String settlementIdentity(Plugin p){caller(p);return bank.economy().provider().journalIdentity();}
public CompletableFuture<List<Map<String,String>>> listings(Plugin p,UUID actor){caller(p);actor(actor,"view");return db.listings();}
public CompletableFuture<Map<String,String>> company(Plugin p,UUID actor,String ticker){caller(p);actor(actor,"view");return db.company(ticker);}
/**
 * Cash is looked up per player and per settlement identity, so changing provider identity points
 * at a different cash record.
 */
public CompletableFuture<Map<String,String>> cash(Plugin p,UUID actor){caller(p);actor(actor,"view");return db.cashAccount(actor,bank.economy().provider().journalIdentity());}
public CompletableFuture<List<Map<String,String>>> positions(Plugin p,UUID actor){caller(p);actor(actor,"view");return db.positions(actor);}
public CompletableFuture<List<Map<String,String>>> book(Plugin p,UUID actor,String ticker){caller(p);actor(actor,"view");return db.book(ticker);}
/**
 * With all set, staff rights are required and a null owner asks storage for every player's rows.
 * Otherwise only the actor's own rows are requested.
 */
public CompletableFuture<List<Map<String,String>>> orders(Plugin p,UUID actor,String ticker,boolean all){caller(p);if(all)admin(actor);else actor(actor,"view");return db.orders(all?null:actor,ticker);}
public CompletableFuture<List<Map<String,String>>> history(Plugin p,UUID actor,String ticker,boolean all){caller(p);if(all)admin(actor);else actor(actor,"view");return db.history(all?null:actor,ticker);}
public CompletableFuture<Map<String,String>> approve(Plugin p,UUID staff,UUID receipt,UUID business,String ticker,String name,long supply,BigDecimal price){caller(p);admin(staff);enabled();return db.approve(receipt,business,ticker,name,supply,price,bank.economy().provider().journalIdentity(),staff.toString());}
/**
 * An IPO side needs the issuer permission as well as trade. An expiry of 0 means none. Any other
 * value must lie in the future and at most 2592000000 ms (30 days) ahead, so now plus 31 days is
 * rejected. The chain loads the cash account, then the listing, and refuses a listing whose
 * currency differs from the current identity before storage places the order.
 */
public CompletableFuture<Map<String,String>> place(Plugin p,UUID actor,UUID receipt,String ticker,String side,long quantity,BigDecimal price,long expires){caller(p);actor(actor,"trade");if(side.equalsIgnoreCase("IPO"))actor(actor,"issuer");enabled();long now=System.currentTimeMillis();if(expires!=0L&&(expires<=now||expires>now+2592000000L))throw new IllegalArgumentException("Orders must expire within 30 days");String currency=bank.economy().provider().journalIdentity();return db.cashAccount(actor,currency).thenCompose(v->db.company(ticker)).thenCompose(row->{if(!row.get("currency").equals(currency))throw new IllegalArgumentException("Listing currency unavailable");return db.place(receipt,actor,ticker,side,quantity,price,expires);});}
/**
 * Staff cancellation passes a null owner so storage need not match the order to the actor.
 */
public CompletableFuture<Map<String,String>> cancel(Plugin p,UUID actor,UUID order,boolean staff){caller(p);if(staff)admin(actor);else actor(actor,"trade");return db.cancel(order,staff?null:actor);}
public CompletableFuture<Void> state(Plugin p,UUID staff,String ticker,String state,String reason){caller(p);admin(staff);return db.state(ticker,state,staff.toString(),reason);}
public CompletableFuture<Void> retire(Plugin p,UUID actor,UUID receipt,String ticker,long quantity){caller(p);actor(actor,"issuer");return db.retire(receipt,actor,ticker,quantity);}
public CompletableFuture<Map<String,String>> dividend(Plugin p,UUID actor,UUID receipt,String ticker,BigDecimal amount){caller(p);actor(actor,"issuer");return db.dividend(receipt,actor,ticker,amount,bank.economy().provider().journalIdentity());}
public CompletableFuture<List<Map<String,String>>> fundings(Plugin p,UUID actor,boolean all){caller(p);if(all)admin(actor);else actor(actor,"view");return db.fundings(all?null:actor);}
public CompletableFuture<Map<String,String>> recoverFunding(Plugin p,UUID staff,UUID receipt,boolean cancel){caller(p);admin(staff);return db.recoverFunding(receipt,cancel,bank.economy().provider().journalIdentity(),staff.toString());}
/**
 * The amount must be positive and no more than transactions.max-amount (default 1000000000.00).
 * Mode is upper-cased, so "savings" selects SAVINGS. CARD allows deposits only and needs a card
 * plus merchant permissions. WALLET runs a withdrawal or deposit on the securities cash account.
 * CHECKING and SAVINGS transfer between the personal account and cash, with direction set by
 * withdraw. For example, savings with withdraw moves cash to savings. Any non-COMPLETED
 * transaction fails the future, and its message keeps the receipt id. Success returns id, state
 * and plain amount.
 */
public CompletableFuture<Map<String,String>> fund(Plugin p,UUID actor,UUID receipt,String mode,UUID card,BigDecimal value,boolean withdraw){caller(p);Player player=actor(actor,"fund");BigDecimal amount=Money.requirePositive(value);if(amount.compareTo(Money.parse(bank.getConfig().getString("transactions.max-amount","1000000000.00")))>0)throw new IllegalArgumentException("invalid-amount");String currency=bank.economy().provider().journalIdentity();String route=mode.toUpperCase(Locale.ROOT);if(route.equals("CARD")){if(withdraw||card==null||!(player.hasPermission("parabanking.use")&&player.hasPermission("parabanking.cards")&&player.hasPermission("parabanking.merchant")))throw new IllegalArgumentException("Debit card funding only; no credit/payout route");return db.fundCard(receipt,actor,card,amount,currency);}if(!Arrays.asList("WALLET","CHECKING","SAVINGS").contains(route))throw new IllegalArgumentException("Choose Wallet, checking, savings or a debit card");if(!route.equals("WALLET")&&(!player.hasPermission("parabanking.use")||!player.hasPermission("parabanking.transfer")))throw new IllegalArgumentException("no-permission");return db.cashAccount(actor,currency).thenCompose(v->{CompletableFuture<BankTransaction> work=route.equals("WALLET")?bank.engine().execute(receipt,actor,withdraw?TransactionType.WITHDRAWAL:TransactionType.DEPOSIT,SecuritiesStorage.cash(actor),null,amount,false):bank.accounts().personal(actor,AccountType.valueOf(route)).thenCompose(a->{UUID account=a.orElseThrow(()->new IllegalArgumentException("account-none")).id();return bank.engine().execute(receipt,actor,TransactionType.TRANSFER,withdraw?SecuritiesStorage.cash(actor):account,withdraw?account:SecuritiesStorage.cash(actor),amount,true);});return work.thenApply(t->{if(t.state()!=TransactionState.COMPLETED)throw new IllegalArgumentException("Funding "+t.state()+"; receipt="+t.id()+"; do not repeat with a new UUID");Map<String,String> out=new LinkedHashMap<>();out.put("id",t.id().toString());out.put("state",t.state().name());out.put("amount",amount.toPlainString());return out;});});
}}
