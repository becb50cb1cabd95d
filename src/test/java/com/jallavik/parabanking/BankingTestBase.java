package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubserver.StubPlayer;
import stubserver.StubServer;

/**
 * Starts the plugin from the build output in the in-process stand-in server, as a server loads it,
 * and waits until it is ready. Subclasses override {@link #configure(File)} to write settings first.
 */
public abstract class BankingTestBase {
    @TempDir protected File work;
    protected StubServer server;
    protected ParaBankingPlugin plugin;

    @BeforeEach void startServer() throws IOException {
        File data = new File(work, "plugins/ParaBanking");
        Files.createDirectories(data.toPath());
        configure(data);
        start();
    }

    @AfterEach void stopServer() {
        if (server != null) server.shutdown();
        server = null;
    }

    /** Writes files into the plugin's data folder before the start; nothing by default. */
    protected void configure(File dataFolder) throws IOException {}

    protected void start() {
        server = new StubServer(work);
        server.addBuiltins();
        plugin = (ParaBankingPlugin) server.load(new File("target/classes"));
        await(() -> plugin.ready());
    }

    protected void restart() {
        server.shutdown();
        start();
    }

    protected void await(BooleanSupplier condition) {
        assertTrue(server.tickUntil(condition, 20_000), "condition not reached in time");
    }

    protected StubPlayer join(String name) {
        StubPlayer p = server.join(name);
        server.tick(2);
        return p;
    }

    /** Runs a command as the named player (or "console") and returns the messages it brought. */
    protected String run(String who, String line) {
        CommandSender sender = who.equals("console") ? server.console() : server.player(who);
        String receiver = sender.getName();
        int before = server.messages(receiver).size();
        server.dispatch(sender, line);
        server.tickUntil(() -> server.messages(receiver).size() > before, 10_000);
        server.tick(5);
        List<String> got = server.messages(receiver);
        return String.join("\n", got.subList(before, got.size()));
    }

    /** Writes a config.yml holding the given lines into the data folder (the rest comes from the defaults). */
    protected static void writeConfig(File dataFolder, String yaml) throws IOException {
        Files.writeString(new File(dataFolder, "config.yml").toPath(), yaml);
    }

    /** Runs a command and ticks until the receiver's new messages contain the text; returns them. */
    protected String runFor(String who, String line, String text) {
        String receiver = who.equals("console") ? StubServer.CONSOLE_NAME : who;
        int before = server.messages(receiver).size();
        server.dispatch(who.equals("console") ? server.console() : server.player(who), line);
        java.util.function.Supplier<String> got = () -> { List<String> m = server.messages(receiver); return String.join("\n", m.subList(before, m.size())); };
        server.tickUntil(() -> got.get().contains(text), 10_000);
        server.tickUntil(() -> false, 50); // lets the command's own clean-up reach the main thread
        return got.get();
    }

    /** Adds money to an account (number or player name) through the admin balance route and its confirm. */
    protected void fund(String target, String amount) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("confirm (\\S+)").matcher(runFor("console", "/parabank balance " + target + " ADD " + amount + " test", "/parabank confirm"));
        assertTrue(m.find(), "no confirmation");
        assertTrue(runFor("console", "/parabank confirm " + m.group(1), "COMPLETED").contains("COMPLETED"));
    }
}
