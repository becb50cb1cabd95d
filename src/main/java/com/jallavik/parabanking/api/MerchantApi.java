/*
 * Exposes card payment operations to plugins on an allow-list. Each call first resolves the caller
 * to its plugin name, and that name is the merchant identity given to MerchantStorage for every
 * order operation. options and reserve also require an online player with the use, cards and
 * merchant permissions. Credit access is decided from config and player permissions on the server
 * thread, then passed to storage as plain values.
 */
package com.jallavik.parabanking.api;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.compat.NativeCompatibility;
import com.jallavik.parabanking.storage.MerchantStorage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class MerchantApi {
private final ParaBankingPlugin bank; private final MerchantStorage storage;
public MerchantApi(ParaBankingPlugin bank) { this.bank = bank; this.storage = new MerchantStorage(bank.storage()); }
public int version() { return 1; }
/**
 * Thread misuse and an unready or disabled bank throw IllegalStateException. If
 * merchants.allowed-plugins is absent, two built-in names are allowed. If it is present but empty,
 * no plugin passes. The registered-instance comparison rejects any object that is not the loaded
 * plugin of that name.
 */
private String caller(Plugin plugin) { if(!Bukkit.isPrimaryThread()) throw new IllegalStateException("Call merchant API on server thread; consume futures asynchronously"); if(!bank.ready()||!bank.isEnabled()||!bank.getConfig().getBoolean("merchants.enabled",true)) throw new IllegalStateException("initializing"); List<String> allowed=bank.getConfig().contains("merchants.allowed-plugins")?bank.getConfig().getStringList("merchants.allowed-plugins"):Arrays.asList("ParagonCommerce","StockMarketLite"); if(plugin==null||!plugin.isEnabled()||Bukkit.getPluginManager().getPlugin(plugin.getName())!=plugin||!allowed.contains(plugin.getName())) throw new IllegalArgumentException("no-permission"); return plugin.getName(); }
public String settlementIdentity(Plugin caller) { caller(caller); return bank.economy().provider().journalIdentity(); }
/**
 * requireNonNull makes a null actor throw NullPointerException rather than the no-permission
 * error.
 */
private void actor(UUID actor) { Player p=Bukkit.getPlayer(Objects.requireNonNull(actor)); if(p==null||!p.isOnline()||!p.hasPermission("parabanking.use")||!p.hasPermission("parabanking.cards")||!p.hasPermission("parabanking.merchant")) throw new IllegalArgumentException("no-permission"); }
/**
 * creditAllowed is computed before the futures, so the filter stage does no player lookup of its
 * own. storage.initialize finishes before options are read. The filter keeps every non-CREDIT row
 * and keeps CREDIT rows only for the first built-in caller with credit allowed. So rows DEBIT and
 * CREDIT for another allowed plugin leave just DEBIT. A row without a type throws
 * NullPointerException.
 */
public CompletableFuture<List<Map<String,String>>> options(Plugin caller, UUID actor) { caller(caller); actor(actor); final boolean creditAllowed=bank.getConfig().getBoolean("credit.enabled",false)&&Bukkit.getPlayer(actor).hasPermission("parabanking.credit.borrow");return storage.initialize(caller.getName()).thenCompose(v->storage.options(actor)).thenApply(rows->{List<Map<String,String>> allowed=new ArrayList<>();for(Map<String,String> row:rows)if((caller.getName().equals("ParagonCommerce")&&creditAllowed)||!row.get("type").equals("CREDIT"))allowed.add(row);return Collections.unmodifiableList(allowed);}); }
/**
 * getPlayer cannot be null here because actor has just required an online player. The final flag
 * tells storage whether credit may back this reservation.
 */
public CompletableFuture<Map<String,String>> reserve(Plugin caller, UUID request, UUID actor, UUID card, BigDecimal amount, boolean receive, String description) { String merchant=caller(caller); actor(actor); return storage.reserve(merchant,request,actor,card,amount,receive,description,bank.getConfig().getBoolean("credit.enabled",false)&&Bukkit.getPlayer(actor).hasPermission("parabanking.credit.borrow")); }
public CompletableFuture<Map<String,String>> capture(Plugin caller, UUID order) { return checkedCapture(bank, storage, caller(caller), order); }
/**
 * The thread check is repeated because this static entry point can be reached without caller. When
 * credit.enabled is false the set stays empty. Otherwise it holds each online player with all four
 * permissions, so capture can only use credit for borrowers who are online now.
 */
static CompletableFuture<Map<String,String>> checkedCapture(ParaBankingPlugin bank, MerchantStorage storage, String merchant, UUID id) { if(!Bukkit.isPrimaryThread()) throw new IllegalStateException("Capture authorization must be on server thread"); Set<UUID> allowed=new HashSet<>(); if(bank.getConfig().getBoolean("credit.enabled",false)) for(Player actor:NativeCompatibility.onlinePlayers()) if(actor.hasPermission("parabanking.use")&&actor.hasPermission("parabanking.cards")&&actor.hasPermission("parabanking.merchant")&&actor.hasPermission("parabanking.credit.borrow")) allowed.add(actor.getUniqueId()); return storage.capture(merchant,id,Collections.unmodifiableSet(allowed)); }
/**
 * The caller is checked first, and storage refuses an order that belongs to another merchant.
 */
public CompletableFuture<Map<String,String>> complete(Plugin caller, UUID order) { return storage.complete(caller(caller),order); }
/**
 * Like complete, these pass the checked caller name so storage can scope the order to that
 * merchant.
 */
public CompletableFuture<Map<String,String>> cancel(Plugin caller, UUID order) { return storage.cancel(caller(caller),order); }
public CompletableFuture<Map<String,String>> refund(Plugin caller, UUID order, String reason) { return storage.refund(caller(caller),order,reason); }
public CompletableFuture<Map<String,String>> order(Plugin caller, UUID order) { return storage.order(caller(caller),order); }
public CompletableFuture<List<Map<String,String>>> pending(Plugin caller) { return storage.pending(caller(caller)); }
}
