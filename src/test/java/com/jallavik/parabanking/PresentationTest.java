/*
 * Covers banker NPCs, NPC clicks and holograms through /parabank, using the NPC and hologram
 * library APIs on the stub server. Bindings are listed by NPC uuid with the menu route each opens,
 * and holograms are created at the player's location.
 */
package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.Hologram;

import java.util.List;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import stubserver.StubPlayer;

/** I1 banker NPCs, I2 NPC clicks, I3 holograms. */
class PresentationTest extends BankingTestBase {
    @Test void npcCreateBindAndUnbindStoreBindings() {
        StubPlayer alice = join("alice");
        // The first NPC created gets id 0 and stands at the player's location.
        assertTrue(run("alice", "/parabank npc create dashboard").contains("NPC 0 ("));
        NPC created = CitizensAPI.getNPCRegistry().getById(0);
        assertEquals(alice.getLocation(), created.getEntity().getLocation());
        // An NPC made directly through the registry gets id 1 and is bound afterwards by that id.
        NPC clerk = CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, "Clerk");
        clerk.spawn(new Location(server.world, 5, 64, 5));
        assertTrue(run("alice", "/parabank npc bind 1 loans CONFIRM").contains("NPC 1 ("));
        String list = run("console", "/parabank npc list");
        assertTrue(list.contains(created.getUniqueId() + " opens menu dashboard") && list.contains(clerk.getUniqueId() + " opens menu loans"), list);
        // Unbinding takes the uuid and removes only that binding.
        assertTrue(run("console", "/parabank npc unbind " + clerk.getUniqueId() + " CONFIRM").contains("NPC binding removed."));
        list = run("console", "/parabank npc list");
        assertTrue(list.contains(created.getUniqueId().toString()) && !list.contains(clerk.getUniqueId().toString()), list);
    }

    @Test void rightClickingBoundNpcOpensItsMenu() {
        StubPlayer alice = join("alice");
        run("alice", "/parabank npc create dashboard");
        NPCRightClickEvent click = new NPCRightClickEvent(CitizensAPI.getNPCRegistry().getById(0), alice);
        server.getPluginManager().callEvent(click);
        // The handler cancels the click event, and the menu opens later, hence the await.
        assertTrue(click.isCancelled());
        await(() -> alice.openTop() != null);
        assertTrue(server.menu("alice").get(0).startsWith("Menu \"Bank"), server.menu("alice").get(0));
    }

    @Test void hologramCreateListRepairAndMove() {
        StubPlayer alice = join("alice");
        // Without a name the hologram is called parabank_bank; with one, as for lobby, the given
        // name is used.
        assertTrue(run("alice", "/parabank hologram create bank").contains("Hologram parabank_bank created."));
        Hologram hologram = DHAPI.getHologram("parabank_bank");
        assertEquals(List.of("Bank", "Talk to the banker to open your account"), hologram.getLines());
        assertEquals(alice.getLocation(), hologram.getLocation());
        run("alice", "/parabank hologram create bank lobby");
        String list = run("console", "/parabank hologram list");
        assertTrue(list.contains("Hologram lobby") && list.contains("Hologram parabank_bank"), list);
        // Repair without a name reports 1 even though two holograms exist.
        assertTrue(run("console", "/parabank hologram repair").contains("Repaired 1 holograms."), "only the bank's own names");
        assertTrue(run("console", "/parabank hologram repair lobby").contains("Hologram lobby repaired."));
        assertTrue(run("console", "/parabank hologram repair nothere").contains("No such hologram."));
        // Move places the hologram at the player's current location after the teleport.
        server.tp(alice, 10, 65, -3);
        assertTrue(run("alice", "/parabank hologram move parabank_bank").contains("moved"));
        assertEquals(new Location(server.world, 10, 65, -3), hologram.getLocation());
    }
}
