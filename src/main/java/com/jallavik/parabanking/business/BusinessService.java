/*
 * Handles the player and admin subcommands for business bank accounts by turning raw argument
 * arrays into asynchronous storage and transaction-engine calls. Each branch first checks arity
 * and permissions on the calling thread. It then builds a CompletableFuture chain that looks up
 * the business through the actor, or with a null actor on admin paths, and hands that chain to
 * complete, which reports the outcome on the main thread. Callbacks that print data recheck view
 * permission because the player's permissions or online state may change while storage works.
 */
package com.jallavik.parabanking.business;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.command.BankCommand;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.transaction.TransactionPolicy;
import com.jallavik.parabanking.transaction.TransactionType;
import com.jallavik.parabanking.util.Data;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class BusinessService {
    private final ParaBankingPlugin plugin;
    public BusinessService(ParaBankingPlugin plugin){this.plugin=plugin;}
    /**
     * Requires the plugin to be ready, the player to be online, the base use and business nodes,
     * and the specific node; the entry check passes "parabanking.business" itself.
     */
    public boolean allowed(Player p,String permission){return plugin.ready()&&p.isOnline()&&p.hasPermission("parabanking.use")&&p.hasPermission("parabanking.business")&&p.hasPermission(permission);}
    /**
     * Parses a member daily limit with no sign, at most two decimals and at most 32 characters,
     * then applies Money validation and the business.maximum-member-daily-limit ceiling. "250.5"
     * passes, while "1e3", "-5" or "10.123" fail the pattern with invalid-amount.
     */
    private BigDecimal limit(String value){if(!value.matches("[0-9]+(?:\\.[0-9]{1,2})?")||value.length()>32)throw new IllegalArgumentException("invalid-amount");BigDecimal n=Money.requireValid(new BigDecimal(value));if(n.signum()<0||n.compareTo(Money.parse(plugin.getConfig().getString("business.maximum-member-daily-limit","1000000000.00")))>0)throw new IllegalArgumentException("invalid-amount");return n;}
    /**
     * Takes a UUID string or a player name. Text that fails UUID parsing is looked up by owner
     * name, and an unknown name fails the returned future with invalid-target instead of throwing
     * here.
     */
    private CompletableFuture<UUID> player(String key){try{return CompletableFuture.completedFuture(UUID.fromString(key));}catch(IllegalArgumentException e){return plugin.storage().ownerByName(key).thenApply(id->id.orElseThrow(()->new IllegalArgumentException("invalid-target")));}}
    public void command(Player p,String[]args){
        if(!allowed(p,"parabanking.business")){plugin.messages().send(p,"no-permission");return;}
        // With no subcommand, the action defaults to "gui".
        UUID actor=p.getUniqueId(); String staff=p.getName(); String action=args.length>1?args[1].toLowerCase(Locale.ROOT):"gui";
        try{
            // member, remove and status share the "manage" node, and any unlisted action,
            // including an unknown one, needs "view" before the usage check rejects it.
            String permission=Data.map("create","create","deposit","deposit","withdraw","withdraw","transfer","transfer","member","manage","remove","manage","status","manage").getOrDefault(action,"view");
            if(!allowed(p,"parabanking.business."+permission))throw new IllegalArgumentException("no-permission");
            // A third argument names a business to open directly; otherwise the first list page
            // opens, and false marks a non-admin view.
            if(action.equals("gui")){if(args.length!=2&&args.length!=1&&args.length!=3)throw new IllegalArgumentException("business-usage"); if(args.length==3)plugin.businessGui().account(p,args[2],false); else plugin.businessGui().list(p,false,0); return;}
            CompletableFuture<?> work;
            // If view permission was lost before the page arrived, nothing is shown.
            if(action.equals("list")){int page=page(args,2);work=plugin.storage().businesses(actor,page).thenAccept(list->plugin.onMain(()->{if(allowed(p,"parabanking.business.view"))list.forEach(b->show(p,b));}));}
            else if(action.equals("create")){
                if(args.length!=3)throw new IllegalArgumentException("business-usage");
                // The owned-business cap is clamped to 1..100, so a configured 0 becomes 1 and 250
                // becomes 100. The actor's name is stored before the business is created.
                String slug=args[2];int maximum=Math.max(1,Math.min(100,plugin.getConfig().getInt("business.maximum-owned",5)));BigDecimal ownerLimit=Money.parse(plugin.getConfig().getString("business.owner-daily-limit","1000000000.00"));work=plugin.storage().remember(actor,staff).thenCompose(v->plugin.storage().createBusiness(actor,slug,maximum,ownerLimit)).thenAccept(b->plugin.onMain(()->show(p,b)));
            } else {
                if(args.length<3)throw new IllegalArgumentException("business-usage");String key=args[2];
                if(Data.set("deposit","withdraw","transfer").contains(action)){
                    // For a transfer the destination sits at args[3], which pushes the amount to
                    // index 4. An optional request UUID may follow the amount.
                    int amountIndex=action.equals("transfer")?4:3;
                    if(args.length<amountIndex+1||args.length>amountIndex+2)throw new IllegalArgumentException("business-usage");
                    // A supplied request id is reused, otherwise a random one is made. A malformed
                    // UUID or amount throws here and is reported by the catch.
                    BigDecimal amount=Money.parse(args[amountIndex]);checkAmount(amount);UUID request=args.length==amountIndex+2?UUID.fromString(args[amountIndex+1]):UUID.randomUUID();
                    String target=action.equals("transfer")?args[3]:null;
                    // Resolves the business through the actor, then the destination, which is null
                    // except for transfers, then runs the typed transaction on the business
                    // account under the business policy.
                    work=plugin.storage().business(key,actor).thenCompose(b->destination(target).thenCompose(to->plugin.engine().execute(request,actor,action.equals("deposit")?TransactionType.DEPOSIT:action.equals("withdraw")?TransactionType.WITHDRAWAL:TransactionType.TRANSFER,b.account.id(),to==null?null:to.id(),amount,false,TransactionPolicy.business()))).thenAccept(t->plugin.onMain(()->plugin.messages().send(p,"transaction-result",BankCommand.vars(t))));
                    // This notice is sent at once, before the asynchronous work finishes.
                    plugin.messages().send(p,"transaction-submitted",Data.map("id",request.toString()));
                }
                else if(action.equals("member")){
                    // Expects business, player, role, daily limit and CONFIRM, for exactly seven
                    // arguments.
                    if(args.length!=7||!args[6].equalsIgnoreCase("CONFIRM"))throw new IllegalArgumentException("business-member-usage");
                    // An unknown role name makes valueOf throw, which the catch reports.
                    BusinessRole role=BusinessRole.valueOf(args[4].toUpperCase(Locale.ROOT));BigDecimal daily=limit(args[5]);String target=args[3];
                    work=plugin.storage().business(key,actor).thenCompose(b->player(target).thenCompose(member->plugin.storage().businessMember(b.account.id(),actor,member,role,daily,staff)));
                } else if(action.equals("remove")){
                    // Removal reuses businessMember with a null role and limit.
                    if(args.length!=5||!args[4].equalsIgnoreCase("CONFIRM"))throw new IllegalArgumentException("business-member-usage"); String target=args[3];work=plugin.storage().business(key,actor).thenCompose(b->player(target).thenCompose(member->plugin.storage().businessMember(b.account.id(),actor,member,null,null,staff)));
                } else if(action.equals("status")){
                    // Accepts any AccountStatus name without regard to case.
                    if(args.length!=5||!args[4].equalsIgnoreCase("CONFIRM"))throw new IllegalArgumentException("business-status-usage"); AccountStatus state=AccountStatus.valueOf(args[3].toUpperCase(Locale.ROOT)); work=plugin.storage().business(key,actor).thenCompose(b->plugin.storage().businessStatus(b.account.id(),actor,state,staff));
                } else if(action.equals("history")){
                    // History paging starts after the business key, at index 3.
                    int page=page(args,3); work=plugin.storage().business(key,actor).thenCompose(b->plugin.storage().businessHistory(b.account.id(),actor,page)).thenAccept(list->plugin.onMain(()->{if(allowed(p,"parabanking.business.view"))list.forEach(t->plugin.messages().send(p,"history-line",BankCommand.vars(t)));}));
                } else if(action.equals("members")){
                    if(args.length!=3)throw new IllegalArgumentException("business-usage"); work=plugin.storage().business(key,actor).thenCompose(b->plugin.storage().businessMembers(b.account.id(),actor)).thenAccept(list->plugin.onMain(()->{if(allowed(p,"parabanking.business.view"))list.forEach(m->plugin.messages().send(p,"business-member-line",Data.map("player",m.name,"role",m.role.name(),"limit",m.limit.toPlainString())));}));
                } else if(action.equals("info")){
                    if(args.length!=3)throw new IllegalArgumentException("business-usage"); work=plugin.storage().business(key,actor).thenAccept(b->plugin.onMain(()->{if(allowed(p,"parabanking.business.view"))show(p,b);}));
                } else throw new IllegalArgumentException("business-usage");
            }
            // Every branch that reaches this point has assigned work, because gui returns early
            // and unknown actions throw.
            complete(p,work);
        }catch(Exception e){plugin.messages().error(p,e);}
    }
    /**
     * Turns an optional 1-based page argument into a 0-based index and rejects extra arguments.
     * For "list 3" at offset 2 it returns 2. "0" becomes -1 and is rejected, and text that is not
     * a number throws NumberFormatException.
     */
    private int page(String[]a,int offset){if(a.length>offset+1)throw new IllegalArgumentException("business-usage");int page=a.length==offset+1?Integer.parseInt(a[offset])-1:0;if(page<0||page>10000)throw new IllegalArgumentException("business-usage");return page;}
    /**
     * Checks only the upper bound from transactions.max-amount.
     */
    public void checkAmount(BigDecimal amount){if(amount.compareTo(Money.parse(plugin.getConfig().getString("transactions.max-amount","1000000000.00")))>0)throw new IllegalArgumentException("invalid-amount");}
    // "business:<slug>" resolves to a business account, anything else to a regular account target
    public CompletableFuture<BankAccount>destination(String target){if(target==null)return CompletableFuture.completedFuture(null);return target.startsWith("business:")?plugin.storage().business(target.substring(9),null).thenApply(b->b.account):plugin.accounts().target(target);}
    /**
     * A null role means the viewer has no membership. Such entries are shown only to senders with
     * both admin nodes, and the role then reads ADMIN.
     */
    public void show(CommandSender p,BusinessAccount b){if(b.role==null&&(!p.hasPermission("parabanking.admin")||!p.hasPermission("parabanking.admin.business")))return;plugin.messages().send(p,"business-info",Data.map("name",b.slug,"number",b.account.accountNumber(),"balance",b.account.balance().toPlainString(),"status",b.account.status().name(),"role",b.role==null?"ADMIN":b.role.name(),"limit",b.limit.toPlainString()));}
    /**
     * The callback may run off the main thread, so reporting moves there. A BankTransaction value
     * prints its details, and any other value, including the null from thenAccept chains, prints
     * business-updated.
     */
    public void complete(CommandSender p,CompletableFuture<?>work){work.whenComplete((v,e)->plugin.onMain(()->{if(e!=null)plugin.messages().error(p,e);else if(v instanceof BankTransaction)plugin.messages().send(p,"transaction-result",BankCommand.vars((BankTransaction)v));else plugin.messages().send(p,"business-updated");}));}
    /**
     * Needs both admin nodes but none of the player business nodes, and works from the console.
     */
    public void admin(CommandSender s,String[]a){if(!plugin.ready()||!s.hasPermission("parabanking.admin")||!s.hasPermission("parabanking.admin.business")){plugin.messages().send(s,"no-permission");return;}try{
        // Players get the admin GUI, and other senders get the first page as text.
        if(a.length==1||(a.length==2&&a[1].equalsIgnoreCase("gui"))){if(s instanceof Player)plugin.businessGui().list((Player)s,true,0);else complete(s,plugin.storage().businesses(null,0).thenAccept(list->plugin.onMain(()->list.forEach(b->show(s,b)))));return;}
        String action=a[1].toLowerCase(Locale.ROOT);if(action.equals("list")){int page=page(a,2);complete(s,plugin.storage().businesses(null,page).thenAccept(list->plugin.onMain(()->list.forEach(b->show(s,b)))));return;}
        if(a.length<3)throw new IllegalArgumentException("business-admin-usage"); String key=a[2];String staff=s.getName();
        // An account request with only a key shows one business, as a GUI for players and as text
        // otherwise.
        if(action.equals("account")&&a.length==3){if(s instanceof Player)plugin.businessGui().account((Player)s,key,true);else complete(s,plugin.storage().business(key,null).thenAccept(b->plugin.onMain(()->show(s,b))));return;}
        // These mirror the player member and remove forms but pass a null actor. Any other shape,
        // or a missing CONFIRM, falls through to the usage error.
        CompletableFuture<?>work;if(action.equals("member")&&a.length==7&&a[6].equalsIgnoreCase("CONFIRM")){BusinessRole role=BusinessRole.valueOf(a[4].toUpperCase(Locale.ROOT));BigDecimal daily=limit(a[5]);String member=a[3];work=plugin.storage().business(key,null).thenCompose(b->player(member).thenCompose(id->plugin.storage().businessMember(b.account.id(),null,id,role,daily,staff)));}
        else if(action.equals("remove")&&a.length==5&&a[4].equalsIgnoreCase("CONFIRM")){String member=a[3];work=plugin.storage().business(key,null).thenCompose(b->player(member).thenCompose(id->plugin.storage().businessMember(b.account.id(),null,id,null,null,staff)));}
        else throw new IllegalArgumentException("business-admin-usage");
        complete(s,work);
    }catch(Exception e){plugin.messages().error(s,e);}}
}
