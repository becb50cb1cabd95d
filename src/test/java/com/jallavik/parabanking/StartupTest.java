package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartupTest extends BankingTestBase {
    @Test void startsMigratesAndAnswersAdminInfo() {
        assertTrue(server.log().stream().anyMatch(l -> l.contains("ParaBanking Build 14 FIX1 ready. Storage=SQLite, Economy=")));
        assertTrue(new java.io.File(work, "plugins/ParaBanking/config.yml").isFile());
        assertTrue(new java.io.File(work, "plugins/ParaBanking/messages.yml").isFile());
        assertTrue(run("console", "/parabank info").contains("Bank plugin 14-FIX1"));
        join("alice");
        assertTrue(run("alice", "/bank help").contains("/bank open"));
    }
}
