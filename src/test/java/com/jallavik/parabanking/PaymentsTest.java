/*
 * Drives scheduled payments and bank notifications through player and staff commands, their menus
 * and the automation poll. create issues the create command and pulls the new payment id out of
 * the reply. runDue backdates that schedule and runs the background poll until the schedule has
 * moved on, so each test advances runs one at a time. Each test starts from the accounts set up in
 * accounts. The config caps failures so the retry-then-pause path is reached in two runs.
 */
package com.jallavik.parabanking;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Scheduled payments and notifications (jobs E1-E6): alice pays bob 5.00 every minute from checking. */
class PaymentsTest extends BankingTestBase {
    /**
     * With max-failures at 2, the first failed run keeps the schedule ACTIVE with a retry, and the
     * second pauses it.
     */
    @Override protected void configure(File data) throws IOException { writeConfig(data, "automation:\n  max-failures: 2\n"); }

    @BeforeEach void accounts() {
        for (String name : new String[] {"alice", "bob"}) joinWithAccounts(name, "checking");
        // Only alice is funded, so payments from bob fail until he is funded later.
        fund("alice", "500");
    }

    /**
     * The fixed arguments are amount 5 and an interval of 60 seconds, and count is the number of
     * runs. The regex keeps the token after "Payment " as the id.
     */
    String create(String who, String kind, String target, String from, String count) {
        return expect(who, "/bank payments create " + kind + " " + target + " 5 60 " + count + " " + from + " CONFIRM", "Scheduled payment updated.")
            .replaceAll("(?s).*Payment (\\S+) .*", "$1");
    }

    /** Makes the schedule due (a day earlier, so each run keeps its own request id) and lets the automation poll (every 60 s = 1200 ticks) run it. */
    void runDue(String id) {
        sql("UPDATE schedules SET next_at=next_at-86400000 WHERE id=?", id);
        // now is taken after the backdating, so a next_at beyond it can only come from the run
        // that rescheduled the payment.
        long now = System.currentTimeMillis();
        runBackgroundUntil(() -> plugin.storage().automation().get(UUID.fromString(id), null).join().nextAt > now);
    }

    @Test void createListInfo() {
        String id = create("alice", "TRANSFER", "bob", "checking", "2");
        expect("alice", "/bank payments list", "Payment " + id + " TRANSFER 5.00 every 60s, ACTIVE");
        expect("alice", "/bank payments info " + id, "ACTIVE, next ");
        // The recipient cannot view the payer's schedule.
        expect("bob", "/bank payments info " + id, "permission");
    }

    @Test void pauseResumeCancel() {
        String id = create("alice", "TRANSFER", "bob", "checking", "2");
        expect("alice", "/bank payments pause " + id + " CONFIRM", "Scheduled payment updated.");
        expect("alice", "/bank payments info " + id, "PAUSED");
        expect("alice", "/bank payments resume " + id + " CONFIRM", "Scheduled payment updated.");
        expect("alice", "/bank payments info " + id, "ACTIVE");
        expect("alice", "/bank payments cancel " + id + " CONFIRM", "Scheduled payment updated.");
        expect("alice", "/bank payments info " + id, "CANCELLED");
        // A cancelled schedule cannot be resumed.
        expect("alice", "/bank payments resume " + id + " CONFIRM", "cannot be changed now");
    }

    @Test void dueSchedulesRunOnThePoll() {
        String id = create("alice", "TRANSFER", "bob", "checking", "2");
        // With count 2, the first run pays 5.00 and leaves the schedule active, and the second
        // finishes it with bob at 10.00.
        runDue(id);
        expect("alice", "/bank payments info " + id, "ACTIVE, next");
        expect("bob", "/bank balance", "balance 5.00");
        runDue(id);
        expect("alice", "/bank payments info " + id, "FINISHED");
        expect("bob", "/bank balance", "balance 10.00");
    }

    @Test void failuresRetryThenPause() {
        String id = create("bob", "TRANSFER", "alice", "checking", "0");
        // bob has no funds, so the first run fails with a retry and the second reaches the failure
        // limit and pauses. After funding and an explicit resume, the next run lifts alice to
        // 505.00.
        runDue(id);
        expect("bob", "/bank payments info " + id, "ACTIVE, next");
        expect("bob", "/bank notifications", "failed: insufficient-bank; will retry");
        runDue(id);
        expect("bob", "/bank payments info " + id, "PAUSED");
        expect("bob", "/bank notifications", "PAUSED; resume explicitly");
        fund("bob", "5");
        expect("bob", "/bank payments resume " + id + " CONFIRM", "Scheduled payment updated.");
        runDue(id);
        expect("alice", "/bank balance", "balance 505.00");
    }

    @Test void notificationsAckAndJoinNotice() {
        runDue(create("alice", "TRANSFER", "bob", "checking", "1"));
        server.quit("bob");
        // Rejoining triggers the join notice, which arrives later, hence the await.
        join("bob");
        await(() -> String.join("\n", server.messages("bob")).contains("You have new bank notifications"));
        String notice = expect("bob", "/bank notifications", "Received 5.00 via TRANSFER");
        // The acknowledgement id is cut from the hint in the listing, between "notifications ack "
        // and the closing parenthesis.
        expect("bob", "/bank notifications ack " + notice.replaceAll("(?s).*notifications ack (\\S+)\\).*", "$1"), "Scheduled payment updated.");
        expect("bob", "/bank notifications", "Nothing to show.");
    }

    @Test void playerAndStaffMenus() {
        create("alice", "TRANSFER", "bob", "checking", "2");
        // Slot 10 opens the detail, slot 20 asks to confirm a pause and slot 21 confirms it.
        expect("alice", "/bank payments", "10 CLOCK \"TRANSFER 5.00\"");
        click("alice", 10, "Payment - ACTIVE");
        click("alice", 20, "Confirm pause");
        click("alice", 21, "Scheduled payment updated.");
        expect("bob", "/parabank payments", "All payments - page 1");
        String detail = click("bob", 10, "Payment - PAUSED");
        // A gray pane in slot 22 means the resume button is disabled for staff, matching the
        // console being refused resume in staffCommands.
        if (!detail.contains("22 GRAY_STAINED_GLASS_PANE")) throw new AssertionError("staff may not resume: " + detail);
        click("bob", 24, "Confirm cancel");
        click("bob", 21, "Scheduled payment updated.");
        expect("alice", "/bank payments list", "CANCELLED");
    }

    @Test void staffCommands() {
        String id = create("alice", "TRANSFER", "bob", "checking", "2");
        expect("console", "/parabank payments list", "Payment " + id);
        expect("console", "/parabank payments info " + id, "ACTIVE");
        expect("console", "/parabank payments pause " + id + " CONFIRM", "Scheduled payment updated.");
        // Staff may pause and cancel a player's schedule but not resume it.
        expect("console", "/parabank payments resume " + id + " CONFIRM", "permission");
        expect("console", "/parabank payments cancel " + id + " CONFIRM", "Scheduled payment updated.");
        expect("console", "/parabank payments info " + id, "CANCELLED");
    }

    @Test void businessSalaryRunsAndShowsItsContext() {
        // The business account number starts with PBB- and serves as the payment source below.
        String number = expect("alice", "/bank business create acme", "Business updated.").replaceAll("(?s).*(PBB-\\S+).*", "$1");
        expect("alice", "/bank transfer business:acme 100", "COMPLETED");
        expect("alice", "/bank business member acme bob EMPLOYEE 100 CONFIRM", "Business updated.");
        // Salaries need a business source, a non-owner cannot pay from the business, and an
        // interval of 59 seconds is rejected while 60 is accepted.
        expect("alice", "/bank payments create SALARY bob 5 60 1 checking CONFIRM", "Salary payments must come from a business");
        expect("bob", "/bank payments create TRANSFER alice 5 60 1 " + number + " CONFIRM", "permission");
        expect("alice", "/bank payments create TRANSFER bob 5 59 1 checking CONFIRM", "Usage");
        runDue(create("alice", "SALARY", "bob", number, "1"));
        String tx = expect("alice", "/bank notifications", "SALARY payment 5.00 completed").replaceAll("(?s).*completed; tx=(\\S+) .*", "$1");
        // The salary run leaves the business at 100.00 - 5.00 = 95.00, and its transaction records
        // the BUSINESS context with no fee.
        expect("console", "/parabank transaction " + tx, "; BUSINESS fee=0.00");
        expect("alice", "/bank business info acme", "balance 95.00");
    }
}
