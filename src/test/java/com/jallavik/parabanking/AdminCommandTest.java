/*
 * Drives the staff /parabank commands from the console and from a player's menus, and checks the
 * text of each reply. The tests open an account, then rename, adjust, freeze or close it, and read
 * back the account, history, audit and stats output. Helpers from the test base (join, run, fund,
 * click, expect, await) supply the players, commands and menu clicks. One test checks that a
 * staged adjustment can be confirmed only by the sender that staged it, and only once.
 */
package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;
import stubserver.StubServer;

/** Jobs H1, H3, H5, H7-H11: the /parabank staff commands and the staff account menus. */
class AdminCommandTest extends BankingTestBase {
    /**
     * Asserts that the reply contains the part and shows the whole reply if it does not. It
     * returns the reply so checks can be chained, as on the audit line.
     */
    private String has(String reply, String part) { assertTrue(reply.contains(part), reply); return reply; }

    @Test void staffOpenRenameAdjustAndReview() {
        join("alice");
        // The regex keeps the first word after the "[Bank] " prefix, which is the new account's
        // number; (?s) lets the .* tail run across line breaks.
        String number = has(run("console", "/parabank open alice checking"), "CHECKING ACTIVE, balance 0.00").replaceAll("(?s)^\\[Bank\\] (\\S+).*", "$1");
        has(run("console", "/parabank rename " + number + " Main till"), "Updated.");
        // The reply echoes the amount at two places, so 100 becomes 100.00, together with the
        // reason text.
        has(run("console", "/parabank balance alice ADD 100 opening float"), "ADD 100.00 on " + number + " (balance 0.00, reason: opening float)");
        // SET replaces the balance, and 250.5 is shown afterwards as 250.50.
        fund("alice", "SET 250.5");
        has(run("console", "/parabank account alice"), "balance 250.50, owner " + StubServer.uuidFor("alice") + ", name Main till");
        has(run("console", "/parabank accounts alice"), number + " CHECKING ACTIVE, balance 250.50");
        has(run("console", "/parabank history " + number), "ADMIN_ADJUSTMENT 250.50, COMPLETED");
        has(has(run("console", "/parabank audit"), "CONSOLE RENAME"), "CONSOLE OPEN");
        has(run("console", "/parabank stats"), "Total deposits 250.50");
        // A trailing 0 is refused with the usage text.
        has(run("console", "/parabank accounts alice 0"), "Usage");
    }

    /** Amount checks, and a confirmation that only its own sender can use, once. */
    @Test void balanceAdjustmentRules() {
        StubPlayer alice = join("alice");
        run("console", "/parabank open alice checking");
        // Zero and exponent notation such as 1e5 are both refused as invalid amounts.
        for (String bad : new String[] {"ADD 0", "ADD 1e5"}) has(run("console", "/parabank balance alice " + bad + " why"), "Invalid amount");
        has(run("console", "/parabank balance alice DOUBLE 5 why"), "Usage");
        String id = stageAdjustment("alice REMOVE 50 too much");
        // alice cannot confirm the console's staged removal. The console's confirm then fails
        // because the new account holds 0, which is below 50. That attempt uses the confirmation
        // up, so a second try reports it as expired.
        has(run("alice", "/parabank confirm " + id), "expired or is not yours");
        expect("console", "/parabank confirm " + id, "balance is too low");
        has(run("console", "/parabank confirm " + id), "expired or is not yours");
        // SET accepts 0, which ADD refuses.
        stageAdjustment("alice SET 0 zero is allowed for SET");
        alice.deny("parabanking.admin.balance");
        // Without the balance node alice is refused, even though the target account is her own.
        has(run("alice", "/parabank balance alice ADD 5 why"), "permission");
    }

    @Test void statusChangesNeedConfirmToCloseAndAnEmptyAccount() {
        join("alice");
        run("console", "/parabank open alice checking");
        has(run("console", "/parabank status alice FROZEN"), "Updated.");
        has(run("console", "/parabank account alice"), "CHECKING FROZEN");
        // Closing needs a trailing CONFIRM and a zero balance; once the account is closed, a
        // return to ACTIVE is refused.
        has(run("console", "/parabank status alice CLOSED"), "needs CONFIRM");
        fund("alice", "1");
        has(run("console", "/parabank status alice CLOSED CONFIRM"), "Empty the account");
        fund("alice", "SET 0");
        has(run("console", "/parabank status alice CLOSED CONFIRM"), "Updated.");
        has(run("console", "/parabank account alice"), "CHECKING CLOSED");
        has(run("console", "/parabank status alice ACTIVE"), "not available");
    }

    /** H1 and the permission nodes: console without words gets info; each action asks for its own node. */
    @Test void infoAndPermissionNodes() {
        // With no arguments the console gets the plugin's info line.
        has(run("console", "/parabank"), "Bank plugin 14-FIX1 economy ");
        StubPlayer alice = join("alice");
        // Each staff action checks its own node: denying reconcile blocks pending, and denying the
        // base admin node blocks stats.
        alice.deny("parabanking.admin.reconcile");
        has(run("alice", "/parabank pending"), "permission");
        alice.deny("parabanking.admin");
        has(run("alice", "/parabank stats"), "permission");
    }

    /** H11, H9 and H5 from the menus: accounts list, account, amount, confirm, history, back, freeze. */
    @Test void adminMenusAdjustABalance() {
        join("alice");
        String number = run("console", "/parabank open alice checking").replaceAll("(?s)^\\[Bank\\] (\\S+).*", "$1");
        // The staff menu shows the account as a chest in slot 10. The clicks that follow open the
        // account, the amount chooser, an ADD of 100.00 and its confirmation.
        expect("alice", "/parabank", "\n  10 CHEST \"" + number + "\" | Owner: alice | Type: CHECKING | Balance: 0.00 | Status: ACTIVE | Click to manage");
        click("alice", 10, "Menu \"Account " + number);
        click("alice", 29, "Menu \"Choose an amount");
        click("alice", 21, "ADD 100.00 on " + number);
        click("alice", 21, "COMPLETED");
        // The click reply alone does not prove the balance was stored, so the account is read back
        // until it shows 100.
        await(() -> plugin.accounts().target(number).join().balance().intValue() == 100);
        expect("alice", "/parabank account " + number, "Menu \"Account " + number);
        // Slot 24 shows the history entry as paper and slot 48 leads back to the account menu.
        // Slot 19 asks to set the account FROZEN and slot 21 confirms it.
        click("alice", 24, "PAPER \"ADMIN_ADJUSTMENT 100.00\"");
        click("alice", 48, "Menu \"Account " + number);
        click("alice", 19, "Set account " + number + " FROZEN");
        click("alice", 21, "Updated.");
        await(() -> plugin.accounts().target(number).join().status().name().equals("FROZEN"));
    }
}
