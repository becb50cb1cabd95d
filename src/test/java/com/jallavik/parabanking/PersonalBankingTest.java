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

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import stubserver.StubServer;

/** Jobs B1-B6 and B9-B14: personal banking through /bank, its dashboard menu and tab completion. */
class PersonalBankingTest extends BankingTestBase {
    @Override protected void configure(File data) throws IOException { writeConfig(data, "transactions:\n  request-cooldown-ms: 0\n"); }

    static String bal(BankingTestBase t, String name, AccountType type) {
        return t.plugin.accounts().personal(StubServer.uuidFor(name), type).join().map(a -> a.balance().toPlainString()).orElse("none");
    }

    static String number(BankingTestBase t, String name, AccountType type) {
        return t.plugin.accounts().personal(StubServer.uuidFor(name), type).join().orElseThrow().accountNumber();
    }

    /** Opens the given accounts for a joined player (waiting for each reply). */
    void open(String name, String... types) {
        join(name);
        for (String t : types) assertTrue(runFor(name, "/bank open " + t, "is open").contains("is open"));
    }

    /** Money requests a little apart, past the 250 ms minimum cooldown. */
    String money(String who, String line, String text) {
        try { Thread.sleep(260); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        return runFor(who, line, text);
    }

    List<String> menuAfter(Runnable action, String title) {
        action.run();
        await(() -> server.menu("alice").get(0).contains(title));
        return server.menu("alice");
    }

    List<String> click(int slot, String title) {
        try { Thread.sleep(250); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        return menuAfter(() -> server.click(server.player("alice"), slot, ClickType.LEFT), title);
    }

    @Test void b1DashboardOpensFromBankAndGui() {
        join("alice");
        List<String> menu = menuAfter(() -> server.dispatch(server.player("alice"), "/bank"), "Bank - CHECKING");
        assertTrue(menu.stream().anyMatch(l -> l.startsWith("  12 CHEST \"Checking account\" | Number: Not opened")), menu.toString());
        server.call(() -> { server.player("alice").closeInventory(); return null; });
        assertTrue(menuAfter(() -> server.dispatch(server.player("alice"), "/bank gui"), "Bank - CHECKING").size() > 40);
    }

    @Test void b2HelpForHelpAndUnknownWords() {
        join("alice");
        assertTrue(run("alice", "/bank help").contains("/bank transfer <target> <amount>"));
        assertTrue(run("alice", "/bank frobnicate").contains("[Bank] Bank commands"));
    }

    @Test void b3OpenCheckingBySelectionAndSavings() {
        join("alice");
        assertTrue(runFor("alice", "/bank open", "is open").matches("\\[Bank] Your checking account PB\\d{12} is open\\."));
        assertTrue(runFor("alice", "/bank open savings", "is open").contains("Your savings account PB"));
        assertEquals("0.00", bal(this, "alice", AccountType.SAVINGS));
        assertTrue(runFor("alice", "/bank open checking", "already").contains("That account already exists."));
        assertTrue(run("alice", "/bank open business").contains("Unknown account type"));
    }

    @Test void b4SelectChangesTheDefaultAccount() {
        open("alice", "checking");
        assertTrue(runFor("alice", "/bank select savings", "no").contains("You have no"));
        runFor("alice", "/bank open savings", "is open");
        assertTrue(runFor("alice", "/bank select savings", "selected").contains("SAVINGS is now your selected account."));
        assertTrue(runFor("alice", "/bank balance", "balance").contains("[Bank] SAVINGS PB"));
        assertTrue(run("alice", "/bank select").contains("Usage:"));
    }

    @Test void b5BalanceAndAccounts() {
        open("alice", "checking");
        fund("alice", "100");
        String n = number(this, "alice", AccountType.CHECKING);
        assertTrue(runFor("alice", "/bank balance", "balance").contains("CHECKING " + n + " balance 100.00 (ACTIVE)"));
        assertTrue(runFor("alice", "/bank balance savings", "no").contains("You have no"));
        String all = runFor("alice", "/bank accounts", "checking/savings");
        assertTrue(all.contains("CHECKING " + n + " balance 100.00") && all.contains("You have no checking/savings account"), all);
    }

    @Test void b6CloseOnlyEmptyAccounts() {
        open("alice", "checking", "savings");
        fund(number(this, "alice", AccountType.SAVINGS), "5");
        assertTrue(runFor("alice", "/bank close savings", "Empty").contains("Empty the account before closing it."));
        assertTrue(runFor("alice", "/bank close checking", "closed").contains("Your CHECKING account is closed."));
        assertTrue(runFor("alice", "/bank balance checking", "CLOSED").contains("balance 0.00 (CLOSED)"));
        assertTrue(run("alice", "/bank close").contains("Usage:"));
    }

    @Test void b9TransferToNameNumberTypeAndBusiness() {
        open("alice", "checking");
        open("bob", "checking", "savings");
        assertTrue(runFor("bob", "/bank business create shop", "Business updated").contains("Business updated"));
        fund("alice", "100");
        assertTrue(money("alice", "/bank transfer bob 10", "TRANSFER").contains("TRANSFER 10.00: COMPLETED"));
        money("alice", "/bank transfer bob:savings 5", "TRANSFER");
        money("alice", "/bank transfer " + number(this, "bob", AccountType.CHECKING) + " 3.50", "TRANSFER");
        String r = money("alice", "/bank transfer business:shop 2", "TRANSFER");
        assertTrue(r.startsWith("[Bank] Request submitted (ID ") && r.contains("COMPLETED"), r);
        assertEquals("79.50", bal(this, "alice", AccountType.CHECKING));
        assertEquals("13.50", bal(this, "bob", AccountType.CHECKING));
        assertEquals("5.00", bal(this, "bob", AccountType.SAVINGS));
        assertEquals("2.00", plugin.storage().business("shop", null).join().account.balance().toPlainString());
    }

    @Test void b10MoveBetweenOwnAccounts() {
        open("alice", "checking", "savings");
        fund("alice", "50");
        assertTrue(money("alice", "/bank move savings 20", "TRANSFER").contains("TRANSFER 20.00: COMPLETED"));
        money("alice", "/bank move checking 5 savings", "TRANSFER");
        assertEquals("35.00", bal(this, "alice", AccountType.CHECKING));
        assertEquals("15.00", bal(this, "alice", AccountType.SAVINGS));
    }

    @Test void b11TransactionPages() {
        open("alice", "checking");
        fund("alice", "42");
        String h = runFor("alice", "/bank transactions", "ADMIN");
        assertTrue(h.startsWith("[Bank] Transactions, page 1") && h.contains("ADMIN_ADJUSTMENT 42.00 COMPLETED"), h);
        assertTrue(runFor("alice", "/bank transactions 2", "Nothing").contains("Transactions, page 2\n[Bank] Nothing to show."));
        assertTrue(run("alice", "/bank transactions 0").contains("Usage:"));
    }

    @Test void b12MenuRoutesOpenTheirMenus() {
        join("alice");
        for (String route : plugin.presentation().menuNames()) {
            server.call(() -> { server.player("alice").closeInventory(); return null; });
            server.dispatch(server.player("alice"), "/bank menu " + route);
            await(() -> server.player("alice").openTop() != null);
        }
        assertTrue(server.messages("alice").isEmpty(), server.messages("alice").toString());
        assertTrue(run("alice", "/bank menu nowhere").contains("/bank menu <dashboard|cards"));
        server.player("alice").deny("parabanking.admin");
        assertTrue(run("alice", "/bank menu admin-loans").contains("You don't have permission"));
    }

    @Test void b13DashboardButtons() {
        join("alice");
        menuAfter(() -> server.dispatch(server.player("alice"), "/bank"), "Bank - CHECKING");
        click(12, ""); // closes the menu and opens checking
        await(() -> server.messages("alice").stream().anyMatch(m -> m.contains("Your checking account PB")));
        UUID account = plugin.accounts().personal(server.player("alice").getUniqueId(), AccountType.CHECKING).join().orElseThrow().id();
        for (int i = 0; i < 15; i++) plugin.engine().execute(UUID.randomUUID(), new UUID(0, 0), TransactionType.ADMIN_ADJUSTMENT, account, null,
                new BigDecimal(i + 1), false, TransactionPolicy.admin("ADD", "test", "seed")).join();
        menuAfter(() -> server.dispatch(server.player("alice"), "/bank"), "Bank - CHECKING");
        assertTrue(server.menu("alice").stream().anyMatch(l -> l.contains("Balance: 120.00")));
        assertTrue(click(20, "Choose deposit amount").stream().anyMatch(l -> l.startsWith("  19 GOLD_NUGGET \"10\"")));
        assertTrue(click(19, "Confirm deposit 10").stream().anyMatch(l -> l.startsWith("  21 LIME_CONCRETE \"Confirm deposit of 10\"")));
        server.wallets.set(server.player("alice").getUniqueId(), new BigDecimal("25.00"));
        click(21, "");
        await(() -> server.messages("alice").stream().anyMatch(m -> m.contains("DEPOSIT 10.00: COMPLETED")));
        assertEquals("130.00", bal(this, "alice", AccountType.CHECKING));
        assertEquals(0, new BigDecimal("15").compareTo(server.wallets.balance(server.player("alice").getUniqueId())));
        menuAfter(() -> server.dispatch(server.player("alice"), "/bank"), "Bank - CHECKING");
        List<String> page1 = click(32, "History - page 1");
        assertTrue(page1.stream().anyMatch(l -> l.startsWith("  53 ARROW \"Next page\"")), page1.toString());
        List<String> page2 = click(53, "History - page 2");
        assertTrue(page2.stream().anyMatch(l -> l.startsWith("  11 PAPER \"ADMIN_ADJUSTMENT 1.00\"")), page2.toString());
        assertTrue(page2.stream().anyMatch(l -> l.startsWith("  45 ARROW \"Previous page\"")));
        click(48, "Bank - CHECKING");
        click(34, "Your cards");
        menuAfter(() -> server.dispatch(server.player("alice"), "/bank"), "Bank - CHECKING");
        click(24, "");
        await(() -> server.messages("alice").stream().anyMatch(m -> m.contains("Transfer with /bank transfer")));
    }

    @Test void b14TabCompletion() {
        join("alice");
        assertEquals(19, server.tabComplete(server.player("alice"), "/bank ").size());
        assertEquals(List.of("transfer", "transactions"), server.tabComplete(server.player("alice"), "/bank tr"));
        assertEquals(List.of("admin-loans"), server.tabComplete(server.player("alice"), "/bank menu admin-l"));
        assertEquals(List.of("savings"), server.tabComplete(server.player("alice"), "/bank move s"));
        assertEquals(List.of("checking", "savings"), server.tabComplete(server.player("alice"), "/bank transfer bob 5 "));
        assertEquals(List.of("TRANSFER"), server.tabComplete(server.player("alice"), "/bank payments create t"));
        assertEquals(List.of("balance", "business"), server.tabComplete(server.player("alice"), "/parabank b"));
        server.player("alice").deny("parabanking.admin");
        assertEquals(List.of(), server.tabComplete(server.player("alice"), "/parabank b"));
    }
}
