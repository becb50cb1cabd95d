package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import com.jallavik.parabanking.atm.Atm;

/** Jobs C8-C10 (ATMs) and the ATM fee and card daily limit rules. */
class AtmTest extends BankingTestBase {
    /** alice registers an ATM on an iron block at (x, 64, 0), two blocks from where she stands. */
    Atm create(String name, int x) {
        if (server.player("alice") == null) join("alice");
        assertTrue(run("alice", "/parabank atm create " + name).contains("Right-click an allowed block"));
        server.block(x, 64, 0, Material.IRON_BLOCK);
        assertTrue(use(x).contains("Updated."));
        return plugin.storage().atm(name).join();
    }

    /** alice right-clicks the block; returns her new messages once one arrives or a menu opens. */
    String use(int x) {
        var p = server.player("alice");
        p.closeInventory();
        int before = server.messages("alice").size();
        server.use(p, x, 64, 0);
        server.tickUntil(() -> server.messages("alice").size() > before || p.openTop() != null, 5_000);
        server.tick(5);
        List<String> got = server.messages("alice");
        return String.join("\n", got.subList(before, got.size()));
    }

    void click(int slot) throws InterruptedException {
        Thread.sleep(250);
        server.click(server.player("alice"), slot, ClickType.LEFT);
        server.tick(5);
    }

    /** From the open ATM menu: action slot (20 deposit, 22 withdraw), amount slot (19=10 ... 25=5000), confirm. */
    String atm(int action, int amount) throws InterruptedException {
        click(action);
        click(amount);
        int before = server.messages("alice").size();
        click(21);
        await(() -> { List<String> m = server.messages("alice"); return m.size() > before && !m.get(m.size() - 1).contains("Request submitted"); });
        List<String> got = server.messages("alice");
        return String.join("\n", got.subList(before, got.size()));
    }

    @Test void createRegistersTheClickedBlockOfAnAllowedMaterial() { // C8
        assertTrue(run("console", "/parabank atm create Lobby").contains("Only players"));
        join("alice");
        assertTrue(run("alice", "/parabank atm create bad.name").contains("Usage:"));
        run("alice", "/parabank atm create Lobby");
        server.block(3, 64, 0, Material.STONE);
        assertTrue(use(3).contains("cannot be made from that block"));
        assertTrue(plugin.storage().atms().join().isEmpty());
        Atm atm = create("Lobby", 2);
        assertEquals("IRON_BLOCK", atm.material);
        assertEquals(server.world.getUID() + ":2:64:0", atm.location());
        assertTrue(atm.enabled && atm.requireCard);
        assertEquals("0.00", atm.fee.toPlainString());
        assertEquals("10000.00", atm.maximum.toPlainString());
        assertTrue(use(3).isEmpty(), "the request is used up by one click");
    }

    @Test void listInfoEditAndRemove() { // C9
        Atm atm = create("Lobby", 2);
        assertTrue(run("console", "/parabank atm list").contains("ATM Lobby (" + atm.id + ") at " + atm.location() + ": enabled true, fee 0.00"));
        assertTrue(run("console", "/parabank atm edit Lobby fee 1.50").contains("Updated."));
        assertTrue(run("console", "/parabank atm edit Lobby colour red").contains("Usage:"));
        assertTrue(run("console", "/parabank atm edit lobby fee -1").contains("Invalid amount"));
        assertTrue(run("console", "/parabank atm info " + atm.id).contains("fee 1.50, maximum 10000.00, card required true"));
        run("console", "/parabank atm edit Lobby enabled false");
        assertTrue(use(2).contains("ATM is disabled"));
        assertTrue(run("console", "/parabank atm remove Lobby").contains("Usage:"));
        assertTrue(run("console", "/parabank atm remove Lobby CONFIRM").contains("Updated."));
        assertTrue(run("console", "/parabank atm list").contains("Nothing to show."));
        assertTrue(run("console", "/parabank atm info Lobby").contains("enabled false"));
        assertFalse(server.use(server.player("alice"), 2, 64, 0).isCancelled(), "a removed ATM leaves the block alone");
    }

    @Test void atmRefusesAForgedOrFrozenCard() throws Exception { // forged item (issue 3), C10 card checks
        UUID id = CardTest.issue(this, "alice");
        create("Lobby", 2);
        run("alice", "/bank cards item " + id);
        assertTrue(use(2).isEmpty());
        assertTrue(server.menu("alice").get(0).contains("ATM Lobby"));
        click(22);
        click(20);
        var item = server.player("alice").getInventory().getItemInMainHand();
        var meta = item.getItemMeta();
        var lore = meta.getLore();
        String mark = lore.get(lore.size() - 1);
        lore.set(lore.size() - 1, mark.substring(0, mark.length() - 1) + (mark.endsWith("A") ? "B" : "A"));
        meta.setLore(lore);
        item.setItemMeta(meta);
        assertTrue(plugin.cards().identity().read(item).isEmpty());
        int before = server.messages("alice").size();
        click(21);
        assertTrue(server.messages("alice").get(before).contains("card is not valid"));
        assertNull(server.player("alice").openTop());
        run("alice", "/bank cards item " + id);
        server.hold(server.player("alice"), 1);
        run("alice", "/bank cards freeze " + id);
        assertTrue(use(2).contains("card is not valid"));
    }
}
