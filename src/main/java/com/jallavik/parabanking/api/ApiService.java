/*
 * Publishes the bank API as a Bukkit service and relays engine transactions as Bukkit events. It
 * also caches per-player checking and savings placeholder values. start registers the service, the
 * quit listener, the transaction observer, a repeating refresh and, if possible, the
 * PlaceholderAPI expansion; stop undoes most of this. The volatile stopped flag is checked by
 * every API call, by refresh and by event dispatch. Snapshots are computed asynchronously, stored
 * from an onMain callback and read by placeholder. The refreshing set allows one pending refresh
 * per player.
 */
package com.jallavik.parabanking.api;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.automation.ScheduledPayment;
import com.jallavik.parabanking.compat.NativeCompatibility;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.transaction.TransactionType;
import com.jallavik.parabanking.util.Futures;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.scheduler.BukkitTask;

public final class ApiService implements Listener {
    private final ParaBankingPlugin plugin; private final BankApi api; private BukkitTask task; private BankExpansion expansion;
    private final Map<UUID,Map<String,String>> snapshots=new ConcurrentHashMap<>(); private final Set<UUID> refreshing=ConcurrentHashMap.newKeySet(); private volatile boolean stopped;
    public ApiService(ParaBankingPlugin plugin){this.plugin=plugin;this.api=new BankApi(){
        // Throws synchronously, instead of returning a failed future, before the plugin reports
        // ready and after stop.
        private void ready(){if(!plugin.ready()||stopped)throw new IllegalStateException("initializing");}
        // Only CHECKING and SAVINGS are personal types; BUSINESS or SYSTEM give a failed future
        // with invalid-type. A null owner throws at once.
        public CompletableFuture<Optional<BankAccount>> personal(UUID owner,AccountType type){ready();Objects.requireNonNull(owner);if(type!=AccountType.CHECKING&&type!=AccountType.SAVINGS)return Futures.failed(new IllegalArgumentException("invalid-type"));return plugin.accounts().personal(owner,type);}
        // History pages hold 14 entries each. Pages outside 0 to 10000 give a failed future with
        // usage.
        public CompletableFuture<List<BankTransaction>> history(UUID owner,int page){ready();Objects.requireNonNull(owner);if(page<0||page>10000)return Futures.failed(new IllegalArgumentException("usage"));return plugin.storage().history(owner,page,14);}
        public CompletableFuture<BankTransaction> transfer(UUID request,UUID actor,UUID source,UUID destination,BigDecimal amount,boolean ownMove){ready();Objects.requireNonNull(actor);return plugin.engine().execute(request,actor,TransactionType.TRANSFER,source,destination,amount,ownMove);}
        // Deposits and withdrawals pass no destination and never count as an own move.
        public CompletableFuture<BankTransaction> deposit(UUID request,UUID actor,UUID account,BigDecimal amount){ready();return plugin.engine().execute(request,actor,TransactionType.DEPOSIT,account,null,amount,false);}
        public CompletableFuture<BankTransaction> withdraw(UUID request,UUID actor,UUID account,BigDecimal amount){ready();return plugin.engine().execute(request,actor,TransactionType.WITHDRAWAL,account,null,amount,false);}
        public CompletableFuture<ScheduledPayment> schedule(UUID request,UUID actor,UUID source,UUID destination,ScheduledPayment.Kind kind,BigDecimal amount,long interval,int count){ready();return plugin.automation().create(request,actor,source,destination,kind,amount,interval,count);}
        // The actor is passed both as the acting id and as a string next to the CANCELLED state
        // and the current epoch millis, so it must not be null.
        public CompletableFuture<Void> cancelSchedule(UUID key,UUID actor){ready();return plugin.storage().automation().state(key,actor,ScheduledPayment.State.CANCELLED,actor.toString(),System.currentTimeMillis());}
    };}
    public BankApi api(){return api;}
    public void start(){
        plugin.getServer().getServicesManager().register(BankApi.class,api,plugin,ServicePriority.Normal);
        plugin.getServer().getPluginManager().registerEvents(this,plugin);
        // Each observed transaction is handed to plugin.onMain. It is dropped there if the service
        // has stopped or the plugin is no longer ready.
        plugin.engine().observer(t->plugin.onMain(()->{if(!stopped&&plugin.ready())plugin.getServer().getPluginManager().callEvent(new BankTransactionEvent(t));}));
        for(Player p:NativeCompatibility.onlinePlayers())refresh(p.getUniqueId());
        // The first pass covers players already online. After that the timer repeats every 1200
        // ticks, one minute at the usual 20 ticks per second.
        task=plugin.getServer().getScheduler().runTaskTimer(plugin,()->{for(Player p:NativeCompatibility.onlinePlayers())refresh(p.getUniqueId());},1200L,1200L);
        // LinkageError is caught because PlaceholderAPI classes can be missing or incompatible at
        // runtime. Placeholders are then skipped while the rest of the service keeps working.
        if(plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI"))try{
            expansion=new BankExpansion(plugin,this);
            if(!expansion.register()){
                // Clearing the field means stop will not try to unregister an expansion that never
                // registered.
                expansion=null;
                plugin.getLogger().warning("ParaBanking placeholder identifier could not be registered");
            }
        }
        catch(LinkageError|RuntimeException e){
            expansion=null;
            plugin.getLogger().warning("PlaceholderAPI hook unavailable: "+e);
        }
    }
    public void refresh(UUID owner){
        if(stopped)return;
        // add returns false while a lookup for this owner is still pending, so timer ticks never
        // stack requests. The entry is removed only in the completion callback, whether the lookup
        // succeeded or failed.
        if(!refreshing.add(owner))return;
        plugin.accounts().personal(owner,AccountType.CHECKING).thenCombine(plugin.accounts().personal(owner,AccountType.SAVINGS),(a,b)->{
            Map<String,String> values=new HashMap<>();
            for(Optional<BankAccount>account:Arrays.asList(a,b))if(account.isPresent()){BankAccount value=account.get();String key=value.type().name().toLowerCase(Locale.ROOT);values.put(key+"_balance",value.balance().toPlainString());values.put(key+"_number",value.accountNumber());values.put(key+"_status",value.status().name());}
            // A missing account counts as zero, so checking 12.50 with no savings gives
            // total_balance 12.50.
            BigDecimal total=a.map(BankAccount::balance).orElse(BigDecimal.ZERO).add(b.map(BankAccount::balance).orElse(BigDecimal.ZERO));
            values.put("total_balance",total.toPlainString());
            return Collections.unmodifiableMap(values);
        }).whenComplete((values,error)->plugin.onMain(()->{refreshing.remove(owner);Player p=plugin.getServer().getPlayer(owner);if(!stopped&&p!=null&&p.isOnline()&&error==null)snapshots.put(owner,values);}));
    }
    /**
     * version needs no player. Any other key must be one of the seven listed names, or null comes
     * back. Without a snapshot or key, balance keys give 0.00 and the rest give NONE, so
     * savings_number for a player with no savings is NONE.
     */
    public String placeholder(UUID owner,String key){
        if(key.equals("version"))return plugin.getDescription().getVersion();
        if(owner==null)return null;
        Map<String,String>data=snapshots.get(owner);
        if(!Arrays.asList("checking_balance","savings_balance","total_balance","checking_number","savings_number","checking_status","savings_status").contains(key))return null;
        return data==null?(key.endsWith("balance")?"0.00":"NONE"):data.getOrDefault(key,key.endsWith("balance")?"0.00":"NONE");
    }
    @EventHandler public void quit(PlayerQuitEvent e){snapshots.remove(e.getPlayer().getUniqueId());}
    /**
     * stopped is set first so pending refresh callbacks and queued events are dropped before the
     * timer, the expansion and the service registration are removed.
     */
    public void stop(){stopped=true;if(task!=null)task.cancel();if(expansion!=null)expansion.unregister();snapshots.clear();plugin.getServer().getServicesManager().unregister(BankApi.class,api);}
}
