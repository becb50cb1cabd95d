/*
 * Lets the ParagonCommerce plugin run business orders against the bank. An order is authorized,
 * begun, captured, then completed, cancelled or refunded. Every public method except version first
 * runs caller, which requires the main thread, a ready and enabled bank, and the registered,
 * enabled ParagonCommerce instance allowed by config. Order state lives in
 * BusinessSettlementStorage as string maps keyed by order id. Capture and refund send card orders
 * through MerchantStorage, and wallet and contract orders through the transaction engine, then
 * record the result.
 */
package com.jallavik.parabanking.api;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.storage.BusinessSettlementStorage;
import com.jallavik.parabanking.storage.FinanceStorage;
import com.jallavik.parabanking.storage.MerchantStorage;
import com.jallavik.parabanking.transaction.TransactionPolicy;
import com.jallavik.parabanking.transaction.TransactionType;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class BusinessSettlementApi {
    private final ParaBankingPlugin bank; private final BusinessSettlementStorage storage; private final MerchantStorage merchant;
    public BusinessSettlementApi(ParaBankingPlugin bank){this.bank=bank;this.storage=new BusinessSettlementStorage(bank.storage());this.merchant=new MerchantStorage(bank.storage());}
    public int version(){return 1;}
    /**
     * Comparing getPlugin(name) with caller rejects a Plugin that only reports the right name.
     * allowed-plugins restricts callers only when that key exists, and commerce-links.enabled
     * defaults to true. These failures throw synchronously.
     */
    private void caller(Plugin caller){if(!Bukkit.isPrimaryThread()||!bank.ready()||!bank.isEnabled())throw new IllegalStateException("Bank unavailable");if(caller==null||!caller.isEnabled()||!"ParagonCommerce".equals(caller.getName())||Bukkit.getPluginManager().getPlugin(caller.getName())!=caller||!bank.getConfig().getBoolean("commerce-links.enabled",true)||(bank.getConfig().contains("merchants.allowed-plugins")&&!bank.getConfig().getStringList("merchants.allowed-plugins").contains(caller.getName())))throw new IllegalArgumentException("no-permission");}
    /**
     * The acting player must be online now and hold paragoncommerce.business.
     */
    private Player actor(UUID id){Player p=Bukkit.getPlayer(id);if(p==null||!p.isOnline()||!p.hasPermission("paragoncommerce.business"))throw new IllegalArgumentException("no-permission");return p;}
    public String settlementIdentity(Plugin caller){caller(caller);return bank.economy().provider().journalIdentity();}
    public CompletableFuture<Map<String,String>> authorize(Plugin caller,UUID actor,UUID business,boolean manage){caller(caller);actor(actor);return storage.authorize(business,actor,manage);}
    public CompletableFuture<Map<String,String>> begin(Plugin caller,UUID order,UUID actor,UUID business,UUID sourceBusiness,UUID card,BigDecimal amount,BigDecimal tax,String description,String fingerprint,String expectedCurrency){
        // The currency identity ParagonCommerce expects must equal the economy's current journal
        // identity, and it is checked before the actor.
        caller(caller); if(!bank.economy().provider().journalIdentity().equals(expectedCurrency))throw new IllegalArgumentException("Economy currency changed; no alternate-currency fallback"); Player p=actor(actor);
        // Card payments need four more permissions, and paying from a source business needs two.
        if(card!=null&&(!p.hasPermission("paragoncommerce.bank")||!p.hasPermission("parabanking.use")||!p.hasPermission("parabanking.cards")||!p.hasPermission("parabanking.merchant")))throw new IllegalArgumentException("no-permission");
        if(sourceBusiness!=null&&(!p.hasPermission("parabanking.business")||!p.hasPermission("parabanking.business.transfer")))throw new IllegalArgumentException("no-permission");
        // The limit comes from transactions.max-amount, default 1000000000.00, read through
        // Money.parse. A malformed setting therefore fails with invalid-amount, and 1000000000.01
        // is rejected under the default.
        if(Money.requirePositive(amount).compareTo(Money.parse(bank.getConfig().getString("transactions.max-amount","1000000000.00")))>0)throw new IllegalArgumentException("invalid-amount");
        // A configured tax account must be a UUID string, or UUID.fromString throws. Without one,
        // FinanceStorage.TREASURY is used.
        UUID taxAccount=bank.getConfig().contains("commerce-links.tax-account")?UUID.fromString(bank.getConfig().getString("commerce-links.tax-account")):FinanceStorage.TREASURY;
        // storage.begin runs only after merchant.initialize completes. If initialize fails, the
        // returned future fails and no order is begun.
        return merchant.initialize("ParagonCommerce").thenCompose(v->storage.begin(order,actor,business,sourceBusiness,card,amount,tax,taxAccount,description,fingerprint,expectedCurrency));
    }
    /**
     * Permissions are taken from the live player, then checked against the stored order: the actor
     * must match, and CARD or CONTRACT orders need their permission sets. Credit needs
     * credit.enabled, default false. Orders past INTENT come back unchanged. CARD reserves, then
     * captures through merchant storage. WALLET deposits into escrow. CONTRACT transfers from
     * source_account into escrow. Each passes the stored capture_tx as request id, then marks the
     * order captured.
     */
    public CompletableFuture<Map<String,String>> capture(Plugin caller,UUID order,UUID authenticatedActor){caller(caller);Player p=actor(authenticatedActor);boolean cardAllowed=p.hasPermission("paragoncommerce.bank")&&p.hasPermission("parabanking.use")&&p.hasPermission("parabanking.cards")&&p.hasPermission("parabanking.merchant");boolean creditAllowed=bank.getConfig().getBoolean("credit.enabled",false)&&p.hasPermission("parabanking.credit.borrow");boolean contractAllowed=p.hasPermission("parabanking.business")&&p.hasPermission("parabanking.business.transfer");return storage.beforeCapture(order).thenCompose(o->{if(!o.get("actor").equals(authenticatedActor.toString())||(o.get("mode").equals("CARD")&&!cardAllowed)||(o.get("mode").equals("CONTRACT")&&!contractAllowed))throw new IllegalArgumentException("no-permission");if(o.get("mode").equals("WALLET")&&!o.get("currency").equals(bank.economy().provider().journalIdentity()))throw new IllegalStateException("Original wallet currency unavailable; restore it before resolving");if(!o.get("state").equals("INTENT"))return CompletableFuture.completedFuture(o);UUID actor=UUID.fromString(o.get("actor"));BigDecimal amount=new BigDecimal(o.get("amount"));if(o.get("mode").equals("CARD"))return merchant.reserve("ParagonCommerce",order,actor,UUID.fromString(o.get("card")),amount,false,o.get("description"),creditAllowed).thenCompose(v->merchant.capture("ParagonCommerce",order,creditAllowed)).thenCompose(v->storage.captured(order));boolean contract=o.get("mode").equals("CONTRACT");UUID escrow=UUID.fromString(o.get("escrow"));return bank.engine().execute(UUID.fromString(o.get("capture_tx")),actor,contract?TransactionType.TRANSFER:TransactionType.DEPOSIT,contract?UUID.fromString(o.get("source_account")):escrow,contract?escrow:null,amount,false,TransactionPolicy.commerce(contract?"BUSINESS":"COMMERCE_WALLET",order)).thenCompose(v->storage.captured(order));});}
    /**
     * refresh only re-reads through storage.captured. cancel on a CARD order first cancels the
     * merchant order, treats a root message of merchant-order-none as nothing to cancel, and
     * rethrows any other failure. Other modes are marked cancelled directly.
     */
    public CompletableFuture<Map<String,String>> order(Plugin caller,UUID order){caller(caller);return storage.order(order);} public CompletableFuture<Map<String,String>> refresh(Plugin caller,UUID order){caller(caller);return storage.captured(order);} public CompletableFuture<Map<String,String>> complete(Plugin caller,UUID order){caller(caller);return storage.complete(order);} public CompletableFuture<Map<String,String>> cancel(Plugin caller,UUID order){caller(caller);return storage.order(order).thenCompose(o->{if(!o.get("mode").equals("CARD"))return storage.cancelled(order);return merchant.cancel("ParagonCommerce",order).handle((v,e)->{if(e!=null&&!"merchant-order-none".equals(root(e).getMessage()))throw new CompletionException(e);return v;}).thenCompose(v->storage.cancelled(order));});}
    /**
     * The reason must not be blank and may be at most 200 characters untrimmed, so 201 characters
     * fail. An INTENT order whose capture completed or merchant side captured is first reconciled.
     * REFUNDED returns unchanged, and anything else but CAPTURED fails. CARD refunds through
     * storage, WALLET withdraws from escrow, and CONTRACT transfers escrow back to source_account,
     * using refund_tx.
     */
    public CompletableFuture<Map<String,String>> refund(Plugin caller,UUID order,String reason){caller(caller);if(reason==null||reason.trim().isEmpty()||reason.length()>200)throw new IllegalArgumentException("invalid-target");return storage.order(order).thenCompose(o->o.get("state").equals("INTENT")&&(o.get("capture_state").equals("COMPLETED")||"CAPTURED".equals(o.get("merchant_state")))?storage.captured(order):CompletableFuture.completedFuture(o)).thenCompose(o->{if(o.get("state").equals("REFUNDED"))return CompletableFuture.completedFuture(o);if(!o.get("state").equals("CAPTURED"))throw new IllegalArgumentException("business-order-state");if(o.get("mode").equals("WALLET")&&!o.get("currency").equals(bank.economy().provider().journalIdentity()))throw new IllegalStateException("Original wallet currency unavailable; restore it before refunding");if(o.get("mode").equals("CARD"))return storage.refundCard(order,reason);boolean contract=o.get("mode").equals("CONTRACT");return bank.engine().execute(UUID.fromString(o.get("refund_tx")),UUID.fromString(o.get("actor")),contract?TransactionType.TRANSFER:TransactionType.WITHDRAWAL,UUID.fromString(o.get("escrow")),contract?UUID.fromString(o.get("source_account")):null,new BigDecimal(o.get("amount")),false,TransactionPolicy.commerce(contract?"COMMERCE_RETURN":"COMMERCE_REFUND",order)).thenCompose(v->storage.refunded(order,reason));});}
    /**
     * Follows getCause to the innermost failure so the message check in cancel sees past
     * CompletionException wrappers.
     */
    private static Throwable root(Throwable e){while(e.getCause()!=null)e=e.getCause();return e;}
}
