package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.*;

import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.transaction.TransactionType;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;

import stubserver.StubServer;

/** Rules of personal banking: amounts and limits, one operation per player and cooldown, request ids, refusals. */
class BankRulesTest extends BankingTestBase {
    @Override protected void configure(File data) throws IOException { writeConfig(data, "transactions:\n  request-cooldown-ms: 0\n"); }

    void open(String name, String... types) {
        join(name);
        for (String t : types) runFor(name, "/bank open " + t, "is open");
    }

    String later(String line, String text) {
        try { Thread.sleep(260); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        return runFor("alice", line, text);
    }

    String bal(String name, AccountType type) { return PersonalBankingTest.bal(this, name, type); }

    @Test void amountsArePositiveWithTwoDecimalsAndWithinTheMaximum() {
        open("alice", "checking");
        open("bob", "checking");
        fund("alice", "100");
        // Refused amounts are answered at once and start no cooldown.
        for (String bad : List.of("0", "-5", "1.005", "1e3", "12,5", "9999999999999"))
            assertTrue(run("alice", "/bank transfer bob " + bad).endsWith("Invalid amount. Use a positive number with up to two decimals, e.g. 25.50."), bad);
        assertTrue(runFor("alice", "/bank transfer bob 1.5", "TRANSFER").contains("TRANSFER 1.50: COMPLETED"));
        plugin.getConfig().set("transactions.max-amount", "50.00");
        assertTrue(later("/bank transfer bob 50.01", "Invalid").contains("Invalid amount"));
        assertTrue(later("/bank transfer bob 50", "TRANSFER").contains("TRANSFER 50.00: COMPLETED"));
        plugin.getConfig().set("transactions.max-amount", "0");
        assertTrue(later("/bank transfer bob 1", "Invalid").contains("Invalid amount"));
        assertEquals("48.50", bal("alice", AccountType.CHECKING));
        assertEquals("51.50", bal("bob", AccountType.CHECKING));
    }

    @Test void oneOperationAtATimeAndACooldownOnMoney() throws InterruptedException {
        open("alice", "checking", "savings");
        fund("alice", "10");
        server.dispatch(server.player("alice"), "/bank balance");
        String second = runFor("alice", "/bank accounts", "balance 10.00");
        assertTrue(second.startsWith("[Bank] Please wait") && !second.contains("SAVINGS"), second);
        // A failed operation frees the player too.
        assertTrue(runFor("alice", "/bank close checking", "Empty").contains("Empty the account"));
        assertTrue(runFor("alice", "/bank balance", "balance").contains("balance 10.00"));
        // Money requests wait for the cooldown after the last one; other requests do not.
        plugin.getConfig().set("transactions.request-cooldown-ms", 1500);
        assertTrue(runFor("alice", "/bank move savings 1", "TRANSFER").contains("COMPLETED"));
        assertTrue(runFor("alice", "/bank accounts", "SAVINGS").contains("balance 1.00"));
        assertTrue(run("alice", "/bank move savings 1").startsWith("[Bank] Please wait"));
        Thread.sleep(1500);
        assertTrue(runFor("alice", "/bank move savings 1", "TRANSFER").contains("COMPLETED"));
        assertEquals("2.00", bal("alice", AccountType.SAVINGS));
    }

    @Test void aRequestIdMovesMoneyOnce() {
        open("alice", "checking", "savings");
        open("bob", "checking");
        fund("alice", "100");
        String id = UUID.randomUUID().toString();
        assertTrue(later("/bank move savings 10 checking " + id, "TRANSFER").contains("TRANSFER 10.00: COMPLETED"));
        assertTrue(later("/bank move savings 10 checking " + id, "TRANSFER").contains("TRANSFER 10.00: COMPLETED"));
        assertTrue(later("/bank move savings 11 checking " + id, "already").contains("That request ID was already used for a different request."));
        assertEquals("10.00", bal("alice", AccountType.SAVINGS));
        // Through the engine: a retry while the first runs joins it; one with other values is refused.
        UUID tx = UUID.randomUUID(), alice = StubServer.uuidFor("alice");
        UUID from = plugin.accounts().personal(alice, AccountType.CHECKING).join().orElseThrow().id();
        UUID to = plugin.accounts().personal(StubServer.uuidFor("bob"), AccountType.CHECKING).join().orElseThrow().id();
        CompletableFuture<BankTransaction> first = plugin.engine().execute(tx, alice, TransactionType.TRANSFER, from, to, new BigDecimal("5"), false);
        assertSame(first, plugin.engine().execute(tx, alice, TransactionType.TRANSFER, from, to, new BigDecimal("5.00"), false));
        CompletionException conflict = assertThrows(CompletionException.class, () -> plugin.engine().execute(tx, alice, TransactionType.TRANSFER, from, to, new BigDecimal("6"), false).join());
        assertEquals("idempotency-conflict", conflict.getCause().getMessage());
        BankTransaction done = first.join(), again = plugin.engine().execute(tx, alice, TransactionType.TRANSFER, from, to, new BigDecimal("5"), false).join();
        assertEquals(done.createdAt(), again.createdAt());
        assertEquals("5.00", bal("bob", AccountType.CHECKING));
        assertEquals("85.00", bal("alice", AccountType.CHECKING));
    }

    @Test void refusedTransfersAndMovesMoveNothing() {
        open("alice", "checking", "savings");
        open("bob", "checking");
        fund("alice", "20");
        assertTrue(later("/bank transfer bob 20.01", "too low").contains("The account balance is too low."));
        assertTrue(later("/bank move savings 25", "too low").contains("The account balance is too low."));
        assertTrue(later("/bank transfer alice 1", "own accounts").contains("Use /bank move"));
        assertTrue(later("/bank transfer nobody 1", "not found").contains("That target was not found"));
        runFor("bob", "/bank close checking", "closed");
        assertTrue(later("/bank transfer bob 1", "not available").contains("That account is not available"));
        assertEquals(2, runFor("alice", "/bank transactions", "ADMIN").split("\n").length);
        assertEquals("20.00", bal("alice", AccountType.CHECKING));
        assertEquals("0.00", bal("alice", AccountType.SAVINGS));
        open("carol", "checking");
        assertTrue(later("/bank transfer carol 20", "TRANSFER").contains("TRANSFER 20.00: COMPLETED"));
        assertEquals("0.00", bal("alice", AccountType.CHECKING));
    }
}
