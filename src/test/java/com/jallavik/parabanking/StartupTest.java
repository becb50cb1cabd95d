package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import stubserver.StubServer;

/** A1: the plugin starts, saves its files, answers "initializing" until it is ready and then runs its commands. */
class StartupTest extends BankingTestBase {
    /** Only loads the plugin: the test sees it before its startup has finished. */
    @Override protected void start() { loadPlugin(); }

    @Test void answersInitializingUntilReadyThenStartsFully() {
        // Sent before waiting for readiness, so the plugin must reply with the startup notice
        // instead of running the command.
        server.dispatch(server.console(), "/bank");
        assertTrue(String.join("\n", server.messages(StubServer.CONSOLE_NAME)).contains("The bank is still starting up."));
        // The log, file and info checks below hold only once startup has finished.
        await(() -> plugin.ready());
        assertTrue(server.log().stream().anyMatch(l -> l.contains("ParaBanking Build 14 FIX1 ready. Storage=SQLite, Economy=")));
        assertTrue(new File(work, "plugins/ParaBanking/config.yml").isFile());
        assertTrue(new File(work, "plugins/ParaBanking/messages.yml").isFile());
        assertTrue(run("console", "/parabank info").contains("Bank plugin 14-FIX1"));
    }
}
