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
    /**
     * A zero cooldown still leaves the minimum wait on money requests, which expectAfterCooldown
     * sleeps past.
     */
    @Override protected void configure(File data) throws IOException { writeConfig(data, "transactions:\n  request-cooldown-ms: 0\n"); }

    @Test void amountsArePositiveWithTwoDecimalsAndWithinTheMaximum() {
        joinWithAccounts("alice", "checking");
        joinWithAccounts("bob", "checking");
        fund("alice", "100");
        // Refused amounts are answered at once and start no cooldown: zero, not two decimals, over Money.MAX.
        for (String bad : List.of("0", "1.005", "9999999999999"))
            assertTrue(run("alice", "/bank transfer bob " + bad).endsWith("Invalid amount. Use a positive number with up to two decimals, e.g. 25.50."), bad);
        // The refused attempts above started no cooldown, so this transfer needs no pause; 1.5
        // comes back scaled to 1.50.
        expect("alice", "/bank transfer bob 1.5", "TRANSFER 1.50: COMPLETED");
        // The limit is set on the running config with no reload, and the next request already
        // keeps to it: 50.01 is refused and exactly 50 passes.
        plugin.getConfig().set("transactions.max-amount", "50.00");
        expectAfterCooldown("alice", "/bank transfer bob 50.01", "Invalid amount");
        expectAfterCooldown("alice", "/bank transfer bob 50", "TRANSFER 50.00: COMPLETED");
        // A maximum of 0 refuses even 1, so zero does not switch the limit off.
        plugin.getConfig().set("transactions.max-amount", "0");
        expectAfterCooldown("alice", "/bank transfer bob 1", "Invalid amount");
        // 100 - 1.50 - 50.00 leaves 48.50 for alice, and bob has 1.50 + 50.00 = 51.50.
        assertEquals("48.50", balance("alice", AccountType.CHECKING));
        assertEquals("51.50", balance("bob", AccountType.CHECKING));
    }

    @Test void oneOperationAtATimeAndACooldownOnMoney() throws IOException {
        joinWithAccounts("alice", "checking", "savings");
        fund("alice", "10");
        // Sent without waiting, so this balance request is still in progress when the next command
        // arrives.
        server.dispatch(server.player("alice"), "/bank balance");
        // Waits for the first command's balance line; the reply to /bank accounts is the refusal,
        // and the absence of a SAVINGS line shows it never ran.
        String second = runFor("alice", "/bank accounts", "balance 10.00");
        assertTrue(second.startsWith("[Bank] Please wait") && !second.contains("SAVINGS"), second);
        // A failed operation frees the player too.
        assertTrue(runFor("alice", "/bank close checking", "Empty").contains("Empty the account"));
        // A balance reply arriving at all shows that the refused close cleared the busy flag.
        assertTrue(runFor("alice", "/bank balance", "balance").contains("balance 10.00"));
        // Money requests wait for the cooldown after the last one; other requests do not.
        File data = new File(work, "plugins/ParaBanking");
        // A ten-minute cooldown (600000 ms), taken up only after the console reload below.
        writeConfig(data, "transactions:\n  request-cooldown-ms: 600000\n");
        expect("console", "/parabank reload", "Configuration reloaded.");
        expect("alice", "/bank move savings 1", "TRANSFER 1.00: COMPLETED");
        // Listing accounts moves no money, so it runs during the cooldown and shows savings at
        // 1.00.
        expect("alice", "/bank accounts", "balance 1.00");
        // A second move inside the ten minutes is turned away.
        assertTrue(run("alice", "/bank move savings 1").startsWith("[Bank] Please wait"));
        writeConfig(data, "transactions:\n  request-cooldown-ms: 0\n");
        expect("console", "/parabank reload", "Configuration reloaded.");
        // After reloading with zero, the 260 ms pause is enough again.
        expectAfterCooldown("alice", "/bank move savings 1", "TRANSFER 1.00: COMPLETED");
        assertEquals("2.00", balance("alice", AccountType.SAVINGS));
    }

    @Test void aRequestIdMovesMoneyOnce() {
        joinWithAccounts("alice", "checking", "savings");
        fund("alice", "100");
        String id = UUID.randomUUID().toString();
        expectAfterCooldown("alice", "/bank move savings 10 checking " + id, "TRANSFER 10.00: COMPLETED");
        // The same id with the same values answers COMPLETED again without moving more, as the
        // 10.00 savings balance below shows; with 11 instead of 10 it is refused.
        expectAfterCooldown("alice", "/bank move savings 10 checking " + id, "TRANSFER 10.00: COMPLETED");
        expectAfterCooldown("alice", "/bank move savings 11 checking " + id, "That request ID was already used for a different request.");
        assertEquals("10.00", balance("alice", AccountType.SAVINGS));
        // Through the engine: a retry while the first runs joins it; one with other values is refused. A withdrawal
        // stays running until this test, the main thread, ticks and lets it reach the wallet.
        UUID tx = UUID.randomUUID(), alice = StubServer.uuidFor("alice");
        UUID from = UUID.fromString(sql("SELECT id FROM accounts WHERE owner_uuid=? AND account_type='CHECKING'", alice));
        // A withdrawal of 5 from checking with no target account goes to alice's wallet; it cannot
        // finish until the server ticks inside get below.
        CompletableFuture<BankTransaction> first = plugin.engine().execute(tx, alice, TransactionType.WITHDRAWAL, from, null, new BigDecimal("5"), false);
        // 5.00 and 5 count as the same amount, so the retry gets the very same future back.
        assertSame(first, plugin.engine().execute(tx, alice, TransactionType.WITHDRAWAL, from, null, new BigDecimal("5.00"), false));
        // An amount of 6 under the same id fails the returned future, and join wraps that failure
        // in CompletionException.
        CompletionException conflict = assertThrows(CompletionException.class, () -> plugin.engine().execute(tx, alice, TransactionType.WITHDRAWAL, from, null, new BigDecimal("6"), false).join());
        assertEquals("idempotency-conflict", conflict.getCause().getMessage());
        // Once the first withdrawal is done, asking again returns the stored result with the same
        // createdAt, and no second withdrawal happens.
        BankTransaction done = get(first), again = get(plugin.engine().execute(tx, alice, TransactionType.WITHDRAWAL, from, null, new BigDecimal("5"), false));
        assertEquals(done.createdAt(), again.createdAt());
        // 100 - 10 moved to savings - 5 withdrawn = 85.00, and the wallet holds the 5.00.
        assertEquals("85.00", balance("alice", AccountType.CHECKING));
        assertEquals(new BigDecimal("5.00"), server.wallets.balance(alice));
    }

    @Test void refusedTransfersAndMovesMoveNothing() {
        joinWithAccounts("alice", "checking", "savings");
        joinWithAccounts("bob", "checking");
        fund("alice", "20");
        expectAfterCooldown("alice", "/bank transfer bob 20.01", "The account balance is too low.");
        expectAfterCooldown("alice", "/bank move savings 25", "The account balance is too low.");
        expectAfterCooldown("alice", "/bank transfer alice 1", "Use /bank move");
        expectAfterCooldown("alice", "/bank transfer nobody 1", "That target was not found");
        // Bob's checking is empty, so closing it is allowed, which leaves alice a closed target.
        expect("bob", "/bank close checking", "closed");
        expectAfterCooldown("alice", "/bank transfer bob 1", "That account is not available");
        // Only two history lines, the admin funding among them, so none of the refused requests
        // was recorded.
        assertEquals(2, runFor("alice", "/bank transactions", "ADMIN").split("\n").length);
        assertEquals("20.00", balance("alice", AccountType.CHECKING));
        assertEquals("0.00", balance("alice", AccountType.SAVINGS));
        joinWithAccounts("carol", "checking");
        // Sending the whole 20.00 succeeds, so an amount equal to the balance is allowed and the
        // account may reach 0.00.
        expectAfterCooldown("alice", "/bank transfer carol 20", "TRANSFER 20.00: COMPLETED");
        assertEquals("0.00", balance("alice", AccountType.CHECKING));
    }
}
