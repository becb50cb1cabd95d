/*
 * Exercises business accounts through /bank business, the staff /parabank commands and their
 * menus. Before each test all three players open checking, alice creates acme and funds it from
 * her checking, and the business number is read from the creation reply. The tests then check
 * replies for roles, daily limits, status changes and balances, mostly as the bank itself reports
 * them.
 */
package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Business banking (jobs D1-D6): alice owns "acme", which holds 200.00 from her checking account. */
class BusinessTest extends BankingTestBase {
    /**
     * The business number as printed on creation; the staff status command addresses the business
     * by it.
     */
    String number;

    @BeforeEach void acme() {
        for (String name : new String[] {"alice", "bob", "carol"}) joinWithAccounts(name, "checking");
        fund("alice", "500");
        // With (?s) the greedy .* spans lines, so the last PBB- token in the reply is kept; with
        // no such token the whole reply would stay.
        number = expect("alice", "/bank business create acme", "Business updated.").replaceAll("(?s).*(PBB-\\S+).*", "$1");
        // The business:acme target pays the business account, leaving alice 300.00 in checking.
        expect("alice", "/bank transfer business:acme 200", "TRANSFER 200.00: COMPLETED");
    }

    @Test void createListInfoMembersHistory() {
        expect("alice", "/bank business list", "acme " + number + " balance 200.00 (ACTIVE), your role OWNER");
        expect("alice", "/bank business info acme", "acme " + number + " balance 200.00");
        expect("alice", "/bank business members acme", "alice: OWNER, daily limit 1000000000.00");
        expect("alice", "/bank business history acme", "TRANSFER 200.00 COMPLETED");
        // Names clash regardless of case.
        expect("alice", "/bank business create ACME", "already exists");
    }

    @Test void depositWithdrawAndTransfer() {
        // Wallet 100: the deposit of 30 leaves 70 and the withdrawal of 10 brings it to 80, while
        // acme goes 200 + 30 - 10 - 50 = 170 after paying bob.
        server.wallets.set(server.uuidFor("alice"), new BigDecimal("100.00"));
        expect("alice", "/bank business deposit acme 30", "DEPOSIT 30.00: COMPLETED");
        expect("alice", "/bank business withdraw acme 10", "WITHDRAWAL 10.00: COMPLETED");
        // compareTo ignores the scale of the wallet's BigDecimal.
        assertEquals(0, new BigDecimal("80").compareTo(server.wallets.balance(server.uuidFor("alice"))));
        expect("alice", "/bank business transfer acme bob 50", "TRANSFER 50.00: COMPLETED");
        expect("bob", "/bank balance", "balance 50.00");
        expect("alice", "/bank business info acme", "balance 170.00");
    }

    @Test void ownerAddsAndRemovesAMember() {
        expect("alice", "/bank business member acme bob EMPLOYEE 30 CONFIRM", "Business updated.");
        expect("bob", "/bank business members acme", "bob: EMPLOYEE, daily limit 30");
        expect("alice", "/bank business remove acme bob CONFIRM", "Business updated.");
        // Once removed, bob is refused even the info view.
        expect("bob", "/bank business info acme", "permission");
    }

    @Test void rolesAndDailyLimits() {
        expect("alice", "/bank business member acme bob MANAGER 30 CONFIRM", "Business updated.");
        // No one else can be made owner, and a manager cannot change the owner's role.
        expect("alice", "/bank business member acme carol OWNER 5 CONFIRM", "owner's role cannot");
        expect("bob", "/bank business member acme alice VIEWER 5 CONFIRM", "owner's role cannot");
        // A manager may not add another manager or change his own entry, but may add a viewer.
        expect("bob", "/bank business member acme carol MANAGER 5 CONFIRM", "permission");
        expect("bob", "/bank business member acme bob EMPLOYEE 99 CONFIRM", "permission");
        expect("bob", "/bank business member acme carol VIEWER 5 CONFIRM", "Business updated.");
        // A viewer can neither move money nor change members.
        expect("carol", "/bank business transfer acme alice 1", "permission");
        expect("carol", "/bank business member acme bob VIEWER 5 CONFIRM", "permission");
        // A member limit above the 1000000000.00 maximum is refused.
        expect("alice", "/bank business member acme carol EMPLOYEE 1000000000.01 CONFIRM", "Invalid amount");
        expect("bob", "/bank business transfer acme alice 20", "TRANSFER 20.00: COMPLETED");
        // 20.00 already spent plus 10.01 would pass 30; exactly 10 brings the day to 30 and is
        // allowed, so the limit is inclusive.
        expect("bob", "/bank business transfer acme alice 10.01", "over your daily limit");
        expect("bob", "/bank business transfer acme alice 10", "TRANSFER 10.00: COMPLETED");
    }

    @Test void ownerFreezesActivatesAndCloses() {
        expect("alice", "/bank business status acme FROZEN CONFIRM", "Business updated.");
        expect("alice", "/bank business transfer acme bob 5", "not available");
        expect("alice", "/bank business status acme ACTIVE CONFIRM", "Business updated.");
        // Closing needs an empty account; moving out all 200.00 allows it.
        expect("alice", "/bank business status acme CLOSED CONFIRM", "Empty the account");
        expect("alice", "/bank business transfer acme bob 200", "TRANSFER 200.00: COMPLETED");
        expect("alice", "/bank business status acme CLOSED CONFIRM", "Business updated.");
        expect("alice", "/bank business info acme", "balance 0.00 (CLOSED)");
    }

    @Test void staffFreezeAndManagersHoldTheOwnerOut() {
        expect("alice", "/bank business member acme bob MANAGER 30 CONFIRM", "Business updated.");
        expect("bob", "/bank business status acme FROZEN CONFIRM", "permission");
        // Staff freeze acme by its number from the console.
        expect("console", "/parabank status " + number + " FROZEN", "Updated.");
        // Even the owner cannot lift a staff freeze.
        expect("alice", "/bank business status acme ACTIVE CONFIRM", "permission");
    }

    @Test void menusChangeAMembersRole() {
        expect("alice", "/bank business member acme bob EMPLOYEE 30 CONFIRM", "Business updated.");
        expect("alice", "/bank business", "10 EMERALD_BLOCK \"acme\"");
        click("alice", 10, "Business acme");
        String members = click("alice", 30, "acme members");
        // Reads bob's slot from the menu line ending in his quoted name; if no line matches, the
        // whole text is kept and parseInt throws.
        int slot = Integer.parseInt(members.replaceAll("(?s).*\n *(\\d+) \\S+ \"bob\".*", "$1"));
        click("alice", slot, "Member bob");
        // The first click on slot 21 picks VIEWER and the second confirms it.
        click("alice", 21, "Role VIEWER");
        click("alice", 21, "Business updated.");
        // The role changes while the daily limit of 30 stays.
        expect("alice", "/bank business members acme", "bob: VIEWER, daily limit 30");
    }

    @Test void staffCommandsAndMenu() {
        expect("console", "/parabank business list", "acme " + number + " balance 200.00 (ACTIVE), your role ADMIN");
        expect("console", "/parabank business account acme", "acme " + number);
        expect("console", "/parabank business member acme bob EMPLOYEE 10 CONFIRM", "Business updated.");
        expect("alice", "/bank business members acme", "bob: EMPLOYEE, daily limit 10");
        expect("console", "/parabank business remove acme bob CONFIRM", "Business updated.");
        assertTrue(!expect("alice", "/bank business members acme", "alice: OWNER").contains("bob"));
        // Carol, who is not a member, opens the staff list of all businesses and acme from it.
        expect("carol", "/parabank business", "All businesses - page 1");
        click("carol", 10, "Business acme");
    }
}
