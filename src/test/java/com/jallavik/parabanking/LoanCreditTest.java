/*
 * Drives loans, savings interest and credit lines through player and console commands, menus and
 * background runs, then checks database rows directly with sql. Each scenario starts from alice,
 * who has a checking account, and a treasury funded with 10000. Loans and credit lines are created
 * with the apply commands and approved from the console, and their ids are pulled from the reply
 * text. Disbursements and credit approvals draw on the treasury, so treasury balances follow each
 * step. Background tests move stored timestamps back and run background work until the expected
 * state appears.
 */
package com.jallavik.parabanking;

import static com.jallavik.parabanking.account.AccountType.CHECKING;
import static com.jallavik.parabanking.account.AccountType.SAVINGS;
import static com.jallavik.parabanking.storage.FinanceStorage.TREASURY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Loans and savings interest (jobs F1-F5) and credit lines (G1-G5), with the loan and credit rules. */
class LoanCreditTest extends BankingTestBase {
    /**
     * One week and one day in milliseconds, subtracted from stored timestamps to make schedules
     * fall due.
     */
    static final long WEEK = 604_800_000L, DAY = 86_400_000L;

    @Override protected void configure(File data) throws IOException {
        writeConfig(data, "credit:\n  enabled: true\nsavings-interest:\n  enabled: true\n");
    }

    /**
     * field is placed straight into the SQL text, so it must be a column name; id is bound as a
     * parameter.
     */
    String loanField(String id, String field) { return sql("SELECT " + field + " FROM loans WHERE id=?", id); }
    String lineField(String card, String field) { return sql("SELECT " + field + " FROM credit_lines WHERE card=?", card); }

    /**
     * Returns the first 36-character uuid that follows word and a space in reply, and fails
     * showing the whole reply if there is none.
     */
    static String id(String word, String reply) {
        Matcher m = Pattern.compile(word + " ([0-9a-f-]{36})").matcher(reply);
        assertTrue(m.find(), reply);
        return m.group(1);
    }

    /** alice with a checking account and a funded treasury. */
    void alice() {
        joinWithAccounts("alice", "checking");
        fund("PB-TREASURY", "10000");
    }

    /**
     * Applies as alice and returns the new loan's id, which is still PENDING.
     */
    String loan(String amount) { return id("Loan", run("alice", "/bank loans apply " + amount)); }
    String approvedLoan(String amount) {
        String id = loan(amount);
        // The disbursement is checked as amount plus ".00", so whole-number amounts must be passed
        // in.
        assertTrue(run("console", "/parabank loans approve " + id + " CONFIRM").contains("LOAN_DISBURSEMENT " + amount + ".00: COMPLETED"));
        return id;
    }
    /**
     * Applies for a credit line with the given limit and returns its card id.
     */
    String line(String limit) { return id("Credit", run("alice", "/bank credit apply " + limit + " CONFIRM")); }
    String approvedLine(String limit) {
        String card = line(limit);
        // Console approval with the reason ok must report the card ACTIVE.
        assertTrue(run("console", "/parabank credit approve " + card + " CONFIRM ok").contains(card + " ACTIVE"));
        return card;
    }

    // ---------------------------------------------------------------- F: loans and savings interest

    @Test void playerAppliesListsAndReadsLoans() {
        alice();
        String reply = run("alice", "/bank loans apply 200");
        // 200.00 at 5.00% gives a total of 210.00, paid in 4 payments of 52.50; nothing is paid
        // yet, so remaining equals total.
        assertTrue(reply.contains("PENDING: principal 200.00 at 5.00%, total 210.00, remaining 210.00; 4 payments of 52.50"), reply);
        String id = id("Loan", reply);
        assertTrue(run("alice", "/bank loans list").contains("Loan " + id));
        assertTrue(run("alice", "/bank loans info " + id).contains("Loan " + id + " PENDING"));
        join("bob");
        // bob may not read alice's loan.
        assertTrue(run("bob", "/bank loans info " + id).contains("don't have permission"));
    }

    @Test void borrowerPaysSetsAutopayAndCancels() {
        alice();
        String id = approvedLoan("200");
        // The approved loan owes 210.00; paying 10 leaves 200.00, and checking drops from the 200
        // disbursed to 190.00.
        assertTrue(run("alice", "/bank loans pay " + id + " 10").contains("LOAN_PAYMENT 10.00: COMPLETED"));
        assertEquals("200.00", loanField(id, "remaining"));
        assertEquals("190.00", balance("alice", CHECKING));
        // 200.01 is one cent over the 200.00 still owed.
        assertTrue(run("alice", "/bank loans pay " + id + " 200.01").contains("more than the loan's remaining balance"));
        assertTrue(run("alice", "/bank loans autopay " + id + " true CONFIRM").contains("Loan updated"));
        assertEquals("1", loanField(id, "auto_pay"));
        String pending = loan("100");
        assertTrue(run("alice", "/bank loans cancel " + pending + " CONFIRM").contains("Loan updated"));
        // Cancelling a loan that is still pending stores it as DENIED.
        assertEquals("DENIED", loanField(pending, "status"));
    }

    @Test void staffApprovesDeniesDefaultsListsAndShowsLoans() {
        alice();
        String a = approvedLoan("200"), b = loan("100");
        assertEquals("200.00", balance("alice", CHECKING));
        // The 200 disbursed comes out of the 10000 treasury; the pending loan b moves nothing.
        assertEquals("9800.00", balance(TREASURY));
        assertTrue(run("console", "/parabank loans deny " + b + " CONFIRM no income").contains("Loan updated"));
        assertTrue(run("console", "/parabank loans default " + a + " CONFIRM never paid").contains("Loan updated"));
        String list = run("console", "/parabank loans list");
        assertTrue(list.contains(a + " DEFAULTED") && list.contains(b + " DENIED"), list);
        // The list and info show the status change on each loan.
        assertTrue(run("console", "/parabank loans info " + a).contains(a + " DEFAULTED: principal 200.00"));
    }

    @Test void loanMenusApplyApproveAndLinkTheTreasury() {
        alice();
        expect("alice", "/bank loans", "Menu \"Your loans");
        click("alice", 40, "Menu \"Apply for a loan");
        click("alice", 20, "Menu \"Confirm"); // "Borrow 250"
        // The confirm click closes the menu, and the apply finishes afterwards, hence the await.
        click("alice", 21, "has no menu open");
        await(() -> "PENDING".equals(sql("SELECT status FROM loans WHERE principal='250.00'")));
        expect("alice", "/parabank loans", "Menu \"All loans");
        click("alice", 10, "Menu \"Loan - PENDING");
        click("alice", 20, "Menu \"Confirm"); // approve
        click("alice", 21, "has no menu open");
        // Approval disburses 250 into alice's checking account.
        await(() -> "ACTIVE".equals(sql("SELECT status FROM loans")) && "250.00".equals(balance("alice", CHECKING)));
        expect("alice", "/parabank loans", "Menu \"All loans");
        // Slot 41 of the staff loan list opens the treasury account, showing 10000 less the 250
        // lent.
        assertTrue(click("alice", 41, "Menu \"Account PB-TREASURY").contains("Balance: 9750.00"));
    }

    @Test void backgroundCollectsInstallmentsDefaultsLoansAndPaysSavingsInterest() {
        alice();
        run("alice", "/bank open savings");
        // 1000 in savings; the 1001.00 expected below is 1.00 of interest.
        fund("alice:savings", "1000");
        String collected = approvedLoan("200"), overdue = approvedLoan("100");
        run("alice", "/bank loans autopay " + collected + " true CONFIRM");
        // One installment of the first loan is due; the second loan's grace has ended; interest is due.
        sql("UPDATE loans SET approved_at=approved_at-?1,next_payment=next_payment-?1,next_retry=next_retry-?1 WHERE id=?2", WEEK, collected);
        sql("UPDATE loans SET default_at=1 WHERE id=?", overdue);
        sql("UPDATE interest_schedule SET next_at=1");
        // Autopay collects one 52.50 installment from the 210.00 owed, leaving 157.50.
        runBackgroundUntil(() -> "157.50".equals(loanField(collected, "remaining")) && "DEFAULTED".equals(loanField(overdue, "status"))
                && "1001.00".equals(balance("alice", SAVINGS)));
        // The two disbursements put 300 into checking; less the 52.50 installment, that leaves
        // 247.50.
        assertEquals("247.50", balance("alice", CHECKING));
        // Paying one installment keeps the loan ACTIVE.
        assertEquals("ACTIVE", loanField(collected, "status"));
    }

    @Test void loanEligibilityRules() throws IOException {
        // A one-hour minimum account age, 50.00 minimum checking, at most 2 open loans and 600.00
        // outstanding; the restart applies them.
        writeConfig(new File(work, "plugins/ParaBanking"), "loans:\n  minimum-account-age-seconds: 3600\n"
                + "  minimum-checking-balance: '50.00'\n  maximum-concurrent: 2\n  maximum-outstanding: '600.00'\n");
        restart();
        alice();
        String refused = "not eligible";
        // 50 is exactly the minimum balance, so only the age rule refuses the first application.
        fund("alice", "50");
        assertTrue(run("alice", "/bank loans apply 100").contains(refused)); // account younger than an hour
        // Moves the checking account's creation a day back so the age rule passes.
        sql("UPDATE accounts SET created_at=created_at-? WHERE account_type='CHECKING'", DAY);
        fund("alice", "REMOVE 0.01");
        assertTrue(run("alice", "/bank loans apply 100").contains(refused)); // balance 49.99, below 50.00
        fund("alice", "0.01");
        assertTrue(run("alice", "/bank loans apply 99.99").contains(refused)); // below loans.minimum
        // This 100 loan adds 105.00 to outstanding at 5%.
        loan("100");
        assertTrue(run("alice", "/bank loans apply 500").contains(refused)); // 105.00 + 525.00 > 600.00
        // 300 adds 315.00, bringing outstanding to 420.00 and open loans to two.
        loan("300");
        assertTrue(run("alice", "/bank loans apply 100").contains(refused)); // a third open loan
        // Refused applications create no loan rows.
        assertEquals("2", sql("SELECT COUNT(*) FROM loans"));
    }

    // ---------------------------------------------------------------- G: credit lines

    @Test void playerAppliesListsAndReadsCreditWithHistory() {
        alice();
        String reply = run("alice", "/bank credit apply 500 CONFIRM");
        // A new line owes nothing until approved and used.
        assertTrue(reply.contains("PENDING: limit 500.00, owed 0.00"), reply);
        String card = id("Credit", reply);
        assertTrue(run("alice", "/bank credit list").contains("Credit " + card));
        assertTrue(run("alice", "/bank credit info " + card).contains("Credit " + card + " PENDING"));
        run("console", "/parabank credit approve " + card + " CONFIRM ok");
        // The limit change takes a fresh random uuid before its reason, and it shows in the
        // holder's history with that reason.
        run("console", "/parabank credit limit " + card + " 400 CONFIRM " + UUID.randomUUID() + " lower");
        assertTrue(run("alice", "/bank credit history " + card).contains("LIMIT 400.00 CONSOLE: lower"));
    }

    @Test void holderPaysSetsAutopayFreezesAndCloses() {
        alice();
        fund("alice", "1000");
        String card = approvedLine("500");
        // Sets 100.00 owed with a 25.00 minimum due tomorrow directly in the database, as if a
        // bill had been issued.
        sql("UPDATE credit_lines SET principal='100.00',minimum_due='25.00',due_at=? WHERE card=?", System.currentTimeMillis() + DAY, card);
        // Paying 30 covers the 25.00 minimum, so minimum due falls to 0.00; 70.00 owed leaves
        // 430.00 of the 500 limit.
        assertTrue(run("alice", "/bank credit pay " + card + " 30 CONFIRM").contains("owed 70.00, available 430.00, minimum due 0.00"));
        // The payment comes from checking: 1000 less 30.
        assertEquals("970.00", balance("alice", CHECKING));
        assertTrue(run("alice", "/bank credit autopay " + card + " true CONFIRM").contains("Credit line updated"));
        assertEquals("1", lineField(card, "auto_pay"));
        run("alice", "/bank credit freeze " + card + " CONFIRM");
        // Freezing and unfreezing change the card row that shares the credit line's id.
        assertEquals("LOCKED", sql("SELECT status FROM cards WHERE id=?", card));
        run("alice", "/bank credit unfreeze " + card + " CONFIRM");
        assertEquals("ACTIVE", sql("SELECT status FROM cards WHERE id=?", card));
        // Closing is refused while 70.00 is owed; after paying it off, close succeeds.
        assertTrue(run("alice", "/bank credit close " + card + " CONFIRM").contains("Repay credit"));
        run("alice", "/bank credit pay " + card + " 70 CONFIRM");
        assertTrue(run("alice", "/bank credit close " + card + " CONFIRM").contains("Credit line updated"));
        assertEquals("CLOSED", lineField(card, "status"));
    }

    @Test void staffListsApprovesDeniesResizesAndWaivesFromTheConsole() {
        alice();
        String card = line("500"), other = line("300");
        // Issue 7: a bare /parabank credit from the console prints the list.
        String list = run("console", "/parabank credit");
        assertTrue(list.contains("Credit " + card + " PENDING") && list.contains("Credit " + other + " PENDING"), list);
        assertTrue(run("console", "/parabank credit list").contains("Credit " + card));
        assertTrue(run("console", "/parabank credit approve " + card + " CONFIRM ok").contains(card + " ACTIVE: limit 500.00"));
        // Approving the 500 line takes 500 from the treasury; the other line is still pending and
        // moves nothing.
        assertEquals("9500.00", balance(TREASURY));
        assertTrue(run("console", "/parabank credit deny " + other + " CONFIRM").contains("Credit line updated"));
        assertEquals("CLOSED", lineField(other, "status"));
        assertTrue(run("console", "/parabank credit limit " + card + " 300 CONFIRM " + UUID.randomUUID() + " lower").contains("limit 300.00"));
        // Lowering the limit to 300 returns 200 to the treasury.
        assertEquals("9700.00", balance(TREASURY));
        sql("UPDATE credit_lines SET principal='100.00',interest='5.00',minimum_due='25.00' WHERE card=?", card);
        assertTrue(run("console", "/parabank credit waive " + card + " 2 CONFIRM " + UUID.randomUUID() + " goodwill").contains("Credit line updated"));
        // Waiving 2 cuts interest from 5.00 to 3.00 and the minimum due from 25.00 to 23.00.
        assertEquals("3.00", lineField(card, "interest"));
        assertEquals("23.00", lineField(card, "minimum_due"));
    }

    @Test void creditMenusApplyAndApprove() {
        alice();
        expect("alice", "/bank credit", "Menu \"Your credit lines");
        click("alice", 40, "Menu \"Choose an amount");
        click("alice", 19, "Menu \"Confirm"); // 500
        click("alice", 21, "has no menu open");
        await(() -> "PENDING".equals(sql("SELECT status FROM credit_lines WHERE credit_limit='500.00'")));
        expect("alice", "/parabank credit", "Menu \"All credit lines");
        click("alice", 10, "Menu \"Credit line - PENDING");
        click("alice", 37, "Menu \"Confirm"); // approve
        click("alice", 21, "has no menu open");
        // Approval takes the 500 limit out of the 10000 treasury.
        await(() -> "ACTIVE".equals(sql("SELECT status FROM credit_lines")) && "9500.00".equals(balance(TREASURY)));
    }

    @Test void backgroundBillingChargesInterestSetsMinimumMarksDelinquencyAndAutopays() {
        alice();
        fund("alice", "1000");
        String card = approvedLine("500");
        long now = System.currentTimeMillis();
        // A cycle began eight days ago, so its seven days of grace are over at once.
        sql("UPDATE credit_lines SET principal='400.00',next_bill=? WHERE card=?", now - 8 * DAY, card);
        // The minimum due from that bill stays unpaid past grace, so the line turns DELINQUENT.
        runBackgroundUntil(() -> "DELINQUENT".equals(lineField(card, "status")));
        run("alice", "/bank credit autopay " + card + " true CONFIRM");
        // With autopay on, the next background pass pays the minimum and the line returns to
        // ACTIVE.
        runBackgroundUntil(() -> "ACTIVE".equals(lineField(card, "status")));
        assertEquals("0.00", lineField(card, "minimum_due"));
        // The bill was 408.00, which is 400.00 plus 8.00 interest. Autopay paid its 40.80 minimum,
        // leaving 367.20 owed and 1000 less 40.80 in checking.
        assertEquals("367.20", lineField(card, "principal"));
        assertEquals("959.20", balance("alice", CHECKING));
    }

    @Test void creditMinimumDueRules() {
        alice();
        String[] cards = {approvedLine("100"), approvedLine("100"), approvedLine("100"), approvedLine("100")};
        // past is a second ago, so all four lines bill on the next background pass; due lies a day
        // after it.
        long past = System.currentTimeMillis() - 1000, due = past + DAY;
        String[] principal = {"401.00", "100.00", "10.00", "100.00"};
        // The principals 401.00, 100.00 and 10.00 test the percentage, floor and cap rules; the
        // fourth line also gets an unpaid minimum.
        for (int i = 0; i < 4; i++) sql("UPDATE credit_lines SET principal=?,next_bill=? WHERE card=?", principal[i], past, cards[i]);
        // The fourth line's earlier 25.00 minimum is still unpaid; billing adds the new 25.00
        // floor on top of it, giving 50.00.
        sql("UPDATE credit_lines SET minimum_due='25.00',due_at=? WHERE card=?", due, cards[3]);
        // Waits until no line still has next_bill at past, which means every line has been billed.
        runBackgroundUntil(() -> sql("SELECT 1 FROM credit_lines WHERE next_bill=?", past) == null);
        assertEquals("40.91", lineField(cards[0], "minimum_due")); // 10% of 409.02, rounded up
        assertEquals("25.00", lineField(cards[1], "minimum_due")); // the floor over 10% of 102.00
        assertEquals("10.20", lineField(cards[2], "minimum_due")); // capped at the whole debt
        assertEquals("50.00", lineField(cards[3], "minimum_due")); // unpaid minimum carried over
        assertEquals(Long.toString(due), lineField(cards[3], "due_at")); // and its deadline kept
    }
}
