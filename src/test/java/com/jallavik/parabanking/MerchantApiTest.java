/*
 * Exercises the merchant payment API end to end. A shop plugin reserves an amount on a player's
 * payment option, captures it into the merchant's pool account, and then completes, refunds or
 * cancels it, with account, pool and card-usage balances checked after each step. Each test calls
 * setUp first to register the shop plugin, join the player, open and fund a checking account and
 * issue a card, and the fields hold those ids. Other tests cover which callers are accepted,
 * replay by key, balance, limit and pool checks, and credit lines that only the commerce plugin
 * may charge.
 */
package com.jallavik.parabanking;

import static com.jallavik.parabanking.account.AccountType.CHECKING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallavik.parabanking.api.MerchantApi;
import com.jallavik.parabanking.storage.CreditStorage;
import com.jallavik.parabanking.storage.FinanceStorage;
import com.jallavik.parabanking.storage.MerchantStorage;

import java.io.File;
import java.io.IOException;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class MerchantApiTest extends ApiTestBase {
    Plugin shop;
    MerchantApi api;
    UUID account, card;

    /**
     * Credit must be enabled for the credit-line test to apply for, approve and charge a line.
     */
    @Override protected void configure(File data) throws IOException { writeConfig(data, "credit:\n  enabled: true\n"); }

    /**
     * balance funds the checking account and limit becomes the card's spending limit, both as
     * decimal strings such as "100.00" and "50.00".
     */
    void setUp(String balance, String limit) {
        shop = server.addPlugin("ParagonCommerce");
        api = plugin.merchantApi();
        join("alice");
        account = open("alice", CHECKING);
        add(account, balance);
        card = card("alice", account, limit);
    }

    /**
     * key is both the sale id and the idempotency key. receive true is the payout direction, where
     * capture moves money from the pool to the player; the 20.00 payout that lifts the account
     * from 20.00 to 40.00 shows this.
     */
    Map<String, String> reserve(UUID key, String amount, boolean receive) {
        return get(api.reserve(shop, key, id("alice"), card, new BigDecimal(amount), receive, "Diamond sword"));
    }

    @Test void cardPaymentIsReservedCapturedCompletedAndRefunded() {
        setUp("100.00", "50.00");
        UUID pool = MerchantStorage.pool("ParagonCommerce");
        List<Map<String, String>> options = get(api.options(shop, id("alice")));
        assertEquals(card.toString(), options.get(0).get("card"));
        assertEquals("50.00", options.get(0).get("remaining"));
        UUID sale = UUID.randomUUID();
        assertEquals("RESERVED", reserve(sale, "30.00", false).get("state"));
        assertEquals(sale.toString(), get(api.pending(shop)).get(0).get("id"));
        assertEquals("CAPTURED", get(api.capture(shop, sale)).get("state"));
        // Capture, not reservation, moves the money: 100.00 - 30.00 leaves 70.00, and the pool
        // holds 30.00.
        assertEquals("70.00", balance(account)); assertEquals("30.00", balance(pool));
        assertEquals("COMPLETED", get(api.complete(shop, sale)).get("state"));
        assertTrue(get(api.pending(shop)).isEmpty());
        // Completion keeps the spend counted against the card, so remaining is 50.00 - 30.00 =
        // 20.00.
        assertEquals("20.00", get(api.options(shop, id("alice"))).get(0).get("remaining"));
        assertEquals("REFUNDED", get(api.refund(shop, sale, "Returned")).get("state"));
        // Refund reverses the whole flow: the account is back at 100.00, the pool is empty and the
        // card's spent column is 0.00.
        assertEquals("100.00", balance(account)); assertEquals("0.00", balance(pool));
        assertEquals("0.00", sql("SELECT spent FROM card_usage WHERE card=?", card));
        UUID other = UUID.randomUUID();
        reserve(other, "10.00", false);
        // Cancelling a sale that was only reserved voids it without moving money, and order reads
        // back the same state.
        assertEquals("VOID", get(api.cancel(shop, other)).get("state"));
        assertEquals("VOID", get(api.order(shop, other)).get("state"));
        assertEquals("100.00", balance(account));
    }

    @Test void onlyAllowedPluginsOnTheMainThreadWithPermittedOnlineActorsMayCall() {
        setUp("100.00", "50.00");
        Plugin stranger = server.addPlugin("FreeShop"), market = server.addPlugin("StockMarketLite");
        assertEquals("no-permission", error(() -> api.options(stranger, id("alice"))));
        UUID sale = UUID.randomUUID();
        reserve(sale, "5.00", false);
        assertEquals("no-permission", error(() -> api.order(market, sale)));
        // supplyAsync runs on the common pool, off the server thread, so the call fails and only
        // the message prefix is checked.
        CompletableFuture<String> off = CompletableFuture.supplyAsync(() -> error(() -> api.pending(shop)));
        assertTrue(off.join().startsWith("Call merchant API on server thread"));
        // The permission is restored before the quit, so the last check fails only because the
        // player is offline.
        server.player("alice").deny("parabanking.merchant");
        assertEquals("no-permission", error(() -> api.reserve(shop, UUID.randomUUID(), id("alice"), card, BigDecimal.ONE, false, "x")));
        server.player("alice").allow("parabanking.merchant");
        server.quit("alice");
        assertEquals("no-permission", error(() -> api.options(shop, id("alice"))));
    }

    @Test void reservationsReplayByKeyAndRespectBalanceLimitAndPool() {
        setUp("40.00", "25.00");
        UUID sale = UUID.randomUUID();
        Map<String, String> first = reserve(sale, "20.00", false);
        // Replaying the same key with the same arguments returns an equal result, while changing
        // the amount to 21.00 is a conflict.
        assertEquals(first, reserve(sale, "20.00", false));
        assertEquals("idempotency-conflict", error(() -> api.reserve(shop, sale, id("alice"), card, new BigDecimal("21.00"), false, "Diamond sword")));
        // A new reservation is refused as busy while the first one is still open.
        assertEquals("busy", error(() -> api.reserve(shop, UUID.randomUUID(), id("alice"), card, BigDecimal.ONE, false, "x")));
        get(api.capture(shop, sale));
        // A second capture of the same sale does not charge again, so the account drops only once,
        // from 40.00 to 20.00.
        assertEquals("CAPTURED", get(api.capture(shop, sale)).get("state"));
        assertEquals("20.00", balance(account));
        get(api.complete(shop, sale));
        // With 20.00 spent, only 5.00 of the 25.00 limit remains, so 6.00 fails on the card limit.
        assertEquals("card-limit", error(() -> api.reserve(shop, UUID.randomUUID(), id("alice"), card, new BigDecimal("6.00"), false, "x")));
        // The pool holds the 20.00 just captured, so a 20.01 payout fails while a 20.00 payout
        // succeeds.
        assertEquals("merchant-pool-insufficient", error(() -> api.reserve(shop, UUID.randomUUID(), id("alice"), card, new BigDecimal("20.01"), true, "x")));
        UUID payout = UUID.randomUUID();
        reserve(payout, "20.00", true);
        get(api.capture(shop, payout));
        assertEquals("40.00", balance(account));
        assertEquals("merchant-state", error(() -> api.cancel(shop, sale)));
    }

    @Test void creditCardsServeOnlyCommerceBuyersWhoMayStillBorrow() {
        // Checking holds only 10.00, below the 50.00 charged later, so the capture must draw on
        // the credit line.
        setUp("10.00", "50.00");
        Plugin market = server.addPlugin("StockMarketLite");
        add(FinanceStorage.TREASURY, "500.00");
        CreditStorage credit = new CreditStorage(plugin.storage());
        UUID line = UUID.randomUUID(), sale = UUID.randomUUID();
        get(credit.apply(line, id("alice"), account, new BigDecimal("200.00"), 8));
        get(credit.approve(line, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 30L * 86_400_000L, 0, "staff", "ok"));
        // For the shop, the credit line is the second option after the card; the other plugin is
        // offered only the card.
        assertEquals("CREDIT", get(api.options(shop, id("alice"))).get(1).get("type"));
        assertEquals(1, get(api.options(market, id("alice"))).size());
        assertEquals("Credit is for Commerce purchases only; no cash, stock or payout route", error(() -> api.reserve(market, sale, id("alice"), line, BigDecimal.ONE, false, "x")));
        get(api.reserve(shop, sale, id("alice"), line, new BigDecimal("50.00"), false, "On credit"));
        // Permission is checked again at capture, so removing it between reserve and capture
        // blocks the charge until it is restored.
        server.player("alice").deny("parabanking.credit.borrow");
        assertEquals("Credit borrowing is disabled or permission was removed", error(() -> api.capture(shop, sale)));
        server.player("alice").allow("parabanking.credit.borrow");
        assertEquals("CAPTURED", get(api.capture(shop, sale)).get("state"));
        // The 50.00 becomes the line's principal, checking stays at 10.00 and the pool gains
        // 50.00.
        assertEquals("50.00", get(credit.info(line, id("alice"))).get("principal"));
        assertEquals("10.00", balance(account)); assertEquals("50.00", balance(MerchantStorage.pool("ParagonCommerce")));
    }
}
