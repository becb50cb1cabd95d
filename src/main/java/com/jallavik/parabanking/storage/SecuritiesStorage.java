/*
 * Runs a share exchange on the bank's SQLite storage: staff approve listings with a fixed share
 * supply, players place BUY, SELL or IPO limit orders that are matched against the opposite side
 * as soon as they are stored, and listing owners can retire shares or pay dividends. Every public
 * method hands its work to bank.sql and returns a future, and the private helpers take the same
 * Connection so one call's steps run together. A BUY reserves price times quantity in a shared
 * escrow account, a SELL removes shares from the seller's position at once, and an IPO takes
 * shares from the listing's unsold count, so cancel and expiry must undo exactly those holds. Each
 * player's brokerage cash sits in a derived account whose currency is fixed in company_cash by
 * cashAccount and checked before trading, dividends and card funding.
 */
package com.jallavik.parabanking.storage;

import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.Money;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Holds only the bank handle; orders, positions, listings, fills and dividends all live in the
 * tables the queries name.
 */
public final class SecuritiesStorage {
    /**
     * One account holds the reserved cash of every open BUY order; fills pay sellers out of it and
     * cancels refund from it.
     */
    public static final UUID ESCROW = FinancialLedger.key("company-exchange-escrow");
    private final SQLiteStorage bank;
    public SecuritiesStorage(SQLiteStorage bank) { this.bank = bank; }
    /**
     * A player's brokerage cash account id is derived from their id, so any method can reach it
     * without a lookup.
     */
    public static UUID cash(UUID actor) { return FinancialLedger.key("company-cash:" + actor); }
    /**
     * Returns true only for the escrow account, and only while at least one BUY order is still
     * open and escrow therefore still holds reserved cash; any other account returns false without
     * querying.
     */
    static boolean protectedAccount(java.sql.Connection c, UUID account) throws SQLException {
        if (!account.equals(ESCROW)) return false;
        try (var s = c.createStatement(); var r = s.executeQuery("SELECT 1 FROM company_orders WHERE side='BUY' AND state='OPEN' LIMIT 1")) { return r.next(); }
    }

    /**
     * Ticker is uppercased with the ROOT locale so lookups ignore case whatever the default locale
     * is; a missing row throws "Company not listed", and approve matches on that exact message to
     * tell absence from a real conflict.
     */
    private java.util.Map<String,String> company(java.sql.Connection c, String ticker) throws SQLException {
        try (var p = c.prepareStatement("SELECT * FROM companies WHERE ticker=?")) {
            p.setString(1, ticker.toUpperCase(Locale.ROOT)); try (var r = p.executeQuery()) { if (!r.next()) throw new IllegalArgumentException("Company not listed"); return FinancialLedger.row(r); }
        }
    }
    /**
     * Trading needs the listing in state ACTIVE, its linked bank account ACTIVE, and an ACTIVE
     * commerce_business_links row for that same business and account; failing any of the three
     * throws.
     */
    private void active(java.sql.Connection c, java.util.Map<String,String> row) throws SQLException {
        if (!row.get("state").equals("ACTIVE") || bank.account(c, UUID.fromString(row.get("account"))).status() != AccountStatus.ACTIVE) throw new IllegalArgumentException("Company trading is suspended");
        try (var p = c.prepareStatement("SELECT 1 FROM commerce_business_links WHERE commerce_business=? AND account=? AND state='ACTIVE'")) {
            p.setString(1, row.get("business")); p.setString(2, row.get("account")); try (var r = p.executeQuery()) { if (!r.next()) throw new IllegalArgumentException("Business link is not active"); }
        }
    }
    /**
     * Both the owner stored on the listing and the current owner of the linked account must equal
     * the actor, so if the account's owner changes after listing, nobody passes until the two
     * agree again.
     */
    private void owner(java.sql.Connection c, java.util.Map<String,String> row, UUID actor) throws SQLException {
        if (!row.get("owner").equals(actor.toString()) || !actor.equals(bank.account(c, UUID.fromString(row.get("account"))).ownerId())) throw new IllegalArgumentException("Only the actual business owner may control its share offering/dividends");
    }

    public CompletableFuture<java.util.Map<String,String>> company(String ticker) { return bank.sql(c -> company(c, ticker)); }
    /**
     * Returns at most 1000 listings, ordered by ticker.
     */
    public CompletableFuture<List<java.util.Map<String,String>>> listings() { return bank.sql(c -> {
        List<java.util.Map<String,String>> rows = new ArrayList<>(); try (var s = c.createStatement(); var r = s.executeQuery("SELECT * FROM companies ORDER BY ticker LIMIT 1000")) { while (r.next()) rows.add(FinancialLedger.row(r)); } return rows; }); }

    public CompletableFuture<java.util.Map<String,String>> cashAccount(UUID actor, String currency) {
        // Validation runs before the future is built, so a bad currency throws straight to the
        // caller instead of failing the future.
        if (currency == null || currency.isEmpty() || currency.length() > 200) throw new IllegalArgumentException("Invalid settlement currency");
        return bank.sql(c -> {
            // Makes sure the player's brokerage account and the escrow account exist before the
            // currency row or balance read refers to them.
            FinancialLedger.system(c, cash(actor), "PB-BROKER-" + actor, actor);
            FinancialLedger.system(c, ESCROW, "PB-COMPANY-ESCROW", null);
            // INSERT OR IGNORE keeps the first currency ever recorded for a player; a later call
            // with another currency leaves the row as it was and fails the check that follows.
            try (var p = c.prepareStatement("INSERT OR IGNORE INTO company_cash VALUES(?,?,?)")) { p.setString(1, actor.toString()); p.setString(2, cash(actor).toString()); p.setString(3, currency); p.executeUpdate(); }
            // Example: opened first with currency A, a call with currency B reads A back and
            // throws, so the player must go back to A before trading.
            try (var p = c.prepareStatement("SELECT currency FROM company_cash WHERE owner=?")) { p.setString(1, actor.toString()); try (var r = p.executeQuery()) { r.next(); if (!r.getString(1).equals(currency)) throw new IllegalArgumentException("Original brokerage currency unavailable; restore it before trading"); } }
            // The returned balance is read from the bank account itself, not from any share table.
            java.util.Map<String,String> out = new LinkedHashMap<>(); out.put("account", cash(actor).toString()); out.put("balance", bank.account(c, cash(actor)).balance().toPlainString()); out.put("currency", currency); return out;
        });
    }
    /**
     * A player with no company_cash row also fails here, so buying, receiving dividends and card
     * funding all require cashAccount to have run first.
     */
    private void currency(java.sql.Connection c, UUID actor, String value) throws SQLException {
        try (var p = c.prepareStatement("SELECT currency FROM company_cash WHERE owner=?")) { p.setString(1, actor.toString()); try (var r = p.executeQuery()) { if (!r.next() || !r.getString(1).equals(value)) throw new IllegalArgumentException("Brokerage cash currency does not match the listing"); } }
    }

    /**
     * The request id is the approval id; replaying the same approval returns the stored listing
     * instead of issuing shares again.
     */
    public CompletableFuture<java.util.Map<String,String>> approve(UUID request, UUID business, String ticker, String name, long supply, BigDecimal price, String currency, String staff) {
        ticker = ticker.toUpperCase(Locale.ROOT); Money.requirePositive(price);
        // The ticker must be a letter followed by 1 to 7 letters or digits, so 2 to 8 characters;
        // supply lies in 1..1,000,000,000 and price is positive and at most 1,000,000,000.00.
        if (!ticker.matches("[A-Z][A-Z0-9]{1,7}") || name == null || name.isEmpty() || name.length() > 64 || supply < 1 || supply > 1_000_000_000L || price.compareTo(new BigDecimal("1000000000.00")) > 0 || currency == null || currency.isEmpty() || currency.length() > 200) throw new IllegalArgumentException("Invalid ticker, supply, IPO price or currency");
        String symbol = ticker; return bank.sql(c -> {
            // An existing ticker counts as a replay only if approval id, business, name, supply,
            // IPO price text and currency all match; any difference throws. The price is compared
            // as plain text, so 10.0 and 10.00 do not match.
            try { var old = company(c, symbol); if (!old.get("approval_id").equals(request.toString()) || !old.get("business").equals(business.toString()) || !old.get("name").equals(name) || Long.parseLong(old.get("supply")) != supply || !old.get("ipo_price").equals(price.toPlainString()) || !old.get("currency").equals(currency)) throw new IllegalArgumentException("Company/ticker already exists; no further issuance"); return old; }
            catch (IllegalArgumentException missing) { if (!missing.getMessage().equals("Company not listed")) throw missing; }
            // Takes the first ACTIVE link for the business; its account must be an ACTIVE BUSINESS
            // account with an owner and no pending operation, or the listing is refused.
            UUID account; try (var p = c.prepareStatement("SELECT account FROM commerce_business_links WHERE commerce_business=? AND state='ACTIVE'")) {
                p.setString(1, business.toString()); try (var r = p.executeQuery()) { if (!r.next()) throw new IllegalArgumentException("Only an ACTIVE linked Commerce business can list"); account = UUID.fromString(r.getString(1)); }
            } var a = bank.account(c, account); if (a.type() != AccountType.BUSINESS || a.ownerId() == null || a.status() != AccountStatus.ACTIVE || bank.pending(c, account)) throw new IllegalArgumentException("account-unavailable");
            // A new listing starts with unsold equal to supply, so every share belongs to the
            // issuer until IPO orders sell it or retirements return it.
            try (var p = c.prepareStatement("INSERT INTO companies(ticker,business,account,owner,name,currency,approval_id,supply,state,ipo_price,unsold,created) VALUES(?,?,?,?,?,?,?,?,'ACTIVE',?,?,?)")) {
                p.setString(1, symbol); p.setString(2, business.toString()); p.setString(3, account.toString()); p.setString(4, a.ownerId().toString()); p.setString(5, name); p.setString(6, currency); p.setString(7, request.toString()); p.setLong(8, supply); p.setString(9, price.toPlainString()); p.setLong(10, supply); p.setLong(11, System.currentTimeMillis()); p.executeUpdate();
            }
            // Ensures escrow exists so BUY orders on this listing have somewhere to reserve into;
            // the audit records the staff member and fixed supply.
            FinancialLedger.system(c, ESCROW, "PB-COMPANY-ESCROW", null); bank.audit(c, staff, "COMPANY APPROVE " + symbol + " business=" + business + " fixed-supply=" + supply + " currency=" + currency); return company(c, symbol);
        });
    }

    /**
     * A missing order throws "Share order not found", which place matches by message to tell a new
     * request from a replay.
     */
    private java.util.Map<String,String> order(java.sql.Connection c, UUID id) throws SQLException {
        try (var p = c.prepareStatement("SELECT * FROM company_orders WHERE id=?")) { p.setString(1, id.toString()); try (var r = p.executeQuery()) { if (!r.next()) throw new IllegalArgumentException("Share order not found"); return FinancialLedger.row(r); } }
    }
    /**
     * A player with no position row for the ticker holds 0 shares.
     */
    private long quantity(java.sql.Connection c, String ticker, UUID actor) throws SQLException {
        try (var p = c.prepareStatement("SELECT quantity FROM company_positions WHERE ticker=? AND owner=?")) { p.setString(1, ticker); p.setString(2, actor.toString()); try (var r = p.executeQuery()) { return r.next() ? r.getLong(1) : 0; } }
    }
    /**
     * Applies a signed change and writes the absolute result back through an upsert. Example:
     * holding 5, add(-7) gives -2 and throws; Math.addExact throws ArithmeticException on long
     * overflow before the range check is reached.
     */
    private void add(java.sql.Connection c, String ticker, UUID actor, long quantity) throws SQLException {
        long current = quantity(c, ticker, actor); long next = Math.addExact(current, quantity);
        if (next < 0 || next > 1_000_000_000L) throw new IllegalArgumentException("Insufficient shares or position overflow");
        try (var p = c.prepareStatement("INSERT INTO company_positions VALUES(?,?,?) ON CONFLICT(ticker,owner) DO UPDATE SET quantity=excluded.quantity")) { p.setString(1, ticker); p.setString(2, actor.toString()); p.setLong(3, next); p.executeUpdate(); }
    }
    /**
     * Example: 2.50 × 4 = 10.00; the total must be positive and at most Money.MAX, or the order is
     * refused.
     */
    private BigDecimal total(BigDecimal price, long quantity) { BigDecimal t = Money.requirePositive(price.multiply(BigDecimal.valueOf(quantity))); if (t.compareTo(Money.MAX) > 0) throw new IllegalArgumentException("Share order total too large"); return t; }

    public CompletableFuture<java.util.Map<String,String>> place(UUID request, UUID actor, String ticker, String side, long quantity, BigDecimal price, long expires) {
        ticker = ticker.toUpperCase(Locale.ROOT); side = side.toUpperCase(Locale.ROOT); Money.requirePositive(price);
        // An expiry of 0 asks for the default lifetime; any other value must lie in the future.
        if (!List.of("BUY","SELL","IPO").contains(side) || quantity < 1 || quantity > 1_000_000_000L || price.compareTo(new BigDecimal("1000000000.00")) > 0 || (expires != 0 && expires <= System.currentTimeMillis())) throw new IllegalArgumentException("Invalid share order");
        String symbol = ticker, orderSide = side;
        // The reserve amount is computed before the database call, so a too-large total fails
        // synchronously.
        BigDecimal amount = total(price, quantity);
        return bank.sql(c -> {
            // A stored order with this request id is returned only when actor, ticker, side,
            // quantity and price text match; the expiry is compared only when one was given, since
            // a 0 was turned into a concrete time on first insert.
            try { var old = order(c, request); if (!old.get("actor").equals(actor.toString()) || !old.get("ticker").equals(symbol) || !old.get("side").equals(orderSide) || Long.parseLong(old.get("quantity")) != quantity || !old.get("price").equals(price.toPlainString()) || (expires != 0 && Long.parseLong(old.get("expires")) != expires)) throw new IllegalArgumentException("idempotency-conflict"); return old; }
            catch (IllegalArgumentException missing) { if (!missing.getMessage().equals("Share order not found")) throw missing; }
            // The listing must be tradable and the player's brokerage currency must equal the
            // listing currency.
            var listing = company(c, symbol); active(c, listing); currency(c, actor, listing.get("currency"));
            // No single order may exceed the listing's whole supply.
            if (quantity > Long.parseLong(listing.get("supply"))) throw new IllegalArgumentException("Quantity exceeds fixed supply");
            // The count is taken before this order is inserted, so a player can hold at most 20
            // open orders.
            try (var p = c.prepareStatement("SELECT COUNT(*) FROM company_orders WHERE actor=? AND state='OPEN'")) { p.setString(1, actor.toString()); try (var r = p.executeQuery()) { r.next(); if (r.getInt(1) >= 20) throw new IllegalArgumentException("At most 20 open company orders per player"); } }
            // BUY moves the full reserve from the player's cash into escrow under a key derived
            // from the request id, refusing while that cash account has a pending operation. SELL
            // takes the shares out of the position now so they cannot be offered twice. IPO checks
            // ownership, then lowers unsold by the quantity.
            if (orderSide.equals("BUY")) { if (bank.pending(c, cash(actor))) throw new IllegalArgumentException("busy"); FinancialLedger.move(bank, c, FinancialLedger.key("company:reserve:" + request), actor, cash(actor), ESCROW, amount, "COMPANY BUY RESERVE " + request); }
            else if (orderSide.equals("SELL")) add(c, symbol, actor, -quantity); else { owner(c, listing, actor); long unsold = Long.parseLong(listing.get("unsold")); if (quantity > unsold) throw new IllegalArgumentException("IPO exceeds remaining fixed issuer supply"); try (var p = c.prepareStatement("UPDATE companies SET unsold=unsold-? WHERE ticker=?")) { p.setLong(1, quantity); p.setString(2, symbol); p.executeUpdate(); } }
            // Quantity and remaining both start at the order size; with no expiry given, it
            // defaults to 24 hours (86,400,000 ms) after now.
            try (var p = c.prepareStatement("INSERT INTO company_orders VALUES(?,?,?,?,?,?,?,'OPEN',?,?)")) { p.setString(1, request.toString()); p.setString(2, symbol); p.setString(3, actor.toString()); p.setString(4, orderSide); p.setLong(5, quantity); p.setLong(6, quantity); p.setString(7, price.toPlainString()); p.setLong(8, System.currentTimeMillis()); p.setLong(9, expires == 0 ? System.currentTimeMillis() + 86_400_000L : expires); p.executeUpdate(); }
            // Matching runs after the insert so the new order can fill at once; the row returned
            // below already reflects those fills.
            match(c, request);
            // The audit line records the limit price, not the prices at which fills executed.
            bank.audit(c, actor.toString(), "COMPANY ORDER " + request + " " + symbol + " " + orderSide + " " + quantity + " @" + price); return order(c, request);
        });
    }

    /**
     * SQL evaluates the SET expressions against the old row, so the CASE compares the old
     * remaining with the fill: remaining 5 filled by 5 becomes 0 and FILLED, filled by 3 becomes 2
     * and stays OPEN. Updating anything but exactly one row throws, which catches an order already
     * closed or short on quantity.
     */
    private void reduce(java.sql.Connection c, UUID order, long quantity) throws SQLException {
        try (var p = c.prepareStatement("UPDATE company_orders SET remaining=remaining-?,state=CASE WHEN remaining=? THEN 'FILLED' ELSE 'OPEN' END WHERE id=? AND state='OPEN' AND remaining>=?")) { p.setLong(1, quantity); p.setLong(2, quantity); p.setString(3, order.toString()); p.setLong(4, quantity); if (p.executeUpdate() != 1) throw new SQLException("Share order conflict"); }
    }
    private void match(java.sql.Connection c, UUID incoming) throws SQLException {
        // The new order is the taker; the orders it may trade against are the resting makers.
        var taker = order(c, incoming); boolean buying = taker.get("side").equals("BUY"); List<UUID> opposite = new ArrayList<>();
        // Candidates are open, unexpired orders on the same ticker from other actors, so a player
        // never trades with themselves. A buyer sees SELL and IPO orders cheapest first and a
        // seller sees BUY orders dearest first; ties go to the older order, then to id. At most
        // 500 are read, and the text price is cast to REAL only for sorting.
        String sql = "SELECT id FROM company_orders WHERE ticker=? AND state='OPEN' AND actor<>? AND expires>? AND " + (buying ? "side IN ('SELL','IPO')" : "side='BUY'") + " ORDER BY CAST(price AS REAL) " + (buying ? "ASC" : "DESC") + ",created,id LIMIT 500";
        try (var p = c.prepareStatement(sql)) { p.setString(1, taker.get("ticker")); p.setString(2, taker.get("actor")); p.setLong(3, System.currentTimeMillis()); try (var r = p.executeQuery()) { while (r.next()) opposite.add(UUID.fromString(r.getString(1))); } }
        for (UUID id : opposite) {
            // The taker is reloaded each pass because reduce changes its remaining; once it is no
            // longer OPEN the loop stops.
            taker = order(c, incoming); if (!taker.get("state").equals("OPEN")) break; var maker = order(c, id); BigDecimal offer = new BigDecimal(maker.get("price")), limit = new BigDecimal(taker.get("price"));
            // Candidates are sorted by price, so the first one that does not cross the taker's
            // limit ends matching.
            if (buying ? offer.compareTo(limit) > 0 : offer.compareTo(limit) < 0) break;
            var buy = buying ? taker : maker; var sell = buying ? maker : taker; UUID buyer = UUID.fromString(buy.get("actor")), seller = UUID.fromString(sell.get("actor"));
            // Trades execute at the maker's price. The buyer reserved quantity × their own limit,
            // so the difference is excess: a BUY of 10 at 5.00 reserves 50.00, fills against a
            // resting SELL at 4.00 for 40.00, and 10.00 goes back. When the buyer is the maker,
            // the offer is their own price and the excess is 0. The fill id includes both
            // remaining counts, so each partial fill between the same two orders gets its own key.
            long quantity = Math.min(Long.parseLong(buy.get("remaining")), Long.parseLong(sell.get("remaining"))); BigDecimal amount = total(offer, quantity), excess = total(new BigDecimal(buy.get("price")), quantity).subtract(amount); UUID fill = FinancialLedger.key("company:fill:" + buy.get("id") + ":" + sell.get("id") + ":" + buy.get("remaining") + ":" + sell.get("remaining"));
            // The listing is checked again on each fill. IPO proceeds go to the listing's business
            // account; a normal sale pays into the seller's brokerage cash.
            var sellerListing = company(c, buy.get("ticker")); active(c, sellerListing); UUID recipient = sell.get("side").equals("IPO") ? UUID.fromString(sellerListing.get("account")) : cash(seller);
            // Throwing here leaves match and fails the whole place call, as the message says.
            if (bank.merchantBankPending(c, recipient) || bank.pending(c, recipient)) throw new IllegalArgumentException("Seller cash/account held; order not placed");
            // Pays the seller out of escrow, charged to the buyer's earlier reserve.
            FinancialLedger.move(bank, c, FinancialLedger.key("company:fill-money:" + fill), buyer, ESCROW, recipient, amount, "COMPANY TRADE " + fill);
            if (excess.signum() > 0) FinancialLedger.move(bank, c, FinancialLedger.key("company:price-improvement:" + fill), buyer, ESCROW, cash(buyer), excess, "COMPANY PRICE IMPROVEMENT " + fill);
            // The seller's shares already left their position (SELL) or unsold (IPO) when the
            // order was placed, so only the buyer's position grows here.
            add(c, buy.get("ticker"), buyer, quantity); reduce(c, UUID.fromString(buy.get("id")), quantity); reduce(c, UUID.fromString(sell.get("id")), quantity);
            // The fill record keeps the execution price and total, which is what history later
            // reports.
            try (var p = c.prepareStatement("INSERT INTO company_fills VALUES(?,?,?,?,?,?,?,?,?,?)")) { p.setString(1, fill.toString()); p.setString(2, buy.get("id")); p.setString(3, sell.get("id")); p.setString(4, buy.get("ticker")); p.setString(5, buyer.toString()); p.setString(6, seller.toString()); p.setLong(7, quantity); p.setString(8, offer.toPlainString()); p.setString(9, amount.toPlainString()); p.setLong(10, System.currentTimeMillis()); p.executeUpdate(); }
        }
    }

    private java.util.Map<String,String> cancel(java.sql.Connection c, UUID request, UUID actor, boolean expired) throws SQLException {
        // A null actor, used by expiry, skips the ownership check; an order that is already closed
        // is returned unchanged, so repeated cancels move nothing.
        var row = order(c, request); if (actor != null && !row.get("actor").equals(actor.toString())) throw new IllegalArgumentException("no-permission"); if (!row.get("state").equals("OPEN")) return row;
        UUID owner = UUID.fromString(row.get("actor")); long remaining = Long.parseLong(row.get("remaining"));
        // Only the unfilled remainder is undone. Example: BUY of 10 at 5.00 with 4 filled refunds
        // 6 × 5.00 = 30.00 from escrow to cash; SELL gives the remaining shares back to the
        // seller; IPO adds them back to unsold.
        if (row.get("side").equals("BUY")) FinancialLedger.move(bank, c, FinancialLedger.key("company:cancel:" + request), owner, ESCROW, cash(owner), total(new BigDecimal(row.get("price")), remaining), "COMPANY ORDER CANCEL " + request);
        else if (row.get("side").equals("SELL")) add(c, row.get("ticker"), owner, remaining); else { try (var p = c.prepareStatement("UPDATE companies SET unsold=unsold+? WHERE ticker=?")) { p.setLong(1, remaining); p.setString(2, row.get("ticker")); p.executeUpdate(); } }
        // Expiry and cancellation undo the same holds and differ only in the final state.
        try (var p = c.prepareStatement("UPDATE company_orders SET state=? WHERE id=?")) { p.setString(1, expired ? "EXPIRED" : "CANCELLED"); p.setString(2, request.toString()); p.executeUpdate(); }
        bank.audit(c, owner.toString(), "COMPANY CANCEL " + request + " remaining=" + remaining); return order(c, request);
    }
    /**
     * Passing the actor means only the order's owner can cancel it here.
     */
    public CompletableFuture<java.util.Map<String,String>> cancel(UUID request, UUID actor) { return bank.sql(c -> cancel(c, request, actor, false)); }
    /**
     * Picks up to batch open orders past now, those never attempted first and then the least
     * recently attempted, then the earliest expiry. Each is cancelled in its own bank.sql call,
     * strictly one after another; handle turns a failure into a value, so one bad order does not
     * stop the rest. A recovery row then stores the attempt time and the error text, empty on
     * success, and the count grows only on success.
     */
    public CompletableFuture<Integer> expire(long now, int batch) { return bank.sql(c -> { List<UUID> ids = new ArrayList<>(); try (var p = c.prepareStatement("SELECT o.id FROM company_orders o LEFT JOIN company_order_recovery r ON r.id=o.id WHERE o.state='OPEN' AND o.expires<=? ORDER BY COALESCE(r.attempted,0),o.expires LIMIT ?")) { p.setLong(1, now); p.setInt(2, batch); try (var r = p.executeQuery()) { while (r.next()) ids.add(UUID.fromString(r.getString(1))); } } return ids; }).thenCompose(ids -> { CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0); for (UUID id : ids) chain = chain.thenCompose(count -> bank.sql(c -> cancel(c, id, null, true)).handle((row, error) -> error).thenCompose(error -> bank.sql(c -> { try (var p = c.prepareStatement("INSERT INTO company_order_recovery VALUES(?,?,?) ON CONFLICT(id) DO UPDATE SET attempted=excluded.attempted,error=excluded.error")) { p.setString(1, id.toString()); p.setLong(2, System.currentTimeMillis()); p.setString(3, error == null ? "" : error.toString()); p.executeUpdate(); } return count + (error == null ? 1 : 0); }))); return chain; });
    }

    /**
     * The book lists open, unexpired orders by age rather than price, capped at 500.
     */
    public CompletableFuture<List<java.util.Map<String,String>>> book(String ticker) { return bank.sql(c -> { List<java.util.Map<String,String>> rows = new ArrayList<>(); try (var p = c.prepareStatement("SELECT id,ticker,side,remaining,price,created,expires FROM company_orders WHERE ticker=? AND state='OPEN' AND expires>? ORDER BY created,id LIMIT 500")) { p.setString(1, ticker.toUpperCase(Locale.ROOT)); p.setLong(2, System.currentTimeMillis()); try (var r = p.executeQuery()) { while (r.next()) rows.add(FinancialLedger.row(r)); } } return rows; }); }
    /**
     * A null actor or ticker removes that filter through the "? IS NULL OR" pattern; the recovery
     * column carries the last expiry error for the order, or an empty string.
     */
    public CompletableFuture<List<java.util.Map<String,String>>> orders(UUID actor, String ticker) { return bank.sql(c -> { List<java.util.Map<String,String>> rows = new ArrayList<>(); try (var p = c.prepareStatement("SELECT o.*,COALESCE(r.error,'') AS recovery FROM company_orders o LEFT JOIN company_order_recovery r ON r.id=o.id WHERE (? IS NULL OR actor=?) AND (? IS NULL OR ticker=?) ORDER BY created DESC LIMIT 200")) { p.setString(1, actor == null ? null : actor.toString()); p.setString(2, actor == null ? null : actor.toString()); p.setString(3, ticker == null ? null : ticker.toUpperCase(Locale.ROOT)); p.setString(4, ticker == null ? null : ticker.toUpperCase(Locale.ROOT)); try (var r = p.executeQuery()) { while (r.next()) rows.add(FinancialLedger.row(r)); } } return rows; }); }
    /**
     * Combines fills in which the actor bought or sold with dividends the actor paid or on tickers
     * they now hold or have open SELL orders for; 100 newest rows. The eleven parameters are bound
     * in placeholder order, with owner and symbol each reused.
     */
    public CompletableFuture<List<java.util.Map<String,String>>> history(UUID actor, String ticker) { return bank.sql(c -> { List<java.util.Map<String,String>> rows = new ArrayList<>(); try (var p = c.prepareStatement("SELECT id,'TRADE' AS type,ticker,total,ts,buyer AS actor,seller AS counterparty,quantity,price FROM company_fills WHERE (? IS NULL OR buyer=? OR seller=?) AND (? IS NULL OR ticker=?) UNION ALL SELECT id,'DIVIDEND',ticker,total,ts,actor,'',0,'' FROM company_dividends WHERE (? IS NULL OR actor=? OR ticker IN (SELECT ticker FROM company_positions WHERE owner=? AND quantity>0 UNION SELECT ticker FROM company_orders WHERE actor=? AND side='SELL' AND state='OPEN')) AND (? IS NULL OR ticker=?) ORDER BY ts DESC LIMIT 100")) { String owner = actor == null ? null : actor.toString(), symbol = ticker == null ? null : ticker.toUpperCase(Locale.ROOT); p.setString(1, owner); p.setString(2, owner); p.setString(3, owner); p.setString(4, symbol); p.setString(5, symbol); p.setString(6, owner); p.setString(7, owner); p.setString(8, owner); p.setString(9, owner); p.setString(10, symbol); p.setString(11, symbol); try (var r = p.executeQuery()) { while (r.next()) rows.add(FinancialLedger.row(r)); } } return rows; }); }
    /**
     * Total quantity counts held shares plus those locked in open SELL orders; available is only
     * the held part, which is all a new SELL can use.
     */
    public CompletableFuture<List<java.util.Map<String,String>>> positions(UUID actor) { return bank.sql(c -> { List<java.util.Map<String,String>> rows = new ArrayList<>(); try (var p = c.prepareStatement("SELECT ticker,SUM(quantity) AS quantity FROM (SELECT ticker,quantity FROM company_positions WHERE owner=? UNION ALL SELECT ticker,remaining AS quantity FROM company_orders WHERE actor=? AND side='SELL' AND state='OPEN') GROUP BY ticker HAVING SUM(quantity)>0 ORDER BY ticker")) { p.setString(1, actor.toString()); p.setString(2, actor.toString()); try (var r = p.executeQuery()) { while (r.next()) { var row = new LinkedHashMap<>(FinancialLedger.row(r)); row.put("available", Long.toString(quantity(c, row.get("ticker"), actor))); rows.add(row); } } } return rows; }); }
    public CompletableFuture<Void> state(String ticker, String next, String staff, String reason) {
        // Only ACTIVE, PAUSED and CLOSED are accepted, and a non-blank reason of at most 160
        // characters is required.
        if (!Arrays.asList("ACTIVE","PAUSED","CLOSED").contains(next) || reason.trim().isEmpty() || reason.length() > 160) throw new IllegalArgumentException("Explicit company state/reason required");
        // CLOSED is final. Closing needs no open orders, no held positions and unsold equal to
        // supply, meaning every share issued has come back to the issuer.
        return bank.sql(c -> { var row = company(c, ticker); if (row.get("state").equals("CLOSED")) throw new IllegalArgumentException("Closed listings cannot reopen or mint shares"); if (next.equals("CLOSED")) { try (var p = c.prepareStatement("SELECT 1 FROM company_orders WHERE ticker=? AND state='OPEN' UNION ALL SELECT 1 FROM company_positions WHERE ticker=? AND quantity>0")) { p.setString(1, row.get("ticker")); p.setString(2, row.get("ticker")); try (var r = p.executeQuery()) { if (r.next()) throw new IllegalArgumentException("Cancel orders and acquire/retire distributed shares before closing"); } } if (Long.parseLong(row.get("unsold")) != Long.parseLong(row.get("supply"))) throw new IllegalArgumentException("Outstanding shareholder interests cannot be erased"); } try (var p = c.prepareStatement("UPDATE companies SET state=? WHERE ticker=?")) { p.setString(1, next); p.setString(2, row.get("ticker")); p.executeUpdate(); } bank.audit(c, staff, "COMPANY " + next + " " + ticker + " " + reason); return null; });
    }
    /**
     * The listing owner hands shares from their own position back to the unsold pool.
     */
    public CompletableFuture<Void> retire(UUID request, UUID actor, String ticker, long quantity) {
        // Rejected before any database work, so the error reaches the caller directly.
        if (quantity < 1) throw new IllegalArgumentException("Positive quantity required");
        // A retirement already stored under this request id is a no-op if it matches and a
        // conflict otherwise; add throws if the owner holds fewer shares than requested.
        return bank.sql(c -> { var row = company(c, ticker); owner(c, row, actor); try (var p = c.prepareStatement("SELECT * FROM company_retirements WHERE id=?")) { p.setString(1, request.toString()); try (var r = p.executeQuery()) { if (r.next()) { if (!r.getString("ticker").equals(row.get("ticker")) || !r.getString("actor").equals(actor.toString()) || r.getLong("quantity") != quantity) throw new IllegalArgumentException("idempotency-conflict"); return null; } } } add(c, row.get("ticker"), actor, -quantity); try (var p = c.prepareStatement("UPDATE companies SET unsold=unsold+? WHERE ticker=?")) { p.setLong(1, quantity); p.setString(2, row.get("ticker")); p.executeUpdate(); } try (var p = c.prepareStatement("INSERT INTO company_retirements VALUES(?,?,?,?,?)")) { p.setString(1, request.toString()); p.setString(2, row.get("ticker")); p.setString(3, actor.toString()); p.setLong(4, quantity); p.setLong(5, System.currentTimeMillis()); p.executeUpdate(); } bank.audit(c, actor.toString(), "COMPANY RETIRE " + row.get("ticker") + " " + quantity + " receipt=" + request); return null; });
    }
    public CompletableFuture<java.util.Map<String,String>> dividend(UUID request, UUID actor, String ticker, BigDecimal value, String currency) {
        // The amount must be positive before any database work starts.
        BigDecimal amount = Money.requirePositive(value); return bank.sql(c -> {
            // Only the owner of an active listing may pay, and only in the listing's currency.
            var row = company(c, ticker); owner(c, row, actor); active(c, row); if (!row.get("currency").equals(currency)) throw new IllegalArgumentException("Dividend currency unavailable");
            // A replay returns the stored dividend row if actor, ticker and total text match.
            try (var p = c.prepareStatement("SELECT * FROM company_dividends WHERE id=?")) { p.setString(1, request.toString()); try (var r = p.executeQuery()) { if (r.next()) { var old = FinancialLedger.row(r); if (!old.get("actor").equals(actor.toString()) || !old.get("ticker").equals(row.get("ticker")) || !old.get("total").equals(amount.toPlainString())) throw new IllegalArgumentException("idempotency-conflict"); return old; } } }
            // The business account must have no pending operation and hold at least the whole
            // dividend.
            UUID source = UUID.fromString(row.get("account")); if (bank.pending(c, source) || bank.account(c, source).balance().compareTo(amount) < 0) throw new IllegalArgumentException("Business dividend funds are unavailable");
            SortedMap<String, Long> owners = new TreeMap<>();
            // Eligible holders include shares locked in open SELL orders. Unsold shares are not
            // counted, so the issuer's own stock earns nothing. The TreeMap sorts owners by id
            // string, which fixes who receives the leftover cents.
            try (var p = c.prepareStatement("SELECT owner,SUM(quantity) FROM (SELECT owner,quantity FROM company_positions WHERE ticker=? UNION ALL SELECT actor AS owner,remaining AS quantity FROM company_orders WHERE ticker=? AND side='SELL' AND state='OPEN') GROUP BY owner HAVING SUM(quantity)>0")) { p.setString(1, row.get("ticker")); p.setString(2, row.get("ticker")); try (var r = p.executeQuery()) { while (r.next()) owners.put(r.getString(1), r.getLong(2)); } }
            long distributed = 0; for (long shares : owners.values()) distributed = Math.addExact(distributed, shares); if (distributed == 0) throw new IllegalArgumentException("No distributed shares eligible for a dividend");
            // longValueExact throws if the amount has more than two decimals: 1.005 becomes 100.5
            // cents and is refused.
            long cents = amount.movePointRight(2).longValueExact(), left = cents; Map<String, Long> payouts = new LinkedHashMap<>();
            // Each holder gets the floor of cents × shares ÷ distributed, computed in BigInteger
            // so the product cannot overflow. Example: 10.00 over A with 1 share and B with 2
            // gives 333 and 666 cents, leaving 1.
            for (var e : owners.entrySet()) { long pay = BigInteger.valueOf(cents).multiply(BigInteger.valueOf(e.getValue())).divide(BigInteger.valueOf(distributed)).longValueExact(); payouts.put(e.getKey(), pay); left -= pay; }
            // hand out the rounding remainder one cent per shareholder in owner order
            for (String shareholder : payouts.keySet()) { if (left <= 0) break; payouts.put(shareholder, payouts.get(shareholder) + 1); left--; }
            // Zero payouts are skipped. Every paid holder must have a brokerage account in the
            // dividend currency, or the whole dividend fails; each transfer's key combines request
            // and receiver.
            for (var e : payouts.entrySet()) if (e.getValue() > 0) { UUID receiver = UUID.fromString(e.getKey()); currency(c, receiver, currency); FinancialLedger.move(bank, c, FinancialLedger.key("company:dividend:" + request + ":" + receiver), actor, source, cash(receiver), BigDecimal.valueOf(e.getValue(), 2), "COMPANY DIVIDEND " + row.get("ticker") + " " + request); }
            try (var p = c.prepareStatement("INSERT INTO company_dividends VALUES(?,?,?,?,?)")) { p.setString(1, request.toString()); p.setString(2, row.get("ticker")); p.setString(3, actor.toString()); p.setString(4, amount.toPlainString()); p.setLong(5, System.currentTimeMillis()); p.executeUpdate(); }
            bank.audit(c, actor.toString(), "COMPANY DIVIDEND " + row.get("ticker") + " " + amount + " " + request);
            // The shareholder count includes holders whose share rounded to zero.
            java.util.Map<String,String> out = new LinkedHashMap<>(); out.put("id", request.toString()); out.put("total", amount.toPlainString()); out.put("shareholders", Integer.toString(payouts.size())); return out;
        });
    }

    /**
     * State comes from the matching merchant order and is NONE when none exists; newest rows come
     * first by rowid, at most 200.
     */
    public CompletableFuture<List<java.util.Map<String,String>>> fundings(UUID actor) { return bank.sql(c -> { List<java.util.Map<String,String>> out = new ArrayList<>(); try (var p = c.prepareStatement("SELECT f.*,COALESCE(m.state,'NONE') AS state FROM company_fundings f LEFT JOIN merchant_orders m ON m.id=f.id AND m.merchant='StockMarketLite' WHERE (? IS NULL OR f.actor=?) ORDER BY f.rowid DESC LIMIT 200")) { p.setString(1, actor == null ? null : actor.toString()); p.setString(2, actor == null ? null : actor.toString()); try (var r = p.executeQuery()) { while (r.next()) out.add(FinancialLedger.row(r)); } } return out; }); }
    /**
     * Staff either cancel the merchant order or rerun fundCard with the stored actor, card and
     * amount; either way the given currency must equal the one recorded.
     */
    public CompletableFuture<java.util.Map<String,String>> recoverFunding(UUID receipt, boolean cancel, String currency, String staff) { return bank.sql(c -> { try (var p = c.prepareStatement("SELECT * FROM company_fundings WHERE id=?")) { p.setString(1, receipt.toString()); try (var r = p.executeQuery()) { if (!r.next()) throw new IllegalArgumentException("Company funding receipt not found"); var row = FinancialLedger.row(r); if (!row.get("currency").equals(currency)) throw new IllegalArgumentException("Restore original funding currency"); bank.audit(c, staff, "COMPANY FUNDING " + (cancel ? "CANCEL " : "RESUME ") + receipt); return row; } } }).thenCompose(row -> cancel ? new MerchantStorage(bank).cancel("StockMarketLite", receipt) : fundCard(receipt, UUID.fromString(row.get("actor")), UUID.fromString(row.get("card")), new BigDecimal(row.get("amount")), currency)); }
    /**
     * Opens the brokerage account, sets up the merchant, reserves the card payment, records the
     * funding row, captures it, then credits cash. Each step is a separate call chained on the
     * last, so a rerun with the same request resumes through the steps already done.
     */
    public CompletableFuture<java.util.Map<String,String>> fundCard(UUID request, UUID actor, UUID card, BigDecimal amount, String currency) {
        Money.requirePositive(amount); return cashAccount(actor, currency).thenCompose(ignored -> new MerchantStorage(bank).initialize("StockMarketLite")).thenCompose(ignored -> new MerchantStorage(bank).reserve("StockMarketLite", request, actor, card, amount, false, "Company brokerage cash funding", false))
            .thenCompose(ignored -> bank.sql(c -> { try (var p = c.prepareStatement("INSERT OR IGNORE INTO company_fundings VALUES(?,?,?,?,?)")) { p.setString(1, request.toString()); p.setString(2, actor.toString()); p.setString(3, card.toString()); p.setString(4, amount.toPlainString()); p.setString(5, currency); p.executeUpdate(); } try (var p = c.prepareStatement("SELECT * FROM company_fundings WHERE id=?")) { p.setString(1, request.toString()); try (var r = p.executeQuery()) { if (!r.next() || !r.getString("actor").equals(actor.toString()) || !r.getString("card").equals(card.toString()) || !r.getString("amount").equals(amount.toPlainString()) || !r.getString("currency").equals(currency)) throw new IllegalArgumentException("idempotency-conflict"); } } return null; }))
            .thenCompose(ignored -> new MerchantStorage(bank).capture("StockMarketLite", request, false)).thenCompose(ignored -> bank.sql(c -> {
                // Once the credit transfer exists the receipt is returned at once, so a rerun
                // after success never credits twice.
                UUID tx = FinancialLedger.key("company:card-funding:" + request); if (bank.transaction(c, tx).isPresent()) return Map.of("receipt", request.toString());
                // The merchant order must be a captured PAY that matches actor, card and amount
                // before any cash moves.
                var receipt = new MerchantStorage(bank).order(c, "StockMarketLite", request); if (!receipt.get("actor").equals(actor.toString()) || !receipt.get("card").equals(card.toString()) || !receipt.get("amount").equals(amount.toPlainString()) || !receipt.get("direction").equals("PAY") || !receipt.get("state").equals("CAPTURED")) throw new IllegalArgumentException("Card funding is not captured or does not match");
                // Cash comes from the merchant's pool account and goes to the player's brokerage
                // account, after a currency check and a pending check.
                currency(c, actor, currency); if (bank.pending(c, cash(actor))) throw new IllegalArgumentException("busy"); FinancialLedger.move(bank, c, tx, actor, MerchantStorage.pool("StockMarketLite"), cash(actor), amount, "COMPANY CARD FUND " + request);
                // Moves the merchant order from CAPTURED to COMPLETED; any other starting state
                // updates no row and throws.
                try (var p = c.prepareStatement("UPDATE merchant_orders SET state='COMPLETED',updated_at=? WHERE id=? AND merchant='StockMarketLite' AND state='CAPTURED'")) { p.setLong(1, System.currentTimeMillis()); p.setString(2, request.toString()); if (p.executeUpdate() != 1) throw new SQLException("Funding receipt conflict"); } return Map.of("receipt", request.toString());
            }));
    }
}
