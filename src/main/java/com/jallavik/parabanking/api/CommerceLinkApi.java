/*
 * Gates business account link calls from one plugin, matched by an exact name, and passes them to
 * CommerceLinkStorage, which answers with futures of string maps. Each public operation runs
 * caller first, on the server main thread. target, prepare and activate also require an
 * administrator. That is either the console (a null UUID) or an online player holding both admin
 * permissions. prepare additionally bounds each member's daily limit.
 */
package com.jallavik.parabanking.api;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.storage.CommerceLinkStorage;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Business account links used by ParagonCommerce. */
public final class CommerceLinkApi {
private final ParaBankingPlugin bank; private final CommerceLinkStorage storage;
public CommerceLinkApi(ParaBankingPlugin bank) { this.bank = bank; this.storage = new CommerceLinkStorage(bank.storage()); }
public int version() { return 1; }

public CompletableFuture<Map<String,String>> target(Plugin caller, UUID admin, UUID account, UUID owner) { caller(caller); administrator(admin); return storage.target(account,owner); }
/**
 * Availability failures throw IllegalStateException and identity failures throw
 * IllegalArgumentException. The reference comparison with the plugin manager's registered instance
 * lets only the loaded plugin of that name pass. The allow-list is checked only when
 * merchants.allowed-plugins exists in config.
 */
private void caller(Plugin caller) { if(!Bukkit.isPrimaryThread()||!bank.ready()||!bank.isEnabled()) throw new IllegalStateException("Bank unavailable"); if(!bank.getConfig().getBoolean("commerce-links.enabled",true)||caller==null||!caller.isEnabled()||!"ParagonCommerce".equals(caller.getName())||Bukkit.getPluginManager().getPlugin(caller.getName())!=caller) throw new IllegalArgumentException("no-permission"); if(bank.getConfig().contains("merchants.allowed-plugins")&&!bank.getConfig().getStringList("merchants.allowed-plugins").contains("ParagonCommerce")) throw new IllegalArgumentException("no-permission"); }
/**
 * A null actor counts as console and skips every permission check. Otherwise the actor's UUID
 * string becomes the recorded administrator.
 */
private String administrator(UUID actor) { if(actor==null) return "CONSOLE"; Player p=Bukkit.getPlayer(actor); if(p==null||!p.isOnline()||!p.hasPermission("parabanking.admin")||!p.hasPermission("parabanking.admin.business")) throw new IllegalArgumentException("no-permission"); return actor.toString(); }
/**
 * Members holds comma-separated rows of two colon-separated fields. With the default cap of
 * 1000000000.00, "a:500,b:2000000000" fails on b, and "a" fails because it yields one field. A
 * non-numeric limit throws NumberFormatException. The administrator check runs only after this
 * loop.
 */
public CompletableFuture<Map<String,String>> prepare(Plugin caller,UUID admin,UUID migration,UUID business,UUID account,UUID owner,BigDecimal amount,String members,String fingerprint,String reason) { caller(caller); BigDecimal max=new BigDecimal(bank.getConfig().getString("business.maximum-member-daily-limit","1000000000.00")); for(String row:members.split(",")){String[] f=row.split(":"); if(f.length!=2||new BigDecimal(f[1]).compareTo(max)>0) throw new IllegalArgumentException("invalid-amount");} return storage.prepare(migration,business,account,owner,amount,members,fingerprint,administrator(admin),reason); }
public CompletableFuture<Map<String,String>> activate(Plugin caller,UUID admin,UUID business,UUID migration,String fingerprint) { caller(caller); return storage.activate(business,migration,fingerprint,administrator(admin)); }
public CompletableFuture<Map<String,String>> view(Plugin caller,UUID business) { caller(caller); return storage.view(business); }
}
