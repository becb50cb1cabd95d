/*
 * Handles administrator subcommands for viewing, opening, renaming and adjusting bank accounts,
 * reading the audit log, and listing or changing card status. Each call checks a permission node
 * for its action and validates arguments synchronously. It then builds an asynchronous chain
 * through storage, the account manager or the transaction engine, and sends results back through
 * plugin.onMain. For the list and single-account views, player senders get the management GUI
 * instead of chat output. Balance adjustments take two calls: balance stores a pending
 * Confirmation under a random id, and confirm, sent by the same sender within a minute, runs it
 * through the engine.
 */
package com.jallavik.parabanking.command;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.card.BankCard;
import com.jallavik.parabanking.service.AccountManager;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.transaction.TransactionPolicy;
import com.jallavik.parabanking.transaction.TransactionType;
import com.jallavik.parabanking.util.Data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class AdminAccounts {
    private final ParaBankingPlugin plugin;
    // Pending balance adjustments, each valid for one minute until confirmed by the same sender
    private final Map<UUID, Confirmation> confirmations = new HashMap<>();

    /**
     * Snapshot of one requested adjustment, copied into the engine call on confirm; expires is set
     * to sixty seconds after construction.
     */
    private static final class Confirmation {
        final String sender;
        final String admin;
        final UUID actor;
        final UUID account;
        final String mode;
        final BigDecimal amount;
        final String reason;
        final long expires;

        Confirmation(String sender, String admin, UUID actor, UUID account, String mode, BigDecimal amount, String reason) {
            this.sender = sender; this.admin = admin; this.actor = actor; this.account = account;
            this.mode = mode; this.amount = amount; this.reason = reason;
            this.expires = System.currentTimeMillis() + 60_000L;
        }
    }

    public AdminAccounts(ParaBankingPlugin plugin) { this.plugin = plugin; }
    /**
     * Key that ties a confirmation to its requester: a player's UUID string, or "console:" plus
     * the sender name for non-players.
     */
    private String sender(CommandSender sender) { return sender instanceof Player p ? p.getUniqueId().toString() : "console:" + sender.getName(); }

    public boolean handles(String action) { return Data.set("gui", "accounts", "account", "history", "open", "rename", "balance", "confirm", "audit", "cards", "card").contains(action); }

    public void command(CommandSender s, String[] a) {
        String action = a[0].toLowerCase(Locale.ROOT);
        String admin = s.getName();
        // Translates the action into the permission suffix it needs, so several actions share one
        // node; for example "open" and "rename" both need parabanking.admin.manage, and "confirm"
        // needs parabanking.admin.balance.
        String node = Data.map("gui","accounts","accounts","accounts","account","accounts","history","accounts","open","manage","rename","manage","balance","balance","confirm","balance","audit","audit","cards","cards","card","cards").get(action);
        if (!s.hasPermission("parabanking.admin." + node)) { plugin.messages().send(s, "no-permission"); return; }
        try {
            CompletableFuture<?> operation = null;
            if (action.equals("gui") || action.equals("accounts")) {
                if (a.length > 3) throw new IllegalArgumentException("admin-accounts-usage");
                // Pages are typed 1-based and stored 0-based, so "3" becomes 2; a non-numeric page
                // throws NumberFormatException, which the surrounding catch reports.
                String query = a.length > 1 ? a[1] : ""; int page = a.length > 2 ? Integer.parseInt(a[2]) - 1 : 0;
                // Accepts 0-based pages from 0 to 10000, so typed pages 1 to 10001.
                if (page < 0 || page > 10_000) throw new IllegalArgumentException("admin-accounts-usage");
                // Players return here with no operation, so no async error handler is attached;
                // console senders fall through to the chat listing below.
                if (s instanceof Player p) { plugin.managementGui().accounts(p, query, page); return; }
                operation = plugin.storage().accounts(query, page).thenAccept(r -> plugin.onMain(() -> { for (BankAccount acc : r) show(s, acc); }));
            } else if (action.equals("account")) {
                if (a.length != 2) throw new IllegalArgumentException("admin-accounts-usage");
                if (s instanceof Player p) { plugin.managementGui().account(p, a[1]); return; }
                operation = plugin.accounts().target(a[1]).thenAccept(acc -> plugin.onMain(() -> show(s, acc)));
            } else if (action.equals("history")) {
                if (a.length < 2 || a.length > 3) throw new IllegalArgumentException("admin-accounts-usage");
                int page = a.length == 3 ? Integer.parseInt(a[2]) - 1 : 0;
                operation = plugin.accounts().target(a[1]).thenCompose(acc -> plugin.storage().accountHistory(acc.id(), page)).thenAccept(r -> plugin.onMain(() -> { for (BankTransaction t : r) plugin.messages().send(s, "admin-transaction", BankCommand.vars(t)); }));
            } else if (action.equals("open")) {
                if (a.length != 3) throw new IllegalArgumentException("admin-accounts-usage");
                AccountType type = AccountManager.type(a[2]);
                operation = owner(a[1]).thenCompose(owner -> plugin.accounts().openPersonal(owner, type)).thenCompose(acc -> plugin.storage().logAudit(admin, "OPEN " + acc.id() + " " + acc.ownerId()).thenApply(v -> acc)).thenAccept(acc -> plugin.onMain(() -> show(s, acc)));
            } else if (action.equals("rename")) {
                if (a.length < 3) throw new IllegalArgumentException("rename-usage");
                String name = String.join(" ", Arrays.copyOfRange(a, 2, a.length));
                operation = plugin.accounts().target(a[1]).thenCompose(acc -> plugin.storage().rename(acc.id(), name, admin)).thenAccept(v -> plugin.onMain(() -> plugin.messages().send(s, "admin-updated")));
            } else if (action.equals("balance")) {
                if (a.length < 5) throw new IllegalArgumentException("admin-adjust-usage");
                String mode = a[2].toUpperCase(Locale.ROOT); String reason = String.join(" ", Arrays.copyOfRange(a, 4, a.length));
                // Called once here so that a bad mode, admin or reason fails before any
                // confirmation is stored; the same policy is built again at confirm time.
                TransactionPolicy.admin(mode, admin, reason);
                // Up to 13 integer digits and at most two decimals: "12.5" and "1000" pass, while
                // "-5", "1e3" and "1.234" are rejected.
                if (!a[3].matches("[0-9]{1,13}(\\.[0-9]{1,2})?")) throw new IllegalArgumentException("invalid-amount");
                BigDecimal amount = Money.requireValid(new BigDecimal(a[3]));
                // Zero is only meaningful as a SET target, so other modes need a nonzero amount.
                if (!mode.equals("SET") && amount.signum() == 0) throw new IllegalArgumentException("invalid-amount");
                UUID actor = s instanceof Player p ? p.getUniqueId() : new UUID(0,0); String sender = sender(s);
                // Expired entries are pruned first, so the 1024-entry cap only counts pending
                // confirmations that are still valid.
                confirmations.values().removeIf(c -> c.expires < System.currentTimeMillis()); if (confirmations.size() >= 1_024) throw new IllegalArgumentException("busy");
                // The permissions are checked again after the async account lookup, and the map is
                // only written inside the onMain callback; the printed confirm command carries the
                // new random id.
                operation = plugin.accounts().target(a[1]).thenAccept(acc -> plugin.onMain(() -> { if (s.hasPermission("parabanking.admin") && s.hasPermission("parabanking.admin.balance")) { UUID id = UUID.randomUUID(); confirmations.put(id, new Confirmation(sender, admin, actor, acc.id(), mode, amount, reason)); plugin.messages().send(s, "admin-confirm", Data.map("command", "/parabank confirm " + id, "number", acc.accountNumber(), "mode", mode, "amount", amount.toPlainString(), "balance", acc.balance().toPlainString(), "reason", reason)); } }));
            } else if (action.equals("confirm")) {
                if (a.length != 2) throw new IllegalArgumentException("admin-adjust-usage");
                UUID id = UUID.fromString(a[1]); Confirmation c = confirmations.get(id);
                // A confirmation is rejected if it is missing, was requested by a different sender
                // key, or is past its sixty-second expiry.
                if (c == null || !c.sender.equals(sender(s)) || c.expires < System.currentTimeMillis()) throw new IllegalArgumentException("confirmation-expired");
                // Removed before execution, so each confirmation id can start at most one engine
                // call.
                confirmations.remove(id); plugin.messages().send(s, "transaction-submitted", Data.map("id", id.toString()));
                // The confirmation id is reused as the transaction id, and the stored snapshot,
                // not the current arguments, supplies the account, amount, mode and reason.
                operation = plugin.engine().execute(id, c.actor, TransactionType.ADMIN_ADJUSTMENT, c.account, null, c.amount, false, TransactionPolicy.admin(c.mode, c.admin, c.reason)).thenAccept(t -> plugin.onMain(() -> plugin.messages().send(s, "admin-transaction", BankCommand.vars(t))));
            } else if (action.equals("audit")) {
                if (a.length > 2) throw new IllegalArgumentException("admin-accounts-usage"); int page = a.length == 2 ? Integer.parseInt(a[1]) - 1 : 0;
                operation = plugin.storage().audit(page).thenAccept(r -> plugin.onMain(() -> { for (String entry : r) plugin.messages().send(s, "audit-line", Data.map("entry", entry)); }));
            } else if (action.equals("cards")) {
                if (a.length != 2) throw new IllegalArgumentException("card-admin-usage");
                operation = owner(a[1]).thenCompose(plugin.storage()::cards).thenAccept(r -> plugin.onMain(() -> { for (BankCard c : r) plugin.messages().send(s, "card-info", Data.map("id", c.id.toString(), "account", c.account.toString(), "status", c.status.name(), "limit", c.limit.toPlainString())); }));
            } else if (action.equals("card")) {
                // Requires the literal fourth argument CONFIRM (any case), e.g. "card <uuid>
                // freeze confirm".
                if (a.length != 4 || !a[3].equalsIgnoreCase("CONFIRM")) throw new IllegalArgumentException("card-admin-usage");
                // freeze maps to LOCKED, unfreeze to ACTIVE and cancel to CANCELLED; any other
                // word leaves status null and fails below.
                UUID id = UUID.fromString(a[1]); BankCard.Status status = a[2].equalsIgnoreCase("freeze") ? BankCard.Status.LOCKED : a[2].equalsIgnoreCase("unfreeze") ? BankCard.Status.ACTIVE : a[2].equalsIgnoreCase("cancel") ? BankCard.Status.CANCELLED : null;
                if (status == null) throw new IllegalArgumentException("card-admin-usage");
                operation = plugin.storage().editCard(id, null, status, null, admin).thenAccept(v -> plugin.onMain(() -> plugin.messages().send(s, "card-updated")));
            }
            // Failures inside the async chain are reported on the main thread, while synchronous
            // validation errors go to the catch below.
            if (operation != null) operation.whenComplete((v,e) -> { if (e != null) plugin.onMain(() -> plugin.messages().error(s, e)); });
        } catch (Exception e) { plugin.messages().error(s, e); }
    }

    /**
     * Text that parses as a UUID is used directly; anything else is looked up as an owner name,
     * and an empty result fails the future with invalid-target.
     */
    private CompletableFuture<UUID> owner(String input) {
        try { return CompletableFuture.completedFuture(UUID.fromString(input)); }
        catch (IllegalArgumentException ignored) { return plugin.storage().ownerByName(input).thenApply(o -> o.orElseThrow(() -> new IllegalArgumentException("invalid-target"))); }
    }

    private void show(CommandSender s, BankAccount a) {
        // String.valueOf turns a null owner into the text "null", and a missing name metadata
        // entry prints as an empty string.
        plugin.messages().send(s, "admin-account", Data.map("id", a.id().toString(), "owner", String.valueOf(a.ownerId()), "name", a.metadata().getOrDefault("name", ""), "number", a.accountNumber(), "type", a.type().name(), "balance", a.balance().toPlainString(), "status", a.status().name()));
    }
}
