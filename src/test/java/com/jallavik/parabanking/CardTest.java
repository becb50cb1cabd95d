/*
 * Tests the card commands, the cards menus and the staff card commands, with a cap of one card per
 * player set in configure. Each test checks the reply text and then the card as stored, read by
 * blocking on the plugin's storage future. That way status and limit are confirmed apart from what
 * the reply says.
 */
package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.jallavik.parabanking.card.BankCard;

/** Jobs C1-C7: /bank cards, the cards menus and the staff card commands. */
class CardTest extends BankingTestBase {
    /**
     * With a cap of one, a second issue is refused until the first card is cancelled.
     */
    @Override protected void configure(File data) throws IOException { writeConfig(data, "cards:\n  max-per-player: 1\n"); }

    BankCard stored(UUID id) { return plugin.storage().card(id).join(); }

    @Test void issueNeedsTheAccountAndKeepsToTheCap() { // C1
        join("bob");
        // Bob has no checking account, so no card can be issued.
        assertTrue(run("bob", "/bank cards issue checking").contains("You have no"));
        UUID id = joinWithCard("alice");
        BankCard c = stored(id);
        assertEquals(BankCard.Status.ACTIVE, c.status);
        // A new card's daily limit is 1000.00.
        assertEquals("1000.00", c.limit.toPlainString());
        assertEquals(plugin.storage().cards(c.owner).join().size(), 1);
        // The one allowed card is already issued.
        assertTrue(run("alice", "/bank cards issue checking").contains("maximum number of cards"));
        run("alice", "/bank cards cancel " + id + " CONFIRM");
        assertTrue(run("alice", "/bank cards issue checking").contains("daily limit 1000.00"), "a cancelled card no longer counts");
    }

    @Test void freezeAndUnfreezeOnlyOwnCards() { // C2
        UUID id = joinWithCard("alice");
        assertTrue(run("alice", "/bank cards freeze " + id).contains("Card updated."));
        assertEquals(BankCard.Status.LOCKED, stored(id).status);
        // Another player cannot unfreeze alice's card, and it stays LOCKED.
        join("mallory");
        assertTrue(run("mallory", "/bank cards unfreeze " + id).contains("permission"));
        assertEquals(BankCard.Status.LOCKED, stored(id).status);
        assertTrue(run("alice", "/bank cards unfreeze " + id).contains("Card updated."));
        assertEquals(BankCard.Status.ACTIVE, stored(id).status);
    }

    @Test void cancelNeedsConfirmAndIsFinal() { // C3
        UUID id = joinWithCard("alice");
        assertTrue(run("alice", "/bank cards cancel " + id).contains("Usage:"));
        assertEquals(BankCard.Status.ACTIVE, stored(id).status);
        // CONFIRM is accepted in lower case.
        assertTrue(run("alice", "/bank cards cancel " + id + " confirm").contains("Card updated."));
        assertEquals(BankCard.Status.CANCELLED, stored(id).status);
        // A cancelled card can neither be unfrozen nor handed out as an item.
        assertTrue(run("alice", "/bank cards unfreeze " + id).contains("card is cancelled"));
        assertTrue(run("alice", "/bank cards item " + id).contains("card is cancelled"));
        assertEquals(BankCard.Status.CANCELLED, stored(id).status);
    }

    @Test void itemCarriesTheSignedCardId() { // C4 (a forged one: AtmTest)
        UUID id = joinWithCard("alice");
        assertTrue(run("alice", "/bank cards item " + id).contains("Card " + id + " was added"));
        // The item is taken from the hand once and kept past the restart below.
        var item = server.player("alice").getInventory().getItemInMainHand();
        assertTrue(String.join("\n", server.inventory("alice")).contains("PAPER (main hand) \"Bank card\" | Daily limit 1000.00"));
        assertEquals(id, plugin.cards().identity().read(item).orElseThrow());
        join("bob");
        // Bob asking for alice's card gets a not-valid reply.
        assertTrue(run("bob", "/bank cards item " + id).contains("not valid"), "only the owner gets the item");
        restart();
        assertEquals(id, plugin.cards().identity().read(item).orElseThrow(), "card-key.yml is kept across restarts");
    }

    @Test void limitHelpRouteChangesTheDailyLimit() { // C5
        UUID id = joinWithCard("alice");
        expect("alice", "/bank menu cards", "Menu \"Your cards");
        // Slot 10 opens the card, and slot 24 only shows the limit command to type.
        click("alice", 10, "Menu \"Card - ACTIVE");
        click("alice", 24, "/bank cards limit " + id + " <amount>");
        assertTrue(run("alice", "/bank cards limit " + id + " 250").contains("Card updated."));
        // 250 is stored as 250.00.
        assertEquals("250.00", stored(id).limit.toPlainString());
    }

    @Test void cardsMenuListsTheCardAndItsMenuFreezesIt() { // C6
        UUID id = joinWithCard("alice");
        expect("alice", "/bank menu cards", "10 NAME_TAG \"Card - ACTIVE\" | ID: " + id);
        click("alice", 10, "Menu \"Card - ACTIVE");
        // Slot 20 of the card menu freezes the card.
        click("alice", 20, "Card updated.");
        assertEquals(BankCard.Status.LOCKED, stored(id).status);
        expect("alice", "/bank menu cards", "Menu \"Your cards");
        click("alice", 10, "Menu \"Card - LOCKED");
        // Slot 22 hands out the item even for a locked card, and the item reads back as a card.
        click("alice", 22, "Card " + id + " was added");
        assertTrue(plugin.cards().identity().read(server.player("alice").getInventory().getItemInMainHand()).isPresent());
    }

    @Test void staffListAndChangeCards() { // C7
        UUID id = joinWithCard("alice");
        assertTrue(run("console", "/parabank cards alice").contains("Card " + id + " account"));
        // Staff need CONFIRM too; without it only the usage is shown.
        assertTrue(run("console", "/parabank card " + id + " freeze").contains("Usage:"));
        assertTrue(run("console", "/parabank card " + id + " freeze CONFIRM").contains("Card updated."));
        assertEquals(BankCard.Status.LOCKED, stored(id).status);
    }
}
