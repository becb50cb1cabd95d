/*
 * Exercises the securities API that a market plugin calls to list a business as a company, move
 * money between bank and brokerage cash accounts, place and cancel orders, and pay dividends.
 * setUp must run first. It registers the market plugin, joins both players, links alice's business
 * acme through the commerce plugin and approves a listing of 1000 ACME shares at 2.00. The
 * business and its account ids are kept in fields. place and fundCash wrap the API with fresh
 * receipts. The tests check balances after trades, replay by receipt, listing states and the
 * config switch, caller permissions, card-funding recovery and background expiry.
 */
package com.jallavik.parabanking;

import static com.jallavik.parabanking.account.AccountType.CHECKING;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jallavik.parabanking.api.SecuritiesApi;
import com.jallavik.parabanking.storage.SecuritiesStorage;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class SecuritiesApiTest extends ApiTestBase {
    Plugin market;
    SecuritiesApi api;
    UUID business, account;

    /**
     * Companies are enabled here, and one test later turns them off and reloads.
     */
    @Override protected void configure(File data) throws IOException { writeConfig(data, "companies:\n  enabled: true\n"); }

    void setUp() {
        market = server.addPlugin("StockMarketLite");
        api = plugin.securitiesApi();
        join("alice"); join("bob");
        UUID[] linked = link(server.addPlugin("ParagonCommerce"), "alice", "acme", "100.00", "0");
        business = linked[0]; account = linked[1];
        get(api.approve(market, id("alice"), UUID.randomUUID(), business, "ACME", "Acme Co", 1000, new BigDecimal("2.00")));
    }

    /**
     * A fresh receipt on each call keeps these orders from being treated as replays.
     */
    Map<String, String> place(String who, String side, long quantity, String price, long expires) {
        return get(api.place(market, id(who), UUID.randomUUID(), "ACME", side, quantity, new BigDecimal(price), expires));
    }

    /**
     * false moves money from checking into brokerage cash, and true withdraws it back, as the
     * 40.00 that returns bob's checking to 60.00 shows.
     */
    Map<String, String> fundCash(String who, String amount) {
        return get(api.fund(market, id(who), UUID.randomUUID(), "CHECKING", null, new BigDecimal(amount), false));
    }

    @Test void companyIsListedFundedTradedPaidRetiredAndWithdrawn() {
        setUp();
        UUID bobChecking = open("bob", CHECKING), bobCash = SecuritiesStorage.cash(id("bob"));
        add(bobChecking, "100.00");
        server.wallets.set(id("alice"), new BigDecimal("25.00"));
        assertEquals("ACME", get(api.listings(market, id("bob"))).get(0).get("ticker"));
        assertEquals("0.00", get(api.cash(market, id("bob"))).get("balance"));
        assertEquals("COMPLETED", fundCash("bob", "80.00").get("state"));
        // 100.00 - 80.00 leaves 20.00 in checking.
        assertEquals("20.00", balance(bobChecking)); assertEquals("80.00", balance(bobCash));
        Map<String, String> ipo = place("alice", "IPO", 100, "2.00", 0);
        // Offering 100 of the 1000 shares leaves 900 unsold.
        assertEquals("900", get(api.company(market, id("bob"), "ACME")).get("unsold"));
        assertEquals("FILLED", place("bob", "BUY", 30, "2.50", 0).get("state"));
        // The buy with a 2.50 limit fills at the 2.00 offer. 30 x 2.00 = 60.00 leaves 20.00 cash
        // and raises the business account from 100.00 to 160.00, with 70 offered shares left.
        assertEquals("20.00", balance(bobCash)); assertEquals("160.00", balance(account));
        assertEquals("30", get(api.positions(market, id("bob"))).get(0).get("quantity"));
        assertEquals("70", get(api.book(market, id("bob"), "ACME")).get(0).get("remaining"));
        assertEquals("TRADE", get(api.history(market, id("bob"), "ACME", false)).get(0).get("type"));
        assertEquals("1", get(api.dividend(market, id("alice"), UUID.randomUUID(), "ACME", new BigDecimal("10.00"))).get("shareholders"));
        // The 10.00 dividend to the single holder moves from the business account (160.00 to
        // 150.00) to bob's cash (20.00 to 30.00).
        assertEquals("30.00", balance(bobCash)); assertEquals("150.00", balance(account));
        assertEquals("COMPLETED", get(api.fund(market, id("alice"), UUID.randomUUID(), "WALLET", null, new BigDecimal("20.00"), false)).get("state"));
        // Wallet funding takes 20.00 of alice's 25.00.
        assertEquals(new BigDecimal("5.00"), server.wallets.balance(id("alice")));
        place("bob", "SELL", 5, "2.00", 0);
        assertEquals("FILLED", place("alice", "BUY", 5, "2.00", 0).get("state"));
        // Selling 5 at 2.00 adds 10.00 to bob's cash.
        assertEquals("40.00", balance(bobCash));
        get(api.fund(market, id("bob"), UUID.randomUUID(), "CHECKING", null, new BigDecimal("40.00"), true));
        assertEquals("60.00", balance(bobChecking)); assertEquals("0.00", balance(bobCash));
        get(api.retire(market, id("alice"), UUID.randomUUID(), "ACME", 5));
        assertEquals("CANCELLED", get(api.cancel(market, id("alice"), UUID.fromString(ipo.get("id")), false)).get("state"));
        // Cancelling the IPO returns its 70 unsold offered shares, and retiring alice's 5 adds
        // those: 900 + 70 + 5 = 975.
        assertEquals("975", get(api.company(market, id("bob"), "ACME")).get("unsold"));
        assertEquals(4, get(api.orders(market, id("alice"), "ACME", true)).size());
    }

    @Test void ordersReplayByReceiptAndNeedFundsSharesOwnershipAndAnActiveListing() throws IOException {
        setUp();
        UUID checking = open("bob", CHECKING), receipt = UUID.randomUUID();
        add(checking, "10.00");
        fundCash("bob", "10.00");
        BigDecimal two = new BigDecimal("2.00");
        // A non-owner can neither offer shares nor pay dividends.
        assertEquals("Only the actual business owner may control its share offering/dividends", error(() -> api.place(market, id("bob"), UUID.randomUUID(), "ACME", "IPO", 1, two, 0)));
        assertEquals("Only the actual business owner may control its share offering/dividends", error(() -> api.dividend(market, id("bob"), UUID.randomUUID(), "ACME", two)));
        // 6 x 2.00 = 12.00 exceeds the 10.00 cash, a sell fails with no shares held, and an expiry
        // 31 days out is past the limit.
        assertEquals("insufficient-bank", error(() -> api.place(market, id("bob"), UUID.randomUUID(), "ACME", "BUY", 6, two, 0)));
        assertEquals("Insufficient shares or position overflow", error(() -> api.place(market, id("bob"), UUID.randomUUID(), "ACME", "SELL", 1, two, 0)));
        assertEquals("Orders must expire within 30 days", error(() -> api.place(market, id("bob"), UUID.randomUUID(), "ACME", "BUY", 1, two, System.currentTimeMillis() + 31L * 86_400_000L)));
        Map<String, String> order = get(api.place(market, id("bob"), receipt, "ACME", "BUY", 5, two, 0));
        // The same receipt and arguments replay the same order, while a changed quantity is a
        // conflict.
        assertEquals(order, get(api.place(market, id("bob"), receipt, "ACME", "BUY", 5, two, 0)));
        assertEquals("idempotency-conflict", error(() -> api.place(market, id("bob"), receipt, "ACME", "BUY", 4, two, 0)));
        // The open buy of 5 x 2.00 holds all 10.00 of cash.
        assertEquals("0.00", balance(SecuritiesStorage.cash(id("bob"))));
        assertEquals("no-permission", error(() -> api.cancel(market, id("alice"), receipt, false)));
        // Closing is refused while bob's order is open, and pausing suspends new orders.
        assertEquals("Cancel orders and acquire/retire distributed shares before closing", error(() -> api.state(market, id("alice"), "ACME", "CLOSED", "Done")));
        get(api.state(market, id("alice"), "ACME", "PAUSED", "Audit"));
        assertEquals("Company trading is suspended", error(() -> api.place(market, id("bob"), UUID.randomUUID(), "ACME", "BUY", 1, BigDecimal.ONE, 0)));
        // With companies disabled and the config reloaded, new orders fail but cancellation still
        // works and returns the held 10.00.
        writeConfig(new File(work, "plugins/ParaBanking"), "companies:\n  enabled: false\n");
        run("console", "/parabank reload");
        assertEquals("Real-company trading is disabled; existing withdrawals and cancellations remain available", error(() -> api.place(market, id("bob"), UUID.randomUUID(), "ACME", "BUY", 1, BigDecimal.ONE, 0)));
        assertEquals("CANCELLED", get(api.cancel(market, id("bob"), receipt, false)).get("state"));
        assertEquals("10.00", balance(SecuritiesStorage.cash(id("bob"))));
        get(api.state(market, id("alice"), "ACME", "CLOSED", "Done"));
        // Once closed, the listing cannot be made active again.
        assertEquals("Closed listings cannot reopen or mint shares", error(() -> api.state(market, id("alice"), "ACME", "ACTIVE", "Again")));
    }

    @Test void onlyStockMarketAndPermittedActorsMayCall() {
        setUp();
        Plugin shop = server.getPluginManager().getPlugin("ParagonCommerce");
        // Another plugin is refused, and each denied permission or going offline refuses the
        // matching call.
        assertEquals("no-permission", error(() -> api.listings(shop, id("bob"))));
        server.player("bob").deny("stockmarket.admin");
        assertEquals("no-permission", error(() -> api.orders(market, id("bob"), null, true)));
        server.player("bob").deny("stockmarket.companies.fund");
        assertEquals("no-permission", error(() -> api.fund(market, id("bob"), UUID.randomUUID(), "CHECKING", null, BigDecimal.ONE, false)));
        server.quit("bob");
        assertEquals("no-permission", error(() -> api.cash(market, id("bob"))));
    }

    @Test void cardFundingLeavesAReceiptThatStaffResumeOrCancel() {
        setUp();
        UUID checking = open("bob", CHECKING), card = card("bob", checking, "100.00"), cash = SecuritiesStorage.cash(id("bob")), paid = UUID.randomUUID();
        add(checking, "100.00");
        // Card funding returns the given receipt id and moves 30.00 from checking to cash.
        assertEquals(paid.toString(), get(api.fund(market, id("bob"), paid, "CARD", card, new BigDecimal("30.00"), false)).get("receipt"));
        assertEquals("70.00", balance(checking)); assertEquals("30.00", balance(cash));
        assertEquals("COMPLETED", get(api.fundings(market, id("bob"), false)).get(0).get("state"));
        get(api.recoverFunding(market, id("alice"), paid, false));
        // Recovering a funding that already completed changes no balance.
        assertEquals("70.00", balance(checking)); assertEquals("30.00", balance(cash));
        assertEquals("Debit card funding only; no credit/payout route", error(() -> api.fund(market, id("bob"), UUID.randomUUID(), "CARD", card, BigDecimal.ONE, true)));
        UUID stuck = UUID.randomUUID(), dropped = UUID.randomUUID();
        // Each pass leaves a card reservation plus a funding row that has not completed. Staff
        // resume the first and void the second.
        for (UUID r : new UUID[] {stuck, dropped}) {
            get(new com.jallavik.parabanking.storage.MerchantStorage(plugin.storage()).reserve("StockMarketLite", r, id("bob"), card, new BigDecimal("10.00"), false, "Company brokerage cash funding", false));
            sql("INSERT INTO company_fundings VALUES(?,?,?,'10.00',?) RETURNING id", r, id("bob"), card, api.settlementIdentity(market));
            if (r == stuck) get(api.recoverFunding(market, id("alice"), r, false));
            else assertEquals("VOID", get(api.recoverFunding(market, id("alice"), r, true)).get("state"));
        }
        // Only the resumed 10.00 moves: checking goes from 70.00 to 60.00 and cash from 30.00 to
        // 40.00.
        assertEquals("60.00", balance(checking)); assertEquals("40.00", balance(cash));
        assertEquals(3, get(api.fundings(market, id("alice"), true)).size());
    }

    @Test void expiredOrdersAreCancelledAndRefundedInTheBackground() {
        setUp();
        UUID checking = open("bob", CHECKING), cash = SecuritiesStorage.cash(id("bob"));
        add(checking, "20.00");
        fundCash("bob", "20.00");
        // The buy of 10 x 2.00 holds all 20.00 of cash.
        String order = place("bob", "BUY", 10, "2.00", System.currentTimeMillis() + 60_000L).get("id");
        assertEquals("0.00", balance(cash));
        // Setting expires to 1 puts it in the past, so the background job expires the order and
        // refunds the 20.00.
        sql("UPDATE company_orders SET expires=1 WHERE id=? RETURNING id", order);
        runBackgroundUntil(() -> "EXPIRED".equals(sql("SELECT state FROM company_orders WHERE id=?", order)));
        assertEquals("20.00", balance(cash));
    }
}
