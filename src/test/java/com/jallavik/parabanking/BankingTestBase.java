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
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jallavik.parabanking.account.AccountType;

import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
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
    /**
     * Each test gets a new folder, so the database, config and card key start empty.
     */
    @TempDir protected File work;
    protected StubServer server;
    protected ParaBankingPlugin plugin;

    @BeforeEach void startServer() throws IOException {
        File data = new File(work, "plugins/ParaBanking");
        Files.createDirectories(data.toPath());
        // Settings are written before the start so the plugin reads them on its first load.
        configure(data);
        start();
    }

    @AfterEach void stopServer() {
        // The server can be null when the start failed before it was assigned.
        if (server != null) server.shutdown();
        server = null;
    }

    /** Writes files into the plugin's data folder before the start; nothing by default. */
    protected void configure(File dataFolder) throws IOException {}

    protected void start() {
        loadPlugin();
        // The plugin only becomes ready as the server ticks, and await is what ticks it.
        await(() -> plugin.ready());
    }

    /** A new stand-in server with the built-in plugins loads the plugin; its startup finishes as the server ticks. */
    protected void loadPlugin() {
        server = new StubServer(work);
        server.addBuiltins();
        // The plugin is loaded from target/classes, so the main classes must be compiled first.
        plugin = (ParaBankingPlugin) server.load(new File("target/classes"));
    }

    protected void restart() {
        // The work folder is kept, so the database and card-key.yml survive the restart.
        server.shutdown();
        start();
    }

    protected void await(BooleanSupplier condition) {
        // The limit is in milliseconds, so this gives 20 s.
        assertTrue(server.tickUntil(condition, 20_000), "condition not reached in time");
    }

    /** Ticks until the future is done and returns its result. */
    protected <T> T get(CompletableFuture<T> future) { await(future::isDone); return future.join(); }

    /**
     * Runs the background timers (every 1200 ticks) again until the condition holds, so a poll that
     * was skipped because the service was still busy is followed by another.
     */
    protected void runBackgroundUntil(BooleanSupplier condition) {
        // At most 30 rounds of 1200 ticks each.
        for (int round = 0; round < 30 && !condition.getAsBoolean(); round++) {
            server.tick(1200);
            // Up to 500 ms per round for the asynchronous work started by that poll.
            server.tickUntil(condition, 500);
        }
        assertTrue(condition.getAsBoolean(), "background work not done in time");
    }

    protected StubPlayer join(String name) {
        StubPlayer p = server.join(name);
        // Two ticks let the join handling run before the first command.
        server.tick(2);
        return p;
    }

    /**
     * Runs a command as the named player (or "console") and returns the messages it brought by the first one; a
     * /bank command whose busy flag the next command would meet goes through expect or runFor, which wait for it.
     */
    protected String run(String who, String line) {
        CommandSender sender = who.equals("console") ? server.console() : server.player(who);
        String receiver = sender.getName();
        // Only messages after this count are returned.
        int before = server.messages(receiver).size();
        server.dispatch(sender, line);
        // This returns soon after the first message, and the timeout is not asserted, so the
        // result may be empty or partial.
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
        // Console messages are kept under CONSOLE_NAME.
        String receiver = who.equals("console") ? StubServer.CONSOLE_NAME : who;
        int before = server.messages(receiver).size();
        server.dispatch(who.equals("console") ? server.console() : server.player(who), line);
        Supplier<String> got = () -> { List<String> m = server.messages(receiver); return String.join("\n", m.subList(before, m.size())); };
        // The timeout is not asserted here; the caller checks what came back.
        server.tickUntil(() -> got.get().contains(text), 10_000);
        settle();
        return got.get();
    }

    /** Ticks for 50 ms, so the command's own clean-up (its busy flag) reaches the main thread. */
    private void settle() { server.tickUntil(() -> false, 50); }

    /** Runs a command, ticks until its messages (and the open menu) hold the text, asserts that and returns them. */
    protected String expect(String who, String line, String expected) {
        return expectAfter(who, () -> server.dispatch(who.equals("console") ? server.console() : server.player(who), line), expected);
    }

    /** Waits past the 250 ms minimum cooldown on money requests, then expects as above. */
    protected String expectAfterCooldown(String who, String line, String expected) {
        // 260 ms leaves a 10 ms margin over the 250 ms minimum.
        pause(260);
        return expect(who, line, expected);
    }

    /** Left-clicks a slot of the player's menu (past the click debounce) and expects as above; a menu title reads {@code Menu "title}. */
    protected String click(String who, int slot, String expected) {
        pause(250);
        return expectAfter(who, () -> server.click(server.player(who), slot, ClickType.LEFT), expected);
    }

    private static void pause(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new IllegalStateException(e); }
    }

    private String expectAfter(String who, Runnable action, String expected) {
        String receiver = who.equals("console") ? server.console().getName() : who;
        int before = server.messages(receiver).size();
        action.run();
        // For players the open menu is appended, so the expected text can match a menu title or
        // item.
        Supplier<String> got = () -> { List<String> m = server.messages(receiver); return String.join("\n", m.subList(before, m.size())) + (who.equals("console") ? "" : "\n" + String.join("\n", server.menu(who))); };
        server.tickUntil(() -> got.get().contains(expected), 10_000);
        settle();
        // This asserts after settling, so the failure message shows every message that arrived.
        assertTrue(got.get().contains(expected), "expected " + expected + ", got: " + got.get());
        return got.get();
    }

    /** The player joins and opens the given account types, each reply awaited. */
    protected StubPlayer joinWithAccounts(String name, String... types) {
        StubPlayer player = join(name);
        for (String type : types) expect(name, "/bank open " + type, "is open");
        return player;
    }

    /** The player joins, opens checking and is issued a card on it; returns the card id. */
    protected UUID joinWithCard(String name) {
        joinWithAccounts(name, "checking");
        // UUID.fromString throws if the captured word is not a card id.
        Matcher m = Pattern.compile("Card (\\S+) account").matcher(expect(name, "/bank cards issue checking", "daily limit"));
        assertTrue(m.find());
        return UUID.fromString(m.group(1));
    }

    /** Stages an admin balance change as the console ("target MODE amount reason") and returns its confirmation id. */
    protected String stageAdjustment(String arguments) {
        String reply = run("console", "/parabank balance " + arguments);
        Matcher m = Pattern.compile("/parabank confirm (\\S+)").matcher(reply);
        assertTrue(m.find(), reply);
        return m.group(1);
    }

    /** Adds money to an account (or with "REMOVE x" / "SET x" changes it) through the admin balance route, confirmed as the console. */
    protected void fund(String target, String amount) {
        // An amount with a space already names its mode, e.g. "REMOVE 5"; otherwise fund("alice",
        // "100") stages "alice ADD 100 test funds".
        expect("console", "/parabank confirm " + stageAdjustment(target + " " + (amount.contains(" ") ? amount : "ADD " + amount) + " test funds"), "COMPLETED");
    }

    /** The stored balance of an account, or null. */
    protected String balance(UUID account) { return sql("SELECT balance FROM accounts WHERE id=?", account); }

    /** The stored balance of the player's account of that type, or null when there is none. */
    protected String balance(String player, AccountType type) {
        return sql("SELECT balance FROM accounts WHERE owner_uuid=? AND account_type=?", StubServer.uuidFor(player), type);
    }

    /** Runs SQL on the plugin's database, values as parameters; returns the first column of a query's first row, or null. */
    protected String sql(String sql, Object... args) {
        // Each call opens a fresh connection to the same SQLite file the plugin writes.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(work, "plugins/ParaBanking/parabanking.db"));
             PreparedStatement p = c.prepareStatement(sql)) {
            // Every argument is bound as text through String.valueOf, including UUIDs and enum
            // constants.
            for (int i = 0; i < args.length; i++) p.setString(i + 1, String.valueOf(args[i]));
            // Statements that return no result set, such as updates, give null.
            if (!p.execute()) return null;
            try (ResultSet r = p.getResultSet()) { return r.next() ? r.getString(1) : null; }
        } catch (SQLException e) { throw new IllegalStateException(e); }
    }
}
