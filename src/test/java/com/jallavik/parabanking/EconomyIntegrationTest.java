/*
 * Runs the banking plugin against each wallet provider and checks that deposits and withdrawals
 * move money between the player's wallet and her checking account. A reload with AUTO picks a
 * provider from the configured priority list, or NONE when every wallet plugin is disabled.
 * Further tests check a balance placeholder after a deposit, and that a wallet reporting failure
 * mid-operation ends with the wallet and the account where they started. The economy field is
 * spliced into config.yml by configure; the tests change it, then restart or reload to apply the
 * new provider.
 */
package com.jallavik.parabanking;

import static com.jallavik.parabanking.account.AccountType.CHECKING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import stubserver.StandInPlugins;
import stubserver.StubServer;

/** J1 wallet providers, J2 placeholders, and wallet failures during settlement. */
class EconomyIntegrationTest extends BankingTestBase {
    /**
     * alice's uuid as the stub server maps it, used to set and read her wallet directly.
     */
    private static final UUID ALICE = StubServer.uuidFor("alice");
    /** The lines under "economy:" in config.yml. */
    private String economy = "provider: EXCELLENT_ECONOMY";

    @Override protected void configure(File dataFolder) throws IOException {
        // Checking accounts open automatically on join, and a 250 ms cooldown separates requests;
        // back-to-back commands below go through expectAfterCooldown.
        writeConfig(dataFolder, "accounts:\n  auto-create-checking: true\ntransactions:\n  request-cooldown-ms: 250\n"
                + "economy:\n  " + economy + "\n");
    }

    /**
     * Reads alice's wallet from the stub server's wallet store, not from the plugin.
     */
    private BigDecimal wallet() { return server.wallets.balance(ALICE); }

    /** alice joins; her checking account opens on join. */
    private void joinAlice() {
        join("alice");
        await(() -> balance("alice", CHECKING) != null);
    }

    @Test void eachProviderMovesMoneyBetweenWalletAndChecking() throws Exception {
        File data = new File(work, "plugins/ParaBanking");
        for (String id : List.of("EXCELLENT_ECONOMY", "VAULT_UNLOCKED", "VAULT")) {
            // The config is rewritten and the server restarted only when the provider changes, so
            // the first pass runs on the config written at setup.
            if (!economy.equals("provider: " + id)) { economy = "provider: " + id; configure(data); restart(); }
            assertTrue(server.log().contains("[ParaBanking] INFO Economy provider selected: " + id), id);
            joinAlice();
            // Takes the checking balance at the start of each pass, since later passes find the
            // account and money left by earlier ones.
            BigDecimal bank = new BigDecimal(balance("alice", CHECKING));
            // The wallet is reset to 100 on each pass, so the 70.00 and 82.50 checks hold for
            // every provider.
            server.wallets.set(ALICE, new BigDecimal("100"));
            expectAfterCooldown("alice", "/bank deposit 30", "DEPOSIT 30.00: COMPLETED");
            assertEquals(new BigDecimal("70.00"), wallet(), id);
            expectAfterCooldown("alice", "/bank withdraw 12.50", "WITHDRAWAL 12.50: COMPLETED");
            assertEquals(new BigDecimal("82.50"), wallet(), id);
            // 30.00 in and 12.50 out leave checking 17.50 above where this pass began.
            assertEquals(bank.add(new BigDecimal("17.50")).toPlainString(), balance("alice", CHECKING), id);
        }
        // AUTO takes the first provider of economy.priority that is there.
        economy = "provider: AUTO\n  priority: [VAULT_UNLOCKED, VAULT]"; configure(data);
        // Reload, not restart, applies the AUTO setting.
        expect("console", "/parabank reload", "Configuration reloaded.");
        assertTrue(server.log().contains("[ParaBanking] INFO Economy provider selected: VAULT_UNLOCKED"));
        // No wallet plugin left: AUTO finds nothing, and a deposit moves no money.
        for (String name : List.of("ExcellentEconomy", "VaultUnlocked", "Vault"))
            server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin(name));
        // With all three wallet plugins disabled, the reload finds no provider.
        expect("console", "/parabank reload", "Configuration reloaded.");
        assertTrue(server.log().contains("[ParaBanking] INFO Economy provider selected: NONE"));
        String bank = balance("alice", CHECKING);
        expectAfterCooldown("alice", "/bank deposit 5", "DEPOSIT 5.00: FAILED");
        // The failed deposit leaves the wallet at the 82.50 left by the last provider pass, and
        // checking unchanged.
        assertEquals(new BigDecimal("82.50"), wallet());
        assertEquals(bank, balance("alice", CHECKING));
    }

    @Test void checkingBalancePlaceholderShowsDepositAfterRefresh() {
        joinAlice();
        server.wallets.set(ALICE, new BigDecimal("40"));
        expect("alice", "/bank deposit 25", "DEPOSIT 25.00: COMPLETED");
        // Polls through background runs until the placeholder reads 25.00, the first deposit into
        // alice's new checking account.
        runBackgroundUntil(() -> StandInPlugins.PlaceholderAPI.replace(server, server.player("alice"), "Checking: %parabanking_checking_balance%").equals("Checking: 25.00"));
    }

    @Test void walletFailingMidOperationLeavesNoMoneyCreatedOrLost() {
        joinAlice();
        server.wallets.set(ALICE, new BigDecimal("100"));
        expect("alice", "/bank deposit 50", "DEPOSIT 50.00: COMPLETED");
        // The wallet takes the money but reports failure: the engine gives it back.
        server.wallets.failNext();
        expectAfterCooldown("alice", "/bank deposit 30", "DEPOSIT 30.00: REVERSED");
        // 100 less the completed 50 leaves 50.00; the 30 taken by the failing wallet call was
        // returned.
        assertEquals(new BigDecimal("50.00"), wallet());
        assertEquals("50.00", balance("alice", CHECKING));
        // The wallet is paid but reports failure: the payment is taken back, the account keeps its money.
        server.wallets.failNext();
        expectAfterCooldown("alice", "/bank withdraw 20", "WITHDRAWAL 20.00: REVERSED");
        // The 20 paid into the wallet was taken back, so both sides still show 50.00.
        assertEquals(new BigDecimal("50.00"), wallet());
        assertEquals("50.00", balance("alice", CHECKING));
    }
}
