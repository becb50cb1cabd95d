package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallavik.parabanking.account.AccountType;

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
    private static final UUID ALICE = StubServer.uuidFor("alice");
    private String provider = "EXCELLENT_ECONOMY";

    @Override protected void configure(File dataFolder) throws IOException {
        writeConfig(dataFolder, "accounts:\n  auto-create-checking: true\ntransactions:\n  request-cooldown-ms: 250\n"
                + "economy:\n  provider: " + provider + "\n");
    }

    private BigDecimal wallet() { return server.wallets.balance(ALICE); }
    private BigDecimal checking() { return plugin.accounts().personal(ALICE, AccountType.CHECKING).join().orElseThrow().balance(); }

    /** alice joins; her checking account opens on join. */
    private void joinAlice() {
        join("alice");
        await(() -> plugin.accounts().personal(ALICE, AccountType.CHECKING).join().isPresent());
    }

    /** Sends a money command as alice (again while the last one is still busy) and returns its result line. */
    private String money(String line) throws InterruptedException {
        for (;;) {
            int before = server.messages("alice").size();
            server.dispatch(server.player("alice"), line);
            await(() -> server.messages("alice").size() > before);
            if (!server.messages("alice").get(before).contains("Please wait")) {
                await(() -> server.messages("alice").size() >= before + 2);
                return server.messages("alice").get(before + 1);
            }
            Thread.sleep(100);
            server.tick(2);
        }
    }

    @Test void eachProviderMovesMoneyBetweenWalletAndChecking() throws Exception {
        File data = new File(work, "plugins/ParaBanking");
        for (String id : List.of("EXCELLENT_ECONOMY", "VAULT_UNLOCKED", "VAULT")) {
            if (!id.equals(provider)) { provider = id; configure(data); restart(); }
            assertTrue(server.log().contains("[ParaBanking] INFO Economy provider selected: " + id), id);
            joinAlice();
            BigDecimal bank = checking();
            server.wallets.set(ALICE, new BigDecimal("100"));
            assertTrue(money("/bank deposit 30").contains("DEPOSIT 30.00: COMPLETED"), id);
            assertEquals(new BigDecimal("70.00"), wallet(), id);
            assertTrue(money("/bank withdraw 12.50").contains("WITHDRAWAL 12.50: COMPLETED"), id);
            assertEquals(new BigDecimal("82.50"), wallet(), id);
            assertEquals(0, bank.add(new BigDecimal("17.50")).compareTo(checking()), id);
        }
        // No wallet plugin left: AUTO finds nothing, and a deposit moves no money.
        provider = "AUTO"; configure(data);
        for (String name : List.of("ExcellentEconomy", "VaultUnlocked", "Vault"))
            server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin(name));
        run("console", "/parabank reload");
        assertTrue(server.log().contains("[ParaBanking] INFO Economy provider selected: NONE"));
        BigDecimal bank = checking();
        assertTrue(money("/bank deposit 5").contains("FAILED"));
        assertEquals(new BigDecimal("82.50"), wallet());
        assertEquals(bank, checking());
    }

    @Test void checkingBalancePlaceholderShowsDepositAfterRefresh() throws Exception {
        joinAlice();
        server.wallets.set(ALICE, new BigDecimal("40"));
        assertTrue(money("/bank deposit 25").contains("COMPLETED"));
        server.tick(1200);
        await(() -> StandInPlugins.PlaceholderAPI.replace(server, server.player("alice"), "Checking: %parabanking_checking_balance%").equals("Checking: 25.00"));
    }

    @Test void walletFailingMidOperationLeavesNoMoneyCreatedOrLost() throws Exception {
        joinAlice();
        server.wallets.set(ALICE, new BigDecimal("100"));
        assertTrue(money("/bank deposit 50").contains("COMPLETED"));
        // The wallet takes the money but reports failure: the engine gives it back.
        server.wallets.failNext();
        assertTrue(money("/bank deposit 30").contains("REVERSED"));
        assertEquals(new BigDecimal("50.00"), wallet());
        assertEquals(0, checking().compareTo(new BigDecimal("50")));
        // The wallet is paid but reports failure: the payment is taken back, the account keeps its money.
        server.wallets.failNext();
        assertTrue(money("/bank withdraw 20").contains("REVERSED"));
        assertEquals(new BigDecimal("50.00"), wallet());
        assertEquals(0, checking().compareTo(new BigDecimal("50")));
        // More than the wallet holds: nothing moves.
        assertTrue(money("/bank deposit 60").contains("FAILED"));
        assertEquals(new BigDecimal("50.00"), wallet());
        assertEquals(0, checking().compareTo(new BigDecimal("50")));
    }
}
