package com.jallavik.parabanking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

    /** Runs a command, ticks until its messages (and the open menu) hold the text, asserts that and returns them. */
    protected String expect(String who, String line, String expected) {
        return expectAfter(who, () -> server.dispatch(who.equals("console") ? server.console() : server.player(who), line), expected);
    }

    /** Left-clicks a slot of the player's menu (past the click debounce) and expects as above. */
    protected String click(String who, int slot, String expected) {
        try { Thread.sleep(250); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        return expectAfter(who, () -> server.click(server.player(who), slot, org.bukkit.event.inventory.ClickType.LEFT), expected);
    }

    private String expectAfter(String who, Runnable action, String expected) {
        String receiver = who.equals("console") ? server.console().getName() : who;
        int before = server.messages(receiver).size();
        action.run();
        java.util.function.Supplier<String> got = () -> { List<String> m = server.messages(receiver); return String.join("\n", m.subList(before, m.size())) + (who.equals("console") ? "" : "\n" + String.join("\n", server.menu(who))); };
        server.tickUntil(() -> got.get().contains(expected), 10_000);
        server.tick(2);
        assertTrue(got.get().contains(expected), "expected " + expected + ", got: " + got.get());
        return got.get();
    }

    /** Adds money to an account (or with "REMOVE x" takes it) through the admin balance route, confirmed as the console. */
    protected void fund(String target, String amount) {
        String staged = run("console", "/parabank balance " + target + " " + (amount.contains(" ") ? amount : "ADD " + amount) + " test funds");
        expect("console", "/parabank confirm " + staged.replaceAll("(?s).*/parabank confirm (\\S+).*", "$1"), "COMPLETED");
    }

    /** Runs SQL on the plugin's database, values as parameters; returns the first column of a query's first row, or null. */
    protected String sql(String sql, Object... args) {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(work, "plugins/ParaBanking/parabanking.db"));
             PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) p.setString(i + 1, String.valueOf(args[i]));
            if (!p.execute()) return null;
            try (ResultSet r = p.getResultSet()) { return r.next() ? r.getString(1) : null; }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }
}
