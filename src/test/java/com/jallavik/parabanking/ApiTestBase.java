package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.api.CommerceLinkApi;
import com.jallavik.parabanking.transaction.TransactionPolicy;
import com.jallavik.parabanking.transaction.TransactionState;
import com.jallavik.parabanking.transaction.TransactionType;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.plugin.Plugin;

import stubserver.StubServer;

/** Helpers for the API tests: errors of calls, accounts, money, cards and linked businesses. */
abstract class ApiTestBase extends BankingTestBase {
    /**
     * A fixed 64-character value; the same one goes to both prepare and activate.
     */
    static final String FP = "ab".repeat(32);

    /** The innermost error message of a call, whether it throws at once or fails its future; "ok" when it succeeds. */
    String error(Supplier<? extends CompletableFuture<?>> call) {
        Throwable e;
        // Waiting for isDone before join keeps join from blocking. A throw from call.get() itself
        // lands in the same catch.
        try { CompletableFuture<?> f = call.get(); await(f::isDone); f.join(); return "ok"; } catch (RuntimeException x) { e = x; }
        while (e.getCause() != null) e = e.getCause();
        return e.getMessage();
    }

    static UUID id(String player) { return StubServer.uuidFor(player); }

    UUID open(String player, AccountType type) { return get(plugin.accounts().openPersonal(id(player), type)).id(); }

    void add(UUID account, String amount) {
        // Fresh random ids on each call mean two seeds are never taken as a replay of one request.
        assertEquals(TransactionState.COMPLETED, get(plugin.engine().execute(UUID.randomUUID(), UUID.randomUUID(), TransactionType.ADMIN_ADJUSTMENT,
                account, null, new BigDecimal(amount), false, TransactionPolicy.admin("ADD", "test", "seed"))).state());
    }

    /**
     * The cap of 8 matches the default of cards.max-per-player.
     */
    UUID card(String player, UUID account, String limit) { return get(plugin.storage().issueCard(id(player), account, new BigDecimal(limit), 8)).id; }

    /**
     * A fresh business of the owner linked to a commerce business through CommerceLinkApi with the given opening
     * balance and the owner's daily limit; returns the commerce business id and its account.
     */
    UUID[] link(Plugin commerce, String owner, String slug, String opening, String limit) {
        // business is a fresh commerce id, separate from the bank account id that createBusiness
        // returns.
        UUID account = get(plugin.storage().createBusiness(id(owner), slug, 5, new BigDecimal("1000.00"))).account.id(), business = UUID.randomUUID();
        CommerceLinkApi api = plugin.commerceLinkApi();
        UUID migration = UUID.randomUUID();
        get(api.prepare(commerce, null, migration, business, account, id(owner), new BigDecimal(opening), id(owner) + "=OWNER:" + limit, FP, "cutover"));
        // Activation repeats the migration id and FP from prepare.
        assertEquals("ACTIVE", get(api.activate(commerce, null, business, migration, FP)).get("state"));
        return new UUID[] {business, account};
    }
}
