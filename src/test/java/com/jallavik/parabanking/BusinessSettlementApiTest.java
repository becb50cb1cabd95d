/*
 * Drives the business settlement API as a commerce plugin would, through an order's life. begin
 * records an intent and capture takes the money; complete, refund or cancel then ends the order,
 * while refresh and order read its state. Each test first calls setUp, which registers a plugin
 * named ParagonCommerce, links alice's business "smithy" to it and reads the currency identity
 * that every begin must pass. Card orders hold captured money in the merchant pool, contract
 * orders in an escrow account of their own, and wallet orders take it from the buyer's wallet.
 * Balances are checked after each step.
 */
package com.jallavik.parabanking;

import static com.jallavik.parabanking.account.AccountType.CHECKING;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jallavik.parabanking.api.BusinessSettlementApi;
import com.jallavik.parabanking.storage.FinanceStorage;
import com.jallavik.parabanking.storage.MerchantStorage;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class BusinessSettlementApiTest extends ApiTestBase {
    Plugin shop;
    BusinessSettlementApi api;
    UUID business, account;
    String currency;

    /**
     * Called at the start of each test rather than by JUnit; link returns the business id first
     * and its account id second.
     */
    void setUp() {
        shop = server.addPlugin("ParagonCommerce");
        api = plugin.businessSettlementApi();
        join("alice"); join("bob");
        UUID[] linked = link(shop, "alice", "smithy", "0.00", "0");
        business = linked[0]; account = linked[1];
        currency = api.settlementIdentity(shop);
    }

    /**
     * Every order carries 4.00 beside its amount; on completion that part goes to the treasury and
     * the business account gets the rest, so 40.00 settles as 36.00.
     */
    Map<String, String> begin(UUID order, String buyer, UUID source, UUID card, String amount) {
        return get(api.begin(shop, order, id(buyer), business, source, card, new BigDecimal(amount), new BigDecimal("4.00"), "Cart", FP, currency));
    }

    @Test void cardOrdersAreCapturedSettledWithTaxRefundedAndCancelled() {
        setUp();
        UUID checking = open("bob", CHECKING), card = card("bob", checking, "500.00"), pool = MerchantStorage.pool("ParagonCommerce");
        add(checking, "100.00");
        // Read before the sale and compared after adding 4.00, so the treasury's starting balance
        // does not matter.
        String treasury = balance(FinanceStorage.TREASURY);
        assertEquals("OWNER", get(api.authorize(shop, id("alice"), business, true)).get("role"));
        UUID sale = UUID.randomUUID();
        assertEquals("INTENT", begin(sale, "bob", null, card, "40.00").get("state"));
        assertEquals("CAPTURED", get(api.capture(shop, sale, id("bob"))).get("state"));
        // Capture takes 40.00 from bob's 100.00 checking through the card and holds it in the
        // pool.
        assertEquals("60.00", balance(checking)); assertEquals("40.00", balance(pool));
        assertEquals("CAPTURED", get(api.refresh(shop, sale)).get("state"));
        assertEquals("COMPLETED", get(api.complete(shop, sale)).get("state"));
        // Completion empties the pool into the account: 40.00 - 4.00 = 36.00.
        assertEquals("36.00", balance(account)); assertEquals("0.00", balance(pool));
        assertEquals(new BigDecimal(treasury).add(new BigDecimal("4.00")), new BigDecimal(balance(FinanceStorage.TREASURY)));
        UUID returned = UUID.randomUUID();
        begin(returned, "bob", null, card, "20.00");
        get(api.capture(shop, returned, id("bob")));
        assertEquals("REFUNDED", get(api.refund(shop, returned, "Damaged")).get("state"));
        // The refunded 20.00 is back, leaving checking at 60.00.
        assertEquals("60.00", balance(checking));
        UUID dropped = UUID.randomUUID();
        begin(dropped, "bob", null, card, "10.00");
        assertEquals("VOID", get(api.cancel(shop, dropped)).get("state"));
        assertEquals("VOID", get(api.order(shop, dropped)).get("state"));
        // Cancelling before capture moved nothing.
        assertEquals("60.00", balance(checking));
    }

    @Test void contractOrdersKeepToTheirRulesAndCallers() {
        setUp();
        UUID[] mill = link(shop, "bob", "mill", "100.00", "50.00");
        // The mill's account is the money source; the escrow id is a name-based UUID built from
        // the order id, so its balance can be read.
        UUID first = UUID.randomUUID(), source = mill[1], escrow = UUID.nameUUIDFromBytes(("CommerceSettlement:" + first + ":escrow").getBytes());
        // Another plugin may not read ParagonCommerce's order.
        assertEquals("no-permission", error(() -> api.order(server.addPlugin("StockMarketLite"), first)));
        assertEquals("Economy currency changed; no alternate-currency fallback", error(() -> api.begin(shop, first, id("bob"), business, mill[0], null, BigDecimal.TEN, BigDecimal.ONE, "Cart", FP, "OTHER")));
        // The mill was linked for bob, so alice is refused as its buyer.
        assertEquals("no-permission", error(() -> api.begin(shop, first, id("alice"), business, mill[0], null, BigDecimal.TEN, BigDecimal.ONE, "Cart", FP, currency)));
        Map<String, String> intent = begin(first, "bob", mill[0], null, "40.00");
        // Repeating begin with identical values returns the same intent; changing the amount under
        // that order id is a conflict.
        assertEquals(intent, begin(first, "bob", mill[0], null, "40.00"));
        assertEquals("idempotency-conflict", error(() -> api.begin(shop, first, id("bob"), business, mill[0], null, BigDecimal.TEN, new BigDecimal("4.00"), "Cart", FP, currency)));
        // Refund and complete both need a captured order.
        assertEquals("business-order-state", error(() -> api.refund(shop, first, "early")));
        assertEquals("business-order-state", error(() -> api.complete(shop, first)));
        assertEquals("no-permission", error(() -> api.capture(shop, first, id("alice"))));
        get(api.capture(shop, first, id("bob")));
        // A second capture reports CAPTURED without taking more: the source drops only once, from
        // 100.00 to 60.00.
        assertEquals("CAPTURED", get(api.capture(shop, first, id("bob"))).get("state"));
        assertEquals("60.00", balance(source)); assertEquals("40.00", balance(escrow));
        // A captured order cannot be cancelled, and a refund needs a non-blank reason.
        assertEquals("business-order-state", error(() -> api.cancel(shop, first)));
        assertEquals("invalid-target", error(() -> api.refund(shop, first, " ")));
        assertEquals("REFUNDED", get(api.refund(shop, first, "Late")).get("state"));
        // The refund returns all 40.00 from escrow to the source.
        assertEquals("100.00", balance(source)); assertEquals("0.00", balance(escrow));
        UUID big = UUID.randomUUID(), small = UUID.randomUUID();
        begin(big, "bob", mill[0], null, "60.00");
        // Capturing 60.00 is refused with business-limit while 30.00 below passes; the refused
        // order can still be cancelled.
        assertEquals("business-limit", error(() -> api.capture(shop, big, id("bob"))));
        assertEquals("VOID", get(api.cancel(shop, big)).get("state"));
        begin(small, "bob", mill[0], null, "30.00");
        get(api.capture(shop, small, id("bob")));
        assertEquals("COMPLETED", get(api.complete(shop, small)).get("state"));
        // 100.00 - 30.00 leaves 70.00 in the source, and 30.00 - 4.00 reaches the account as
        // 26.00.
        assertEquals("70.00", balance(source)); assertEquals("26.00", balance(account));
    }

    @Test void walletOrdersPassThroughTheirOwnEscrowAndVoidWhenTheWalletIsShort() {
        setUp();
        server.wallets.set(id("bob"), new BigDecimal("50.00"));
        UUID sale = UUID.randomUUID(), returned = UUID.randomUUID(), short_ = UUID.randomUUID();
        // With neither a source account nor a card, the order is a wallet order.
        assertEquals("WALLET", begin(sale, "bob", null, null, "30.00").get("mode"));
        assertEquals("CAPTURED", get(api.capture(shop, sale, id("bob"))).get("state"));
        // Capture takes 30.00 from the 50.00 wallet.
        assertEquals(new BigDecimal("20.00"), server.wallets.balance(id("bob")));
        get(api.complete(shop, sale));
        assertEquals("26.00", balance(account));
        begin(returned, "bob", null, null, "15.00");
        get(api.capture(shop, returned, id("bob")));
        assertEquals("REFUNDED", get(api.refund(shop, returned, "Changed mind")).get("state"));
        // The refund puts the 15.00 back, so the wallet returns to 20.00.
        assertEquals(new BigDecimal("20.00"), server.wallets.balance(id("bob")));
        begin(short_, "bob", null, null, "25.00");
        // 25.00 is more than the 20.00 left, so capture voids the order instead of failing, and
        // nothing moves.
        assertEquals("VOID", get(api.capture(shop, short_, id("bob"))).get("state"));
        assertEquals(new BigDecimal("20.00"), server.wallets.balance(id("bob")));
        assertEquals("26.00", balance(account));
    }
}
