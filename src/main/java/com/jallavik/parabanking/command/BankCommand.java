/*
 * Routes the player /bank command. Cards, business, payments, notifications, credit and loans are
 * handed to other services, while account and money actions are built here as asynchronous chains
 * that reply through plugin.onMain. onCommand and the completion callbacks share two pieces of
 * state: working marks a player busy from when their chain is built until it finishes, and
 * lastMoney timestamps monetary requests for the cooldown. vars formats a transaction for message
 * templates and is also used by the admin commands. Tab completion suggests subcommands and
 * account types by argument position.
 */
package com.jallavik.parabanking.command;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.service.AccountManager;
import com.jallavik.parabanking.transaction.BankTransaction;
import com.jallavik.parabanking.transaction.TransactionType;
import com.jallavik.parabanking.util.Data;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The player-facing /bank command. Several subcommands are delegated to other services; the
 * account and money actions are handled here with one in-flight operation per player and a
 * cooldown on money requests.
 */
public final class BankCommand implements TabExecutor, Listener {
    private final ParaBankingPlugin plugin;
    /**
     * Players with an account or money operation still running; added only after the chain is
     * built and removed in its completion callback.
     */
    private final Set<UUID> working = new HashSet<>();
    /**
     * Time in milliseconds of each player's last monetary request, used for the cooldown and
     * dropped when the player quits.
     */
    private final Map<UUID, Long> lastMoney = new HashMap<>();

    public BankCommand(ParaBankingPlugin plugin) {
        this.plugin = plugin;
        // Registration is needed for quit() to fire and clear cooldown entries.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void quit(PlayerQuitEvent e) {
        lastMoney.remove(e.getPlayer().getUniqueId());
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path below needs a player UUID, so other senders are refused.
        if (!(sender instanceof Player p)) { plugin.messages().send(sender, "player-only"); return true; }
        if (!p.hasPermission("parabanking.use")) { plugin.messages().send(p, "no-permission"); return true; }
        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            if (p.hasPermission("parabanking.gui")) plugin.gui().dashboard(p); else plugin.messages().send(p, "no-permission");
            return true;
        }
        String action = args[0].toLowerCase(Locale.ROOT);
        if (action.equals("menu")) {
            try {
                if (args.length != 2) throw new IllegalArgumentException("menu-usage");
                plugin.presentation().open(p, args[1]);
            } catch (Exception e) { plugin.messages().error(p, e); }
            return true;
        }
        // Delegated subcommands return before the busy and cooldown checks, which therefore apply
        // only to the actions in the node map below.
        if (action.equals("cards")) { plugin.cards().command(p,args); return true; }
        if (action.equals("business")) { plugin.business().command(p,args); return true; }
        if (action.equals("payments")) { plugin.automation().command(p,args); return true; }
        if (action.equals("notifications")) { plugin.automation().notifications(p,args); return true; }
        if (action.equals("credit")) { plugin.credit().command(p,args,false); return true; }
        if (action.equals("loans")) { plugin.finance().command(p,args); return true; }
        if (action.equals("help")) { plugin.messages().send(p, "help"); return true; }
        // Maps each locally handled action to its permission suffix; select, balance and accounts
        // share account.view, and move uses transfer; an unknown action gets the help text.
        String node = Data.map("open", "account.open", "select", "account.view", "balance", "account.view", "accounts", "account.view", "close", "account.close", "deposit", "deposit", "withdraw", "withdraw", "transfer", "transfer", "move", "transfer", "transactions", "transactions").get(action);
        if (node == null) { plugin.messages().send(p, "help"); return true; }
        if (!p.hasPermission("parabanking." + node)) { plugin.messages().send(p, "no-permission"); return true; }

        UUID id = p.getUniqueId();
        // Blocks a new local action while the player's previous one is still in flight.
        if (working.contains(id)) { plugin.messages().send(p, "busy"); return true; }
        boolean monetary = Data.set("deposit", "withdraw", "transfer", "move").contains(action);
        // The configured cooldown has a floor of 250 ms: a configured 100 becomes 250, and a
        // missing value gives 750.
        long now = System.currentTimeMillis(); long cooldown = Math.max(250L, plugin.getConfig().getLong("transactions.request-cooldown-ms", 750L));
        // Example: last request at 1000 ms, now 1500 ms, cooldown 750: 500 < 750, so the request
        // is refused as busy.
        if (monetary && now - lastMoney.getOrDefault(id, 0L) < cooldown) { plugin.messages().send(p, "busy"); return true; }
        try {
            int maxPage = Math.max(1, plugin.getConfig().getInt("transactions.max-history-page", 1_000));
            CompletableFuture<?> operation;
            if (action.equals("transactions")) {
                if (args.length > 2) throw new IllegalArgumentException("usage");
                // A typed page of 1000 becomes index 999, which is under the default maxPage of
                // 1000 and passes; a typed 1001 is rejected below.
                int page = args.length == 2 ? Integer.parseInt(args[1]) - 1 : 0;
                if (page < 0 || page >= maxPage) throw new IllegalArgumentException("usage");
                // Requests eight entries per page for this player.
                operation = plugin.storage().history(id, page, 8).thenAccept(list -> plugin.onMain(() -> {
                    plugin.messages().send(p, "history-header", Data.map("page", Integer.toString(page + 1)));
                    if (list.isEmpty()) plugin.messages().send(p, "history-empty");
                    list.forEach(t -> plugin.messages().send(p, "history-line", vars(t)));
                }));
            } else if (action.equals("accounts")) {
                if (args.length != 1) throw new IllegalArgumentException("usage");
                // Looks up checking and savings together, and lists them in that order with an
                // account-none line for each type that is missing.
                operation = plugin.accounts().personal(id, AccountType.CHECKING).thenCombine(plugin.accounts().personal(id, AccountType.SAVINGS), (a,b) -> Data.list(a,b))
                        .thenAccept(list -> plugin.onMain(() -> list.forEach(a -> { if (a.isPresent()) show(p, a.get()); else plugin.messages().send(p, "account-none", Data.map("type", "checking/savings")); })));
            } else if (monetary) {
                // Transfer and move take the destination in args[1], so their amount sits one
                // position later than for deposit and withdraw.
                int amountIndex = action.equals("transfer") || action.equals("move") ? 2 : 1;
                // After the amount come an optional account type and an optional transaction UUID:
                // deposit accepts 2 to 4 arguments, transfer 3 to 5.
                if (args.length <= amountIndex || args.length > amountIndex + 3) throw new IllegalArgumentException("usage");
                BigDecimal amount = Money.parse(args[amountIndex]);
                // The ceiling is read from config on every request and must be positive; amounts
                // above it are refused.
                BigDecimal maximum = Money.requirePositive(new BigDecimal(plugin.getConfig().getString("transactions.max-amount", "1000000000.00")));
                if (amount.compareTo(maximum) > 0) throw new IllegalArgumentException("invalid-amount");
                AccountType explicitType = args.length > amountIndex + 1 ? AccountManager.type(args[amountIndex+1]) : null;
                // A supplied UUID becomes the transaction id; otherwise a random one is generated.
                UUID transactionId = args.length > amountIndex + 2 ? UUID.fromString(args[amountIndex+2]) : UUID.randomUUID();
                TransactionType type = action.equals("deposit") ? TransactionType.DEPOSIT : action.equals("withdraw") ? TransactionType.WITHDRAWAL : TransactionType.TRANSFER;
                String targetInput = amountIndex == 2 ? args[1] : null;
                // For move the target argument is one of the player's own account types; for
                // transfer it is resolved by the business service instead.
                boolean ownTransfer = action.equals("move"); AccountType targetType = ownTransfer ? AccountManager.type(targetInput) : null;
                CompletableFuture<AccountType> source = explicitType == null ? plugin.storage().selected(id) : CompletableFuture.completedFuture(explicitType);
                // The cooldown is stamped only after all synchronous validation has passed, so a
                // request that fails later in the chain still counts.
                lastMoney.put(id, now);
                operation = source.thenCompose(sourceType -> require(id, sourceType)).thenCompose(from -> {
                    CompletableFuture<BankAccount> dest = targetInput == null
                        ? CompletableFuture.completedFuture(null)
                        : ownTransfer ? require(id, targetType) : plugin.business().destination(targetInput);
                    // A null destination is passed for deposit and withdraw.
                    return dest.thenCompose(to -> plugin.engine().execute(transactionId, id, type, from.id(), to == null ? null : to.id(), amount, ownTransfer));
                }).thenAccept(t -> plugin.onMain(() -> plugin.messages().send(p, "transaction-result", vars(t))));
                // Sent immediately with the transaction id, before the asynchronous result message
                // arrives.
                plugin.messages().send(p, "transaction-submitted", Data.map("id", transactionId.toString()));
            } else {
                if (args.length > 2) throw new IllegalArgumentException("usage");
                AccountType explicitType = args.length == 2 ? AccountManager.type(args[1]) : null;
                // Select and close need an explicit type; open and balance fall back to the
                // stored selected account type.
                if ((action.equals("select") || action.equals("close")) && explicitType == null) throw new IllegalArgumentException("usage");
                // With no type argument, the player's stored selected account type is used.
                CompletableFuture<AccountType> typeFuture = explicitType == null ? plugin.storage().selected(id) : CompletableFuture.completedFuture(explicitType);
                String playerName = p.getName();
                // Records the player's current name before resolving the type and running the
                // action.
                operation = plugin.storage().remember(id, playerName).thenCompose(ignored -> typeFuture).thenCompose(type -> switch (action) {
                    case "open" -> plugin.accounts().openPersonal(id, type).thenAccept(a -> plugin.onMain(() -> plugin.messages().send(p, "account-created", Data.map("type", type.name().toLowerCase(Locale.ROOT), "number", a.accountNumber()))));
                    case "select" -> require(id, type).thenCompose(a -> plugin.storage().select(id, type)).thenAccept(v -> plugin.onMain(() -> plugin.messages().send(p, "selected", Data.map("type", type.name()))));
                    case "close" -> require(id, type).thenCompose(a -> plugin.storage().status(a.id(), id, AccountStatus.CLOSED, playerName)).thenAccept(v -> plugin.onMain(() -> plugin.messages().send(p, "account-closed", Data.map("type", type.name()))));
                    // The balance action lands here and shows the resolved account.
                    default -> require(id, type).thenAccept(a -> plugin.onMain(() -> show(p, a)));
                });
            }
            // Marked busy only once the chain exists, so a synchronous exception above never
            // leaves the player stuck as busy.
            working.add(id);
            // Runs on both success and failure, always clearing the busy flag on the main thread
            // before reporting any error.
            operation.whenComplete((v,error) -> plugin.onMain(() -> { working.remove(id); if (error != null) plugin.messages().error(p, error); }));
        } catch (Exception e) { plugin.messages().error(p, e); }
        return true;
    }

    private CompletableFuture<BankAccount> require(UUID owner, AccountType type) {
        // Turns a missing personal account into a failed future with the account-none message key.
        return plugin.accounts().personal(owner, type).thenApply(a -> a.orElseThrow(() -> new IllegalArgumentException("account-none")));
    }

    private void show(Player p, BankAccount a) {
        plugin.messages().send(p, "account-info", Data.map("type", a.type().name(), "number", a.accountNumber(), "balance", a.balance().toPlainString(), "status", a.status().name()));
    }

    public static Map<String,String> vars(BankTransaction t) {
        // Null values get readable placeholders: a missing destination shows "wallet", a missing
        // wallet snapshot "not recorded", and a missing destination balance "n/a".
        return Data.map("id", t.id().toString(), "type", t.type().name(), "amount", t.amount().toPlainString(), "state", t.state().name(),
                "source", t.source().toString(), "destination", t.destination() == null ? "wallet" : t.destination().toString(), "phase", t.phase(), "detail", t.detail(),
                "time", Instant.ofEpochMilli(t.createdAt()).toString(), "provider", t.provider(), "wallet-before", t.walletBefore() == null ? "not recorded" : t.walletBefore().toPlainString(),
                "source-before", t.sourceBefore().toPlainString(), "destination-before", t.destinationBefore() == null ? "n/a" : t.destinationBefore().toPlainString());
    }

    @Override public List<String> onTabComplete(CommandSender s, Command c, String l, String[] a) {
        // Conditions are tried in order and the first match wins, so options depend on both the
        // argument position and the first subcommand; the default is an empty list.
        List<String> options = a.length == 1 ? Data.list("menu","gui","open","accounts","select","balance","deposit","withdraw","transfer","move","transactions","close","cards","business","credit","loans","payments","notifications","help")
            : a.length == 2 && a[0].equalsIgnoreCase("menu") ? plugin.presentation().menuNames()
            : a.length == 2 && a[0].equalsIgnoreCase("payments") ? Data.list("gui","list","info","create","pause","resume","cancel")
            : a.length == 3 && a[0].equalsIgnoreCase("payments") && a[1].equalsIgnoreCase("create") ? Data.list("TRANSFER","SUBSCRIPTION","SALARY")
            : a.length == 2 && a[0].equalsIgnoreCase("notifications") ? Data.list("ack")
            : a.length == 2 && a[0].equalsIgnoreCase("loans") ? Data.list("gui","list","apply","info","pay","autopay","cancel")
            : a.length == 2 && Data.set("open","select","balance","close","move").contains(a[0].toLowerCase(Locale.ROOT)) ? Data.list("checking","savings")
            : a.length == 3 && Data.set("deposit","withdraw").contains(a[0].toLowerCase(Locale.ROOT)) ? Data.list("checking","savings")
            : a.length == 4 && Data.set("transfer","move").contains(a[0].toLowerCase(Locale.ROOT)) ? Data.list("checking","savings") : Data.list();
        // Matching is by case-insensitive prefix on the last argument.
        String prefix = a[a.length-1].toLowerCase(Locale.ROOT);
        return options.stream().filter(x -> x.toLowerCase(Locale.ROOT).startsWith(prefix)).collect(Collectors.toList());
    }
}
