/*
 * Tests ATMs end to end on the stub server. An iron block is registered by right-clicking it after
 * a create command, and ATMs are then listed, edited and removed. The ATM menu deposits or
 * withdraws while a card item is held. The use helper clicks the block and collects alice's new
 * messages, and atm walks the amount and confirm menus. Fees, the per-use maximum and the card's
 * daily limit are checked together, as are a card item whose signed marker line was altered and a
 * frozen card.
 */
package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.atm.Atm;

/** Jobs C8-C10 (ATMs) and the ATM fee and card daily limit rules. */
class AtmTest extends BankingTestBase {
    /** alice registers an ATM on an iron block at (x, 64, 0), two blocks from where she stands. */
    Atm create(String name, int x) {
        // alice joins only when she is absent, so a test that already gave her a card keeps that
        // same player.
        if (server.player("alice") == null) join("alice");
        assertTrue(run("alice", "/parabank atm create " + name).contains("Right-click an allowed block"));
        // The block is placed after the create command, and the next right-click on it completes
        // the registration.
        server.block(x, 64, 0, Material.IRON_BLOCK);
        assertTrue(use(x).contains("Updated."));
        return plugin.storage().atm(name).join();
    }

    /** alice right-clicks the block; returns her new messages once one arrives or a menu opens. */
    String use(int x) {
        var p = server.player("alice");
        // Closing any open menu first lets the wait below tell a newly opened menu apart from an
        // old one.
        p.closeInventory();
        int before = server.messages("alice").size();
        server.use(p, x, 64, 0);
        // The wait stops once a message arrives or a menu opens; five more ticks then let trailing
        // messages come in.
        server.tickUntil(() -> server.messages("alice").size() > before || p.openTop() != null, 5_000);
        server.tick(5);
        // Only the messages that arrived after the click are returned, so the result is empty when
        // only a menu opened.
        List<String> got = server.messages("alice");
        return String.join("\n", got.subList(before, got.size()));
    }

    /** From the open ATM menu: action slot (20 deposit, 22 withdraw), amount slot (19=10 ... 25=5000), confirm; expects the result. */
    void atm(int action, int amount, String result) {
        // Each step asserts the screen or message it leads to, and slot 21 on the confirm menu
        // submits.
        click("alice", action, "Menu \"Choose an amount");
        click("alice", amount, "Menu \"Confirm");
        click("alice", 21, result);
    }

    @Test void createRegistersTheClickedBlockOfAnAllowedMaterial() { // C8
        // The console cannot create an ATM, and a name containing a dot is refused.
        assertTrue(run("console", "/parabank atm create Lobby").contains("Only players"));
        join("alice");
        assertTrue(run("alice", "/parabank atm create bad.name").contains("Usage:"));
        run("alice", "/parabank atm create Lobby");
        server.block(3, 64, 0, Material.STONE);
        // A stone block is refused and nothing is stored.
        assertTrue(use(3).contains("cannot be made from that block"));
        assertTrue(plugin.storage().atms().join().isEmpty());
        Atm atm = create("Lobby", 2);
        assertEquals("IRON_BLOCK", atm.material);
        // The location is the world id and the block coordinates joined by colons.
        assertEquals(server.world.getUID() + ":2:64:0", atm.location());
        assertTrue(use(3).isEmpty(), "the request is used up by one click");
    }

    @Test void listInfoEditAndRemove() { // C9
        Atm atm = create("Lobby", 2);
        assertTrue(run("console", "/parabank atm list").contains("ATM Lobby (" + atm.id + ") at " + atm.location() + ": enabled true, fee 0.00"));
        assertTrue(run("console", "/parabank atm edit Lobby fee 1.50").contains("Updated."));
        assertTrue(run("console", "/parabank atm edit Lobby colour red").contains("Usage:"));
        assertTrue(run("console", "/parabank atm edit lobby fee -1").contains("Invalid amount"));
        // Besides the fee, info shows the default 10000.00 maximum and that a card is required.
        assertTrue(run("console", "/parabank atm info " + atm.id).contains("fee 1.50, maximum 10000.00, card required true"));
        run("console", "/parabank atm edit Lobby enabled false");
        assertTrue(use(2).contains("ATM is disabled"));
        // Removal needs CONFIRM. Afterwards the ATM is gone from list, but info still finds it by
        // name, disabled.
        assertTrue(run("console", "/parabank atm remove Lobby").contains("Usage:"));
        assertTrue(run("console", "/parabank atm remove Lobby CONFIRM").contains("Updated."));
        run("alice", "/parabank atm create lobby"); // a removed ATM's name stays taken, in any case
        server.block(4, 64, 0, Material.IRON_BLOCK);
        assertFalse(use(4).contains("Updated."));
        assertTrue(run("console", "/parabank atm list").contains("Nothing to show."));
        assertTrue(run("console", "/parabank atm info Lobby").contains("(" + atm.id + ") at " + atm.location() + ": enabled false"));
        // server.use returns the click event, which stays uncancelled once the ATM is removed.
        assertFalse(server.use(server.player("alice"), 2, 64, 0).isCancelled(), "a removed ATM leaves the block alone");
    }

    @Test void atmMenuDepositsAndWithdrawsWithTheFee() { // C10
        // joinWithCard returns the card id, and the cards item command puts the signed card item
        // into alice's inventory.
        UUID id = joinWithCard("alice");
        run("alice", "/bank cards item " + id);
        create("Lobby", 2);
        fund("alice", "500");
        server.wallets.set(server.uuidFor("alice"), new BigDecimal("1000.00"));
        run("console", "/parabank atm edit Lobby fee 1");
        // An empty reply means the ATM menu opened instead of a message being sent.
        assertTrue(use(2).isEmpty());
        String menu = String.join("\n", server.menu("alice"));
        assertTrue(menu.contains("ATM Lobby") && menu.contains("Balance: 500.00") && menu.contains("Fee: 1.00"), menu);
        // Slot 21 is 100 and slot 20 is 50, with a fee of 1 each time. The account goes 500 + 100
        // - 1 = 599, then 599 - 50 - 1 = 548. The wallet goes 1000 - 100 + 50 = 950.
        atm(20, 21, "DEPOSIT 100.00: COMPLETED");
        use(2);
        atm(22, 20, "WITHDRAWAL 50.00: COMPLETED");
        assertEquals("548.00", balance("alice", AccountType.CHECKING));
        assertEquals(0, new BigDecimal("950").compareTo(server.wallets.balance(server.uuidFor("alice"))));
        Atm atm = plugin.storage().atm("Lobby").join();
        // Both uses are counted, and the fees add up to 1.00 + 1.00.
        assertEquals(2, atm.uses);
        assertEquals("2.00", atm.fees.toPlainString());
    }

    @Test void atmRefusesAForgedOrFrozenCard() { // forged item (issue 3), C10 card checks
        UUID id = joinWithCard("alice");
        create("Lobby", 2);
        run("alice", "/bank cards item " + id);
        assertTrue(use(2).isEmpty());
        assertTrue(server.menu("alice").get(0).contains("ATM Lobby"));
        // This prepares a 50 withdrawal that is left on the confirm menu while the card item is
        // altered.
        click("alice", 22, "Menu \"Choose an amount");
        click("alice", 20, "Menu \"Confirm");
        var item = server.player("alice").getInventory().getItemInMainHand();
        var meta = item.getItemMeta();
        var lore = meta.getLore();
        String mark = lore.get(lore.size() - 1);
        // The marker is the last lore line. Switching its final character between A and B breaks
        // the signature, so Identity reads the item as empty.
        lore.set(lore.size() - 1, mark.substring(0, mark.length() - 1) + (mark.endsWith("A") ? "B" : "A"));
        meta.setLore(lore);
        item.setItemMeta(meta);
        assertTrue(plugin.cards().identity().read(item).isEmpty());
        assertTrue(click("alice", 21, "card is not valid").startsWith("[Bank] That card is not valid"), "nothing is submitted");
        // After the refusal the ATM menu is closed.
        assertNull(server.player("alice").openTop());
        // A fresh item for the same card is given and held. Freezing that card then makes the ATM
        // refuse it as invalid.
        run("alice", "/bank cards item " + id);
        server.hold(server.player("alice"), 1);
        run("alice", "/bank cards freeze " + id);
        assertTrue(use(2).contains("card is not valid"));
    }
    /**
     * Amounts by slot: 19 is 10, 20 is 50 and 21 is 100.
     */
    @Test void feeMaximumAndCardDailyLimit() { // rules: ATM fee, maximum, card daily limit
        UUID id = joinWithCard("alice");
        run("alice", "/bank cards item " + id);
        create("Lobby", 2);
        fund("alice", "1000");
        run("console", "/parabank atm edit Lobby fee 10");
        run("console", "/parabank atm edit Lobby maximum 200");
        run("alice", "/bank cards limit " + id + " 150");
        use(2);
        // A 10 deposit is refused when the fee is also 10.
        atm(20, 19, "larger than the ATM fee");
        use(2);
        // Slot 22 holds an amount above the 200 maximum.
        atm(22, 22, "more than this ATM allows");
        use(2);
        run("console", "/parabank atm edit Lobby fee 5");
        // use(2) opened this menu before the fee edit, so the menu still shows a fee of 10.
        atm(22, 19, "settings changed"); // the fee shown in the open menu is the fee charged
        use(2);
        atm(22, 21, "WITHDRAWAL 100.00: COMPLETED");
        use(2);
        atm(22, 20, "daily spending limit"); // used 100 + fee 5, then 50 + fee 5 is over 150
        // With slot 5 held the card is no longer in hand, so even a 10 withdrawal is refused.
        server.hold(server.player("alice"), 5);
        use(2);
        atm(22, 19, "needs a bank card");
        // Only the 100 withdrawal went through, so the account holds 1000 - 100 - 5 = 895.
        assertEquals("895.00", balance("alice", AccountType.CHECKING));
        assertEquals(0, new BigDecimal("100").compareTo(server.wallets.balance(server.uuidFor("alice"))));
    }
}
