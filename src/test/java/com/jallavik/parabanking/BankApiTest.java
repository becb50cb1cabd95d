/*
 * Exercises the BankApi service the way another plugin would use it. The api helper registers a
 * BankTransactionEvent listener under a stub plugin and fetches the provider from the services
 * manager. The tests move money between wallets and accounts, check balances and history, and
 * schedule and cancel repeating transfers. They also assert the message keys returned when the
 * actor is not the owner or a key is reused with different terms. Events collect in a shared list
 * and are waited for, because they can arrive after the call's future completes.
 */
package com.jallavik.parabanking;

import static com.jallavik.parabanking.account.AccountType.BUSINESS;
import static com.jallavik.parabanking.account.AccountType.CHECKING;
import static com.jallavik.parabanking.account.AccountType.SAVINGS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jallavik.parabanking.api.BankApi;
import com.jallavik.parabanking.api.BankTransactionEvent;
import com.jallavik.parabanking.automation.ScheduledPayment;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.transaction.TransactionState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

class BankApiTest extends ApiTestBase {
    /**
     * Filled by the listener registered in api(); tests search it for events by transaction id and
     * state.
     */
    final List<BankTransaction> events = new ArrayList<>();

    BankApi api() {
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler void on(BankTransactionEvent e) { events.add(e.transaction()); }
        }, server.addPlugin("ShopPlugin"));
        return server.getServicesManager().getRegistration(BankApi.class).getProvider();
    }

    @Test void servicePaysSchedulesAndReportsEachTransfer() {
        BankApi api = api();
        join("alice"); join("bob");
        UUID a = id("alice"), from = open("alice", CHECKING), to = open("bob", CHECKING);
        // The wallet starts at 50; depositing 40 and withdrawing 5 leaves 50 - 40 + 5 = 15. The
        // account keeps 40 - 30 - 5 = 5 after the 30 transfer to bob.
        server.wallets.set(a, new BigDecimal("50.00"));
        assertEquals(from, get(api.personal(a, CHECKING)).orElseThrow().id());
        assertEquals(TransactionState.COMPLETED, get(api.deposit(UUID.randomUUID(), a, from, new BigDecimal("40.00"))).state());
        UUID key = UUID.randomUUID();
        BankTransaction t = get(api.transfer(key, a, from, to, new BigDecimal("30.00"), false));
        assertEquals(TransactionState.COMPLETED, t.state());
        assertEquals(TransactionState.COMPLETED, get(api.withdraw(UUID.randomUUID(), a, from, new BigDecimal("5.00"))).state());
        assertEquals("5.00", balance(from)); assertEquals("30.00", balance(to));
        assertEquals(new BigDecimal("15.00"), server.wallets.balance(a));
        // The transfer's event can arrive later than its result, so await polls for it.
        await(() -> events.stream().anyMatch(e -> e.id().equals(key) && e.state() == TransactionState.COMPLETED));
        // The newest entry on page 0 of bob's history is the transfer he received.
        assertEquals(key, get(api.history(id("bob"), 0)).get(0).id());
        UUID plan = UUID.randomUUID();
        // A plan of four runs, one hour apart, is ACTIVE with all four remaining. After it is
        // cancelled, its stored row reads CANCELLED.
        ScheduledPayment s = get(api.schedule(plan, a, from, to, ScheduledPayment.Kind.TRANSFER, new BigDecimal("5.00"), 3_600_000L, 4));
        assertEquals(ScheduledPayment.State.ACTIVE, s.state);
        assertEquals(4, s.remaining);
        get(api.cancelSchedule(plan, a));
        assertEquals("CANCELLED", sql("SELECT state FROM schedules WHERE id=?", plan));
    }

    /** The refusals and replays themselves run in the engine (BankRulesTest); here: what the service and its events add. */
    @Test void movesRefuseForeignActorsAndEventsFollowReplaysAndFailures() {
        BankApi api = api();
        join("alice"); join("bob");
        UUID a = id("alice"), from = open("alice", CHECKING), own = open("alice", SAVINGS), to = open("bob", CHECKING);
        add(from, "50.00");
        BigDecimal ten = new BigDecimal("10.00");
        // bob acting on alice's account is refused with the no-permission key.
        assertEquals("no-permission", error(() -> api.transfer(UUID.randomUUID(), id("bob"), from, to, ten, false)));
        UUID key = UUID.randomUUID();
        // A transfer repeated under the same key returns an equal result, and after two ticks only
        // one event exists for it.
        assertEquals(get(api.transfer(key, a, from, own, ten, true)), get(api.transfer(key, a, from, own, ten, true)));
        server.tick(2);
        assertEquals(1, events.stream().filter(e -> e.id().equals(key)).count(), "a replay raises no second event");
        server.wallets.set(a, new BigDecimal("5.00"));
        UUID over = UUID.randomUUID();
        // With 5 in the wallet a 10 deposit fails. The account keeps 50 - 10 = 40 from the earlier
        // transfer and the wallet is unchanged, yet a FAILED event is still raised.
        assertEquals(TransactionState.FAILED, get(api.deposit(over, a, from, ten)).state());
        assertEquals("40.00", balance(from)); assertEquals(new BigDecimal("5.00"), server.wallets.balance(a));
        await(() -> events.stream().anyMatch(e -> e.id().equals(over) && e.state() == TransactionState.FAILED));
        // personal refuses the BUSINESS type with invalid-type.
        assertEquals("invalid-type", error(() -> api.personal(a, BUSINESS)));
    }

    @Test void schedulesReplayByKeyAndOnlyTheirOwnerCancels() {
        BankApi api = api();
        join("alice"); join("bob");
        UUID a = id("alice"), from = open("alice", CHECKING), to = open("bob", CHECKING), plan = UUID.randomUUID();
        BigDecimal five = new BigDecimal("5.00");
        // A 1000 ms interval is refused with schedule-usage, while 3_600_000 ms (one hour) is
        // accepted.
        assertEquals("no-permission", error(() -> api.schedule(UUID.randomUUID(), id("bob"), from, to, ScheduledPayment.Kind.TRANSFER, five, 3_600_000L, 1)));
        assertEquals("schedule-usage", error(() -> api.schedule(UUID.randomUUID(), a, from, to, ScheduledPayment.Kind.TRANSFER, five, 1_000L, 1)));
        ScheduledPayment s = get(api.schedule(plan, a, from, to, ScheduledPayment.Kind.TRANSFER, five, 3_600_000L, 2));
        // Repeating the same key with the same terms returns the stored plan, shown by the same
        // next run time. Changing the count from 2 to 3 under that key is a conflict.
        assertEquals(s.nextAt, get(api.schedule(plan, a, from, to, ScheduledPayment.Kind.TRANSFER, five, 3_600_000L, 2)).nextAt);
        assertEquals("idempotency-conflict", error(() -> api.schedule(plan, a, from, to, ScheduledPayment.Kind.TRANSFER, five, 3_600_000L, 3)));
        // Only alice may cancel, and a second cancel gets schedule-state. Of all the attempts,
        // only one schedule row was stored.
        assertEquals("no-permission", error(() -> api.cancelSchedule(plan, id("bob"))));
        get(api.cancelSchedule(plan, a));
        assertEquals("schedule-state", error(() -> api.cancelSchedule(plan, a)));
        assertEquals("1", sql("SELECT COUNT(*) FROM schedules"));
    }
}
