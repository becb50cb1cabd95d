package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;
import stubserver.StubServer;

/** Jobs H1, H3, H5, H7-H11: the /parabank staff commands and the staff account menus. */
class AdminCommandTest extends BankingTestBase {
    private String has(String reply, String part) { assertTrue(reply.contains(part), reply); return reply; }

    /** Stages a balance change and returns its confirmation id. */
    private String stage(String who, String args) {
        Matcher m = Pattern.compile("/parabank confirm (\\S+)").matcher(run(who, "/parabank balance " + args));
        assertTrue(m.find());
        return m.group(1);
    }

    /** Confirms as the console; returns the reply and the result that follows it. */
    private String confirm(String id) {
        int before = server.messages(StubServer.CONSOLE_NAME).size();
        server.dispatch(server.console(), "/parabank confirm " + id);
        await(() -> server.messages(StubServer.CONSOLE_NAME).size() >= before + 2);
        List<String> got = server.messages(StubServer.CONSOLE_NAME);
        return has(String.join("\n", got.subList(before, got.size())), "Request submitted (ID " + id);
    }

    @Test void staffOpenRenameAdjustAndReview() {
        join("alice");
        String number = has(run("console", "/parabank open alice checking"), "CHECKING ACTIVE, balance 0.00").replaceAll("(?s)^\\[Bank\\] (\\S+).*", "$1");
        has(run("console", "/parabank rename " + number + " Main till"), "Updated.");
        has(run("console", "/parabank balance alice ADD 100 opening float"), "ADD 100.00 on " + number + " (balance 0.00, reason: opening float)");
        has(confirm(stage("console", "alice SET 250.5 correction")), "ADMIN_ADJUSTMENT 250.50, COMPLETED");
        has(run("console", "/parabank account alice"), "balance 250.50, owner " + StubServer.uuidFor("alice") + ", name Main till");
        has(run("console", "/parabank accounts alice"), number + " CHECKING ACTIVE, balance 250.50");
        has(run("console", "/parabank history " + number), "ADMIN_ADJUSTMENT 250.50, COMPLETED");
        has(has(run("console", "/parabank audit"), "CONSOLE RENAME"), "CONSOLE OPEN");
        has(run("console", "/parabank stats"), "Total deposits 250.50");
        has(run("console", "/parabank accounts alice 0"), "Usage");
    }

    /** Amount checks, and a confirmation that only its own sender can use, once. */
    @Test void balanceAdjustmentRules() {
        StubPlayer alice = join("alice");
        run("console", "/parabank open alice checking");
        for (String bad : List.of("ADD -3", "ADD 1e5", "ADD 0", "ADD 1.234", "ADD 12345678901234"))
            has(run("console", "/parabank balance alice " + bad + " why"), "Invalid amount");
        has(run("console", "/parabank balance alice DOUBLE 5 why"), "Usage");
        String id = stage("console", "alice REMOVE 50 too much");
        has(run("alice", "/parabank confirm " + id), "expired or is not yours");
        has(confirm(id), "balance is too low");
        has(run("console", "/parabank confirm " + id), "expired or is not yours");
        stage("console", "alice SET 0 zero is allowed for SET");
        alice.deny("parabanking.admin.balance");
        has(run("alice", "/parabank balance alice ADD 5 why"), "permission");
    }

    @Test void statusChangesNeedConfirmToCloseAndAnEmptyAccount() {
        join("alice");
        run("console", "/parabank open alice checking");
        has(run("console", "/parabank status alice FROZEN"), "Updated.");
        has(run("console", "/parabank account alice"), "CHECKING FROZEN");
        has(run("console", "/parabank status alice CLOSED"), "needs CONFIRM");
        confirm(stage("console", "alice ADD 1 test"));
        has(run("console", "/parabank status alice CLOSED CONFIRM"), "Empty the account");
        confirm(stage("console", "alice SET 0 empty"));
        has(run("console", "/parabank status alice CLOSED CONFIRM"), "Updated.");
        has(run("console", "/parabank account alice"), "CHECKING CLOSED");
        has(run("console", "/parabank status alice ACTIVE"), "not available");
    }

    /** H1 and the permission nodes: console without words gets info; each action asks for its own node. */
    @Test void infoAndPermissionNodes() {
        has(run("console", "/parabank"), "Bank plugin 14-FIX1 economy ");
        StubPlayer alice = join("alice");
        alice.deny("parabanking.admin.reconcile");
        has(run("alice", "/parabank pending"), "permission");
        alice.deny("parabanking.admin.info");
        has(run("alice", "/parabank info"), "permission");
        alice.deny("parabanking.admin");
        has(run("alice", "/parabank stats"), "permission");
    }

    private List<String> click(StubPlayer p, int slot, String nextTitle) throws InterruptedException {
        Thread.sleep(250);
        server.click(p, slot, ClickType.LEFT);
        await(() -> server.menu(p.getName()).get(0).startsWith("Menu \"" + nextTitle));
        return server.menu(p.getName());
    }

    /** H11, H9 and H5 from the menus: accounts list, account, amount, confirm, history, back, freeze. */
    @Test void adminMenusAdjustABalance() throws InterruptedException {
        StubPlayer alice = join("alice");
        String number = run("console", "/parabank open alice checking").replaceAll("(?s)^\\[Bank\\] (\\S+).*", "$1");
        server.dispatch(alice, "/parabank");
        await(() -> alice.openTop() != null);
        assertTrue(server.menu("alice").contains("  10 CHEST \"" + number + "\" | Owner: alice | Type: CHECKING | Balance: 0.00 | Status: ACTIVE | Click to manage"));
        click(alice, 10, "Account " + number);
        click(alice, 29, "Choose an amount");
        assertTrue(click(alice, 21, "Confirm").stream().anyMatch(l -> l.contains("ADD 100.00 on " + number)));
        Thread.sleep(250);
        server.click(alice, 21, ClickType.LEFT);
        await(() -> server.messages("alice").stream().anyMatch(l -> l.contains("Request submitted")));
        await(() -> plugin.accounts().target(number).join().balance().intValue() == 100);
        server.dispatch(alice, "/parabank account " + number);
        await(() -> server.menu("alice").get(0).startsWith("Menu \"Account"));
        assertTrue(click(alice, 24, number + " - page 1").stream().anyMatch(l -> l.contains("ADMIN_ADJUSTMENT 100")));
        click(alice, 48, "Account " + number);
        assertTrue(click(alice, 19, "Confirm").stream().anyMatch(l -> l.contains("Set account " + number + " FROZEN")));
        Thread.sleep(250);
        server.click(alice, 21, ClickType.LEFT);
        await(() -> plugin.accounts().target(number).join().status().name().equals("FROZEN"));
    }
}
