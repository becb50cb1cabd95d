package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import com.jallavik.parabanking.card.BankCard;

/** Jobs C1-C7: /bank cards, the cards menus and the staff card commands. */
class CardTest extends BankingTestBase {
    @Override protected void configure(File data) throws IOException { writeConfig(data, "cards:\n  max-per-player: 1\n"); }

    /** Opens checking for a new player and issues a card on it; returns the card id. */
    static UUID issue(BankingTestBase t, String who) {
        t.join(who);
        t.run(who, "/bank open checking");
        String reply = t.run(who, "/bank cards issue checking");
        Matcher m = Pattern.compile("Card (\\S+) account").matcher(reply);
        assertTrue(m.find(), reply);
        return UUID.fromString(m.group(1));
    }

    BankCard stored(UUID id) { return plugin.storage().card(id).join(); }

    void open(String who, String line) {
        server.dispatch(server.player(who), line);
        await(() -> server.player(who).openTop() != null);
    }

    void click(String who, int slot) throws InterruptedException {
        Thread.sleep(250);
        server.click(server.player(who), slot, ClickType.LEFT);
        server.tick(10);
    }

    @Test void issueNeedsTheAccountAndKeepsToTheCap() { // C1
        join("bob");
        assertTrue(run("bob", "/bank cards issue checking").contains("You have no"));
        UUID id = issue(this, "alice");
        BankCard c = stored(id);
        assertEquals(BankCard.Status.ACTIVE, c.status);
        assertEquals("1000.00", c.limit.toPlainString());
        assertEquals(plugin.storage().cards(c.owner).join().size(), 1);
        assertTrue(run("alice", "/bank cards issue checking").contains("maximum number of cards"));
        run("alice", "/bank cards cancel " + id + " CONFIRM");
        assertTrue(run("alice", "/bank cards issue checking").contains("daily limit 1000.00"), "a cancelled card no longer counts");
    }

    @Test void freezeAndUnfreezeOnlyOwnCards() { // C2
        UUID id = issue(this, "alice");
        assertTrue(run("alice", "/bank cards freeze " + id).contains("Card updated."));
        assertEquals(BankCard.Status.LOCKED, stored(id).status);
        join("mallory");
        assertTrue(run("mallory", "/bank cards unfreeze " + id).contains("permission"));
        assertEquals(BankCard.Status.LOCKED, stored(id).status);
        assertTrue(run("alice", "/bank cards unfreeze " + id).contains("Card updated."));
        assertEquals(BankCard.Status.ACTIVE, stored(id).status);
    }

    @Test void cancelNeedsConfirmAndIsFinal() { // C3
        UUID id = issue(this, "alice");
        assertTrue(run("alice", "/bank cards cancel " + id).contains("Usage:"));
        assertEquals(BankCard.Status.ACTIVE, stored(id).status);
        assertTrue(run("alice", "/bank cards cancel " + id + " confirm").contains("Card updated."));
        assertEquals(BankCard.Status.CANCELLED, stored(id).status);
        assertTrue(run("alice", "/bank cards unfreeze " + id).contains("card is cancelled"));
        assertTrue(run("alice", "/bank cards item " + id).contains("card is cancelled"));
        assertEquals(BankCard.Status.CANCELLED, stored(id).status);
    }

    @Test void itemCarriesTheSignedCardId() { // C4 (a forged one: AtmTest)
        UUID id = issue(this, "alice");
        assertTrue(run("alice", "/bank cards item " + id).contains("Card " + id + " was added"));
        var item = server.player("alice").getInventory().getItemInMainHand();
        assertTrue(String.join("\n", server.inventory("alice")).contains("PAPER (main hand) \"Bank card\" | Daily limit 1000.00"));
        assertEquals(id, plugin.cards().identity().read(item).orElseThrow());
        join("bob");
        assertTrue(run("bob", "/bank cards item " + id).contains("not valid"), "only the owner gets the item");
        restart();
        assertEquals(id, plugin.cards().identity().read(item).orElseThrow(), "card-key.yml is kept across restarts");
    }

    @Test void limitHelpRouteChangesTheDailyLimit() throws Exception { // C5
        UUID id = issue(this, "alice");
        open("alice", "/bank menu cards");
        click("alice", 10);
        click("alice", 24);
        String help = String.join("\n", server.messages("alice"));
        assertTrue(help.contains("/bank cards limit " + id + " <amount>"), help);
        assertTrue(run("alice", "/bank cards limit " + id + " 0").contains("Invalid amount"));
        assertTrue(run("alice", "/bank cards limit " + id + " 250").contains("Card updated."));
        assertEquals("250.00", stored(id).limit.toPlainString());
    }

    @Test void cardsMenuListsTheCardAndItsMenuFreezesIt() throws Exception { // C6
        UUID id = issue(this, "alice");
        open("alice", "/bank menu cards");
        String menu = String.join("\n", server.menu("alice"));
        assertTrue(menu.contains("Your cards") && menu.contains("10 NAME_TAG \"Card - ACTIVE\" | ID: " + id), menu);
        click("alice", 10);
        assertTrue(server.menu("alice").get(0).contains("Card - ACTIVE"));
        click("alice", 20);
        await(() -> stored(id).status == BankCard.Status.LOCKED);
        open("alice", "/bank menu cards");
        click("alice", 10);
        click("alice", 22);
        await(() -> plugin.cards().identity().read(server.player("alice").getInventory().getItemInMainHand()).isPresent());
    }

    @Test void staffListAndChangeCards() { // C7
        UUID id = issue(this, "alice");
        assertTrue(run("console", "/parabank cards alice").contains("Card " + id + " account"));
        assertTrue(run("console", "/parabank card " + id + " freeze").contains("Usage:"));
        assertTrue(run("console", "/parabank card " + id + " freeze CONFIRM").contains("Card updated."));
        assertEquals(BankCard.Status.LOCKED, stored(id).status);
        assertTrue(run("console", "/parabank card " + id + " cancel CONFIRM").contains("Card updated."));
        assertEquals(BankCard.Status.CANCELLED, stored(id).status);
    }
}
