/*
 * Handles the admin command: it checks the base admin permission, drops an optional leading
 * "admin" word, and then either passes the action to another plugin service or runs one of the
 * built-in cases. Built-in cases check a per-action permission, start storage work as futures, and
 * hop back with plugin.onMain before messaging the sender. Errors thrown while parsing are caught
 * and reported at once, while storage failures are reported when the future completes. Tab
 * completion strips the same prefix and suggests first-level actions by prefix.
 */
package com.jallavik.parabanking.command;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.transaction.TransactionState;
import com.jallavik.parabanking.util.Data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public final class ParaBankCommand implements TabExecutor {
    private final ParaBankingPlugin plugin;
    /**
     * Consulted only after the fixed delegated actions, so an action it handles cannot take over
     * names such as credit, stats or atm.
     */
    private final AdminAccounts accounts;

    public ParaBankCommand(ParaBankingPlugin plugin) {
        this.plugin = plugin;
        this.accounts = new AdminAccounts(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("parabanking.admin")) {
            plugin.messages().send(sender, "no-permission");
            return true;
        }

        // Lets "/cmd admin reload" and "/cmd reload" behave the same; for example
        // ["admin","reload"] becomes ["reload"], and ["admin"] alone becomes an empty array.
        String[] parts = args.length > 0 && args[0].equalsIgnoreCase("admin") ? Arrays.copyOfRange(args, 1, args.length) : args;
        // A player who gives no action gets "gui", which goes through the same routing as a typed
        // action; the console falls through to "info".
        if (parts.length == 0 && sender instanceof Player) parts = new String[] {"gui"};
        String action = parts.length == 0 ? "info" : parts[0].toLowerCase(Locale.ROOT);

        if (action.equals("npc") || action.equals("hologram")) { plugin.presentation().command(sender, parts); return true; }
        if (action.equals("atm")) { plugin.atms().command(sender, parts); return true; }
        if (action.equals("business")) { plugin.business().admin(sender, parts); return true; }
        if (action.equals("payments")) { plugin.automation().admin(sender, parts); return true; }
        if (action.equals("stats")) {
            if (!sender.hasPermission("parabanking.admin.stats")) { plugin.messages().send(sender, "no-permission"); return true; }
            plugin.storage().automation().stats().whenComplete((stats, failure) -> plugin.onMain(() -> {
                // Permissions are checked again after the stats load, so a sender who lost access
                // in the meantime gets no reply.
                if (!sender.hasPermission("parabanking.admin") || !sender.hasPermission("parabanking.admin.stats")) return;
                if (failure != null) plugin.messages().error(sender, failure); else plugin.messages().send(sender, "bank-stats", stats); }));
            return true;
        }
        if (action.equals("credit")) { plugin.credit().command(sender, parts, true); return true; }
        if (action.equals("loans")) { plugin.finance().admin(sender, parts); return true; }
        if (accounts.handles(action)) { accounts.command(sender, parts); return true; }
        // Delegated actions have already returned by this point, so this permission mapping only
        // governs the built-in cases below.
        try {
            // Maps each action to its permission node suffix; anything unlisted needs "info".
            String permission = Data.map("reload", "reload", "status", "status", "pending", "reconcile", "transaction", "reconcile", "reconcile", "reconcile").get(action);
            if (permission == null) permission = "info";
            if (!sender.hasPermission("parabanking.admin." + permission)) { plugin.messages().send(sender, "no-permission"); return true; }
            // Stays null for the synchronous cases; when it is set, the handler after the switch
            // reports any failure in the chain.
            CompletableFuture<?> future = null;
            switch (action) {
                case "reload":
                    plugin.reloadParaBanking();
                    plugin.messages().send(sender, "reloaded");
                    break;
                case "info":
                    plugin.messages().send(sender, "admin-info", Data.map("version", plugin.getDescription().getVersion(), "economy", plugin.economy().provider().id(), "storage", plugin.storage().name(), "server", plugin.compatibility().serverDescription()));
                    break;
                case "pending":
                    // An empty list sends "history-empty", and the forEach then does nothing.
                    future = plugin.storage().pendingTransactions().thenAccept(list -> plugin.onMain(() -> {
                        if (list.isEmpty()) plugin.messages().send(sender, "history-empty");
                        list.forEach(t -> plugin.messages().send(sender, "admin-transaction", BankCommand.vars(t)));
                    }));
                    break;
                case "transaction": {
                    // Expects exactly "transaction <uuid>"; UUID.fromString throws on a malformed
                    // id, and the catch below reports it.
                    if (parts.length != 2) throw new IllegalArgumentException("admin-usage");
                    UUID id = UUID.fromString(parts[1]);
                    // The transaction and its context description both load before replying.
                    // The context lookup starts only after the transaction has loaded.
                    future = plugin.storage().transaction(id).thenCompose(t -> plugin.storage().contextDescription(id).thenAccept(context -> plugin.onMain(() -> {
                        if (!t.isPresent()) { plugin.messages().send(sender, "invalid-target"); return; }
                        Map<String, String> vars = new HashMap<>(BankCommand.vars(t.get()));
                        vars.put("detail", t.get().detail() + "; " + context);
                        plugin.messages().send(sender, "admin-transaction", vars);
                    })));
                    break;
                }
                case "status": {
                    // Accepts "status <target> <status>" with an optional fourth word;
                    // AccountStatus.valueOf throws on an unknown name.
                    if (parts.length < 3 || parts.length > 4) throw new IllegalArgumentException("admin-usage");
                    AccountStatus status = AccountStatus.valueOf(parts[2].toUpperCase(Locale.ROOT));
                    // Closing an account needs the literal CONFIRM, for example "status Steve
                    // closed confirm"; other statuses ignore a fourth word.
                    if (status == AccountStatus.CLOSED && (parts.length != 4 || !parts[3].equalsIgnoreCase("CONFIRM"))) throw new IllegalArgumentException("admin-close-confirm");
                    // The sender's name is read here, before the async chain starts.
                    String admin = sender.getName();
                    future = plugin.accounts().target(parts[1])
                        .thenCompose(found -> plugin.storage().status(found.id(), null, status, admin))
                        .thenAccept(v -> plugin.onMain(() -> plugin.messages().send(sender, "admin-updated")));
                    break;
                }
                case "reconcile": {
                    // The form is "reconcile <uuid> <state> CONFIRM <note...>", so at least one
                    // note word is required after CONFIRM.
                    if (parts.length < 5 || !parts[3].equalsIgnoreCase("CONFIRM")) throw new IllegalArgumentException("reconcile-usage");
                    if (plugin.engine().busy()) throw new IllegalArgumentException("busy");
                    UUID id = UUID.fromString(parts[1]);
                    TransactionState state = TransactionState.valueOf(parts[2].toUpperCase(Locale.ROOT));
                    // A transaction cannot be reconciled back to PENDING, so every reconcile moves
                    // it to a non-pending state.
                    if (state == TransactionState.PENDING) throw new IllegalArgumentException("reconcile-usage");
                    String admin = sender.getName();
                    // Joins the rest into one note; for example the parts "manual", "refund" give
                    // "manual refund".
                    String note = String.join(" ", Arrays.copyOfRange(parts, 4, parts.length));
                    future = plugin.storage().reconcile(id, state, admin, note).thenAccept(t -> plugin.onMain(() -> plugin.messages().send(sender, "admin-transaction", BankCommand.vars(t))));
                    break;
                }
                default:
                    plugin.messages().send(sender, "admin-usage");
                    break;
            }
            // Failures from the storage stages arrive here off the main thread and are passed back
            // through onMain before the error is sent.
            if (future != null) future.whenComplete((v, failure) -> { if (failure != null) plugin.onMain(() -> plugin.messages().error(sender, failure)); });
        } catch (Exception error) { plugin.messages().error(sender, error); }
        // Always returns true, so Bukkit never prints the command's own usage text.
        return true;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] arguments) {
        if (!sender.hasPermission("parabanking.admin")) return Data.list();
        String[] args = arguments.length > 0 && arguments[0].equalsIgnoreCase("admin") ? Arrays.copyOfRange(arguments, 1, arguments.length) : arguments;
        // Only hologram gets deeper suggestions, filtered case-insensitively by the last typed
        // argument; other deeper arguments get an empty list.
        if (args.length >= 2 && args[0].equalsIgnoreCase("hologram") && sender.hasPermission("parabanking.admin.hologram"))
            return plugin.presentation().hologramCompletions(args).stream().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(args[args.length - 1].toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        // First-level suggestions are matched by lower-case prefix, for example "re" gives reload
        // and reconcile.
        return args.length == 1 ? Data.list("npc", "hologram", "info", "gui", "accounts", "account", "history", "open", "rename", "balance", "confirm", "audit", "business", "credit", "loans", "payments", "stats", "atm", "cards", "card", "reload", "pending", "transaction", "status", "reconcile").stream().filter(v -> v.startsWith(args[0].toLowerCase(Locale.ROOT))).collect(Collectors.toList()) : Data.list();
    }
}
