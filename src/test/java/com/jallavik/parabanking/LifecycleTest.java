/*
 * Restarts, joins, reloads and shuts down the plugin on the stub server, and checks what survives
 * each step. A restart must keep accounts, balances, NPC bindings and ATM blocks. A transaction
 * left pending locks its account until staff reconcile it, and reconciling restores the status the
 * account had before. A checking account opens on join only after a reload turns auto-create on.
 * Shutdown closes open menus and stops storage. savingsWith seeds balances with an
 * ADMIN_ADJUSTMENT through the transaction engine, so test money goes through the same settlement
 * as player operations.
 */
package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.storage.PresentationStorage;
import com.jallavik.parabanking.transaction.TransactionPolicy;
import com.jallavik.parabanking.transaction.TransactionType;

import java.io.File;
import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;
import stubserver.StubServer;

/** Jobs A2-A4 (restart, join, shutdown) and H2 reload. */
class LifecycleTest extends BankingTestBase {
    /**
     * Opens a savings account for the player and adds amount to it with an admin ADD adjustment. A
     * fresh random uuid is used for each transaction.
     */
    private BankAccount savingsWith(String player, String amount) {
        BankAccount account = get(plugin.accounts().openPersonal(StubServer.uuidFor(player), AccountType.SAVINGS));
        get(plugin.engine().execute(UUID.randomUUID(), new UUID(0, 0), TransactionType.ADMIN_ADJUSTMENT, account.id(), null, new BigDecimal(amount), false, TransactionPolicy.admin("ADD", "test", "seed")));
        return account;
    }

    /** A2: accounts, balances, NPC bindings and ATM blocks written before a restart are there after it. */
    @Test void restartKeepsAccountsBalancesAndBindings() {
        StubPlayer alice = join("alice");
        BankAccount savings = savingsWith("alice", "125.50");
        // The NPC uuid is random, so finding it in the npc list after restart shows the binding
        // was read back from storage.
        UUID npc = UUID.randomUUID();
        get(new PresentationStorage(plugin.storage()).bind(npc, 7, "cards", "test"));
        run("alice", "/bank select savings");
        server.block(3, 64, 3, Material.IRON_BLOCK);
        // Turns the iron block placed at 3,64,3 into an ATM named lobby; alice has already
        // selected her savings account.
        run("alice", "/parabank atm create lobby");
        server.use(alice, 3, 64, 3);
        // Waits for the reply to the first use before restarting, so that step has finished first.
        await(() -> server.messages("alice").stream().anyMatch(l -> l.contains("Updated.")));
        restart();
        StubPlayer back = join("alice");
        server.tp(back, 3, 65, 3);
        server.use(back, 3, 64, 3);
        // After restart, using the same block opens the ATM menu, so the block binding survived.
        await(() -> back.openTop() != null);
        assertEquals("Menu \"ATM lobby\" (54 slots)", server.menu("alice").get(0));
        // 125.50 is the amount seeded before the restart.
        assertTrue(run("console", "/parabank account " + savings.accountNumber()).contains("SAVINGS ACTIVE, balance 125.50, owner " + StubServer.uuidFor("alice")));
        assertTrue(run("console", "/parabank npc list").contains("NPC " + npc + " opens menu cards"));
    }

    /** A2: a transaction left PENDING locks its account at the next start until staff reconcile it (H4, H6). */
    @Test void pendingTransactionLocksItsAccountUntilReconciled() {
        join("alice");
        BankAccount savings = savingsWith("alice", "40");
        // Freezing first lets the test check that reconciling restores FROZEN rather than ACTIVE.
        run("console", "/parabank status " + savings.id() + " FROZEN");
        // Writes a transaction in its PREPARED phase without settling it, leaving it PENDING
        // across the restarts below.
        UUID stuck = UUID.randomUUID();
        get(plugin.storage().prepare(stuck, new UUID(0, 0), TransactionType.ADMIN_ADJUSTMENT, savings.id(), null, new BigDecimal("5"), "INTERNAL", false, TransactionPolicy.admin("ADD", "test", "stuck")));
        restart();
        restart(); // a second start keeps FROZEN, not LOCKED, as the status to give back
        // The startup log counts the one stuck transaction.
        await(() -> server.log().stream().anyMatch(l -> l.contains("1 pending transactions")));
        // The balance stays at 40 because the pending 5 has not been applied.
        assertTrue(run("console", "/parabank account " + savings.id()).contains("SAVINGS LOCKED, balance 40"));
        assertTrue(run("console", "/parabank pending").contains("Transaction " + stuck));
        assertTrue(run("console", "/parabank transaction " + stuck).contains("ADMIN_ADJUSTMENT 5, PENDING, phase PREPARED"));
        assertTrue(run("console", "/parabank transaction " + UUID.randomUUID()).contains("not found"));
        // Staff cannot change the status while the account is held for the pending transaction.
        assertTrue(run("console", "/parabank status " + savings.id() + " ACTIVE").contains("Please wait"));
        // PENDING is not accepted as an outcome and gets the usage text; the next call shows the
        // confirm word works in lower case.
        assertTrue(run("console", "/parabank reconcile " + stuck + " PENDING CONFIRM x").contains("Usage"));
        assertTrue(run("console", "/parabank reconcile " + stuck + " COMPLETED confirm checked wallet").contains("COMPLETED"));
        // Completing the transaction applies the 5, giving 45.00, and gives back the FROZEN status
        // saved before the lock.
        assertTrue(run("console", "/parabank account " + savings.id()).contains("SAVINGS FROZEN, balance 45.00"));
        // A second reconcile of a settled transaction is refused.
        assertTrue(run("console", "/parabank reconcile " + stuck + " FAILED CONFIRM again").contains("already settled"));
        assertTrue(run("console", "/parabank pending").contains("Nothing to show"));
    }

    /** A3: a join records the name; a checking account opens at join only once reload turns auto-create on (H2). */
    @Test void joinRecordsNameAndAutoCreatesCheckingAfterReload() throws Exception {
        join("alice");
        assertTrue(run("console", "/parabank open alice savings").contains("SAVINGS ACTIVE"));
        // With auto-create still off, alice has savings but no checking account.
        assertTrue(run("console", "/parabank account alice:checking").contains("not found"));
        // Overwrites the config with auto-create on; the reload applies it without a restart, so
        // bob's later join opens checking.
        writeConfig(new File(work, "plugins/ParaBanking"), "accounts:\n  auto-create-checking: true\n");
        assertTrue(run("console", "/parabank reload").contains("Configuration reloaded."));
        join("bob");
        await(() -> balance("bob", AccountType.CHECKING) != null);
        assertTrue(run("console", "/parabank account bob").contains("CHECKING ACTIVE, balance 0"));
    }

    /** A4: shutdown closes open menus, then the storage refuses further work. */
    @Test void shutdownClosesMenusAndStorage() {
        StubPlayer alice = join("alice");
        expect("alice", "/bank", "Menu \"Bank");
        server.shutdown();
        assertNull(alice.openTop());
        // After shutdown, a storage call completes exceptionally and join rethrows.
        assertThrows(Exception.class, () -> plugin.storage().pendingTransactions().join());
        // Shutdown must not log any SEVERE line.
        assertEquals(0, server.log().stream().filter(l -> l.contains("SEVERE")).count());
        // Clears the field because this server has already been shut down here.
        server = null;
    }
}
