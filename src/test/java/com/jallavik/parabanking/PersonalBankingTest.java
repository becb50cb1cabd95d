/*
 * Checks personal banking through the /bank command. It covers opening, selecting, closing and
 * listing checking and savings accounts, and transfers to names, numbers, account types and
 * businesses. It also covers moves between a player's own accounts, transaction pages, the
 * dashboard menu and tab completion. Menu output is matched as text lines of slot, material and
 * quoted name, and clicks are given by slot number. number reads an account number straight from
 * the accounts table.
 */
package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.*;

import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.transaction.TransactionPolicy;
import com.jallavik.parabanking.transaction.TransactionType;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import stubserver.StubServer;

/** Jobs B1-B6 and B9-B14: personal banking through /bank, its dashboard menu and tab completion. */
class PersonalBankingTest extends BankingTestBase {
    /**
     * A zero request cooldown lets several money requests run back to back in one test.
     */
    @Override protected void configure(File data) throws IOException { writeConfig(data, "transactions:\n  request-cooldown-ms: 0\n"); }

    /**
     * Looks up the account by the stub server's uuid for the name and by the account type.
     */
    String number(String name, AccountType type) {
        return sql("SELECT account_number FROM accounts WHERE owner_uuid=? AND account_type=?", StubServer.uuidFor(name), type);
    }

    @Test void b1DashboardOpens() {
        join("alice");
        String menu = expect("alice", "/bank", "Menu \"Bank - CHECKING");
        // Before any account is opened, slot 12 reports checking as not opened.
        assertTrue(menu.contains("\n  12 CHEST \"Checking account\" | Number: Not opened"), menu);
    }

    @Test void b2HelpForHelpAndUnknownWords() {
        join("alice");
        assertTrue(run("alice", "/bank help").contains("/bank transfer <target> <amount>"));
        assertTrue(run("alice", "/bank frobnicate").contains("[Bank] Bank commands"));
    }

    @Test void b3OpenCheckingBySelectionAndSavings() {
        join("alice");
        // With no type the command opens checking, and account numbers are PB followed by 12
        // digits.
        assertTrue(runFor("alice", "/bank open", "is open").matches("\\[Bank] Your checking account PB\\d{12} is open\\."));
        assertTrue(runFor("alice", "/bank open savings", "is open").contains("Your savings account PB"));
        assertEquals("0.00", balance("alice", AccountType.SAVINGS));
        assertTrue(runFor("alice", "/bank open checking", "already").contains("That account already exists."));
        // business is not accepted as a personal account type.
        assertTrue(run("alice", "/bank open business").contains("Unknown account type"));
    }

    @Test void b4SelectChangesTheDefaultAccount() {
        joinWithAccounts("alice", "checking");
        // Only checking exists at first, so selecting savings fails until it is opened. Once
        // selected, savings is what /bank balance reports.
        assertTrue(runFor("alice", "/bank select savings", "no").contains("You have no"));
        runFor("alice", "/bank open savings", "is open");
        assertTrue(runFor("alice", "/bank select savings", "selected").contains("SAVINGS is now your selected account."));
        assertTrue(runFor("alice", "/bank balance", "balance").contains("[Bank] SAVINGS PB"));
        assertTrue(run("alice", "/bank select").contains("Usage:"));
    }

    @Test void b5BalanceAndAccounts() {
        joinWithAccounts("alice", "checking");
        fund("alice", "100");
        String n = number("alice", AccountType.CHECKING);
        assertTrue(runFor("alice", "/bank balance", "balance").contains("CHECKING " + n + " balance 100.00 (ACTIVE)"));
        // Asking for a missing type reports it, and /bank accounts lists the open account next to
        // the note about the missing one.
        assertTrue(runFor("alice", "/bank balance savings", "no").contains("You have no"));
        String all = runFor("alice", "/bank accounts", "checking/savings");
        assertTrue(all.contains("CHECKING " + n + " balance 100.00") && all.contains("You have no checking/savings account"), all);
    }

    @Test void b6CloseOnlyEmptyAccounts() {
        joinWithAccounts("alice", "checking", "savings");
        fund(number("alice", AccountType.SAVINGS), "5");
        // Savings holds 5, so it cannot close. The empty checking account closes but still reports
        // its 0.00 balance as CLOSED.
        assertTrue(runFor("alice", "/bank close savings", "Empty").contains("Empty the account before closing it."));
        assertTrue(runFor("alice", "/bank close checking", "closed").contains("Your CHECKING account is closed."));
        assertTrue(runFor("alice", "/bank balance checking", "CLOSED").contains("balance 0.00 (CLOSED)"));
        assertTrue(run("alice", "/bank close").contains("Usage:"));
    }

    @Test void b9TransferToNameNumberTypeAndBusiness() {
        joinWithAccounts("alice", "checking");
        joinWithAccounts("bob", "checking", "savings");
        assertTrue(runFor("bob", "/bank business create shop", "Business updated").contains("Business updated"));
        fund("alice", "100");
        // alice ends at 100 - 10 - 5 - 3.50 - 2 = 79.50. A bare name and a number both reach bob's
        // checking (10 + 3.50 = 13.50), bob:savings reaches savings and business:shop reaches the
        // business account.
        expectAfterCooldown("alice", "/bank transfer bob 10", "TRANSFER 10.00: COMPLETED");
        expectAfterCooldown("alice", "/bank transfer bob:savings 5", "TRANSFER 5.00: COMPLETED");
        expectAfterCooldown("alice", "/bank transfer " + number("bob", AccountType.CHECKING) + " 3.50", "TRANSFER 3.50: COMPLETED");
        String r = expectAfterCooldown("alice", "/bank transfer business:shop 2", "TRANSFER 2.00: COMPLETED");
        assertTrue(r.startsWith("[Bank] Request submitted (ID "), r);
        assertEquals("79.50", balance("alice", AccountType.CHECKING));
        assertEquals("13.50", balance("bob", AccountType.CHECKING));
        assertEquals("5.00", balance("bob", AccountType.SAVINGS));
        assertEquals("2.00", plugin.storage().business("shop", null).join().account.balance().toPlainString());
    }

    @Test void b10MoveBetweenOwnAccounts() {
        joinWithAccounts("alice", "checking", "savings");
        fund("alice", "50");
        // move takes the target first and an optional source last. First 20 goes from checking to
        // savings, then 5 comes back from savings, leaving 35.00 and 15.00.
        expectAfterCooldown("alice", "/bank move savings 20", "TRANSFER 20.00: COMPLETED");
        expectAfterCooldown("alice", "/bank move checking 5 savings", "TRANSFER 5.00: COMPLETED");
        assertEquals("35.00", balance("alice", AccountType.CHECKING));
        assertEquals("15.00", balance("alice", AccountType.SAVINGS));
    }

    @Test void b11TransactionPages() {
        joinWithAccounts("alice", "checking");
        fund("alice", "42");
        String h = runFor("alice", "/bank transactions", "ADMIN");
        // The single 42.00 funding shows as an admin adjustment, page 2 is empty and page 0 is
        // rejected.
        assertTrue(h.startsWith("[Bank] Transactions, page 1") && h.contains("ADMIN_ADJUSTMENT 42.00 COMPLETED"), h);
        assertTrue(runFor("alice", "/bank transactions 2", "Nothing").contains("Transactions, page 2\n[Bank] Nothing to show."));
        assertTrue(run("alice", "/bank transactions 0").contains("Usage:"));
    }

    @Test void b12MenuRefusesUnknownRoutesAndAdminRoutesWithoutPermission() { // each route opening: MenuTitlesTest
        join("alice");
        assertTrue(run("alice", "/bank menu nowhere").contains("/bank menu <dashboard|cards"));
        server.player("alice").deny("parabanking.admin");
        // Denying the admin permission blocks the admin route.
        assertTrue(run("alice", "/bank menu admin-loans").contains("You don't have permission"));
    }

    @Test void b13DashboardButtons() {
        join("alice");
        expect("alice", "/bank", "Menu \"Bank - CHECKING");
        // Clicking slot 12 opens checking because none exists yet.
        click("alice", 12, "Your checking account PB"); // closes the menu and opens checking
        UUID account = UUID.fromString(sql("SELECT id FROM accounts WHERE owner_uuid=?", StubServer.uuidFor("alice")));
        // Fifteen adjustments of 1 to 15, each with a fresh request id and awaited in turn, total
        // 120.00.
        for (int i = 0; i < 15; i++) get(plugin.engine().execute(UUID.randomUUID(), new UUID(0, 0), TransactionType.ADMIN_ADJUSTMENT, account, null,
                new BigDecimal(i + 1), false, TransactionPolicy.admin("ADD", "test", "seed")));
        expect("alice", "/bank", "Balance: 120.00");
        assertTrue(click("alice", 20, "Menu \"Choose deposit amount").contains("\n  19 GOLD_NUGGET \"10\""));
        click("alice", 19, "\n  21 LIME_CONCRETE \"Confirm deposit of 10\"");
        // The wallet is set just before confirming, so the deposit of 10 takes it from 25.00 to
        // 15.00 and raises the bank balance to 130.00.
        server.wallets.set(StubServer.uuidFor("alice"), new BigDecimal("25.00"));
        click("alice", 21, "DEPOSIT 10.00: COMPLETED");
        assertEquals("130.00", balance("alice", AccountType.CHECKING));
        assertEquals(new BigDecimal("15.00"), server.wallets.balance(StubServer.uuidFor("alice")));
        expect("alice", "/bank", "Menu \"Bank - CHECKING");
        String page1 = click("alice", 32, "Menu \"History - page 1");
        // With 16 transactions, page 1 offers a next arrow at slot 53. The oldest adjustment of
        // 1.00 appears on page 2 with a previous arrow at slot 45.
        assertTrue(page1.contains("\n  53 ARROW \"Next page\""), page1);
        String page2 = click("alice", 53, "Menu \"History - page 2");
        assertTrue(page2.contains("\n  11 PAPER \"ADMIN_ADJUSTMENT 1.00\"") && page2.contains("\n  45 ARROW \"Previous page\""), page2);
        // Slot 48 returns to the dashboard, slot 34 opens cards and slot 24 answers with the
        // transfer command hint.
        click("alice", 48, "Menu \"Bank - CHECKING");
        click("alice", 34, "Menu \"Your cards");
        expect("alice", "/bank", "Menu \"Bank - CHECKING");
        click("alice", 24, "Transfer with /bank transfer");
    }

    @Test void b14TabCompletion() {
        join("alice");
        // The bare command offers 19 subcommands.
        assertEquals(19, server.tabComplete(server.player("alice"), "/bank ").size());
        assertEquals(List.of("transfer", "transactions"), server.tabComplete(server.player("alice"), "/bank tr"));
        assertEquals(List.of("admin-loans"), server.tabComplete(server.player("alice"), "/bank menu admin-l"));
        assertEquals(List.of("savings"), server.tabComplete(server.player("alice"), "/bank move s"));
        // After a target and an amount, the account types are suggested.
        assertEquals(List.of("checking", "savings"), server.tabComplete(server.player("alice"), "/bank transfer bob 5 "));
        assertEquals(List.of("TRANSFER"), server.tabComplete(server.player("alice"), "/bank payments create t"));
        assertEquals(List.of("balance", "business"), server.tabComplete(server.player("alice"), "/parabank b"));
        server.player("alice").deny("parabanking.admin");
        // Without the admin permission, /parabank completes nothing.
        assertEquals(List.of(), server.tabComplete(server.player("alice"), "/parabank b"));
    }
}
