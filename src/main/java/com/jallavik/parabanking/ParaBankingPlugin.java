/*
 * Starts the banking plugin in two phases. onEnable first builds the configuration, economy
 * detection, SQLite storage, account manager, transaction engine and service objects on the
 * calling thread. It then chains schema setup, ATM loading and NPC binding loading asynchronously.
 * When that chain ends, the result is handed back to the main thread, where the menus, listeners
 * and real command executors are registered and the ready flag is set. Until then, both commands
 * only answer "initializing", and economy calls, join handling and the extension API accessors are
 * refused. startupStage records the current step, so a failure is logged with the step where
 * startup stopped, and then the plugin disables itself.
 */
package com.jallavik.parabanking;

import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.api.ApiService;
import com.jallavik.parabanking.api.BankApi;
import com.jallavik.parabanking.api.BusinessSettlementApi;
import com.jallavik.parabanking.api.CommerceLinkApi;
import com.jallavik.parabanking.api.MerchantApi;
import com.jallavik.parabanking.api.SecuritiesApi;
import com.jallavik.parabanking.atm.AtmService;
import com.jallavik.parabanking.automation.AutomationGui;
import com.jallavik.parabanking.automation.AutomationService;
import com.jallavik.parabanking.business.BusinessGui;
import com.jallavik.parabanking.business.BusinessService;
import com.jallavik.parabanking.card.CardService;
import com.jallavik.parabanking.command.BankCommand;
import com.jallavik.parabanking.command.ParaBankCommand;
import com.jallavik.parabanking.compat.NativeCompatibility;
import com.jallavik.parabanking.compat.ServerCompatibility;
import com.jallavik.parabanking.config.MessageService;
import com.jallavik.parabanking.credit.CreditService;
import com.jallavik.parabanking.economy.EconomyManager;
import com.jallavik.parabanking.economy.EconomyProvider;
import com.jallavik.parabanking.finance.FinanceService;
import com.jallavik.parabanking.finance.LoanGui;
import com.jallavik.parabanking.gui.BankGui;
import com.jallavik.parabanking.gui.ManagementGui;
import com.jallavik.parabanking.presentation.BankPresentation;
import com.jallavik.parabanking.service.AccountManager;
import com.jallavik.parabanking.storage.SQLiteStorage;
import com.jallavik.parabanking.transaction.EconomyAccess;
import com.jallavik.parabanking.transaction.TransactionEngine;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ParaBankingPlugin extends JavaPlugin implements Listener {
    private MessageService messages;
    private ServerCompatibility compatibility;
    private EconomyManager economy;
    private SQLiteStorage storage;
    private AccountManager accounts;
    private TransactionEngine engine;
    private BankGui gui;
    private ManagementGui managementGui;
    private AtmService atms;
    private CardService cards;
    private BusinessService business;
    private BusinessGui businessGui;
    private FinanceService finance;
    private LoanGui loanGui;
    private CreditService credit;
    private AutomationService automation;
    private AutomationGui automationGui;
    private ApiService api;
    private BankPresentation presentation;
    /**
     * Volatile because async storage callbacks and scheduler tasks read it. It becomes true only
     * in completeStartup, and failStartup and onDisable set it back to false.
     */
    private volatile boolean ready;
    /**
     * Written from async stages and read in the failure logs, so it names the last step that began
     * rather than the one that failed.
     */
    private volatile String startupStage = "not started";

    @Override
    public void onEnable() {
        // Clears the flag so an enable that follows an earlier disable begins gated until the new
        // startup finishes.
        ready = false;
        try {
            startupStage = "configuration and messages";
            saveDefaultConfig();
            messages = new MessageService(this);
            compatibility = new ServerCompatibility(getLogger());
            compatibility.logTargetNotice(getConfig().getBoolean("compatibility.warn-untested-server", true));
            startupStage = "economy provider detection";
            economy = new EconomyManager(this);
            economy.detect();
            startupStage = "storage path and banking services";
            // Resolves the configured name against the plugin folder and normalizes it. With root
            // /data/ParaBanking, "parabanking.db" becomes /data/ParaBanking/parabanking.db and is
            // accepted. "../x.db" normalizes outside root and fails startsWith, while "."
            // normalizes to root itself and is rejected by the equality check.
            Path root = getDataFolder().toPath().toAbsolutePath().normalize(), file = root.resolve(getConfig().getString("storage.sqlite-file", "parabanking.db")).normalize();
            if (!file.startsWith(root) || file.equals(root)) throw new IllegalArgumentException("SQLite path must be inside the plugin folder");
            storage = new SQLiteStorage(file, getLogger());
            // AccountStatus.valueOf throws for an unknown status name, and the catch below turns
            // that into a startup failure.
            accounts = new AccountManager(storage, getConfig().getString("accounts.account-number-prefix","PB"), getConfig().getInt("accounts.account-number-digits",12), AccountStatus.valueOf(getConfig().getString("accounts.default-status","ACTIVE")));
            engine = new TransactionEngine(storage, new EconomyAccess() {
                @Override public EconomyProvider provider(){return ParaBankingPlugin.this.economy.provider();}
                // Economy calls run on the main thread, and only while the plugin is enabled and ready
                @Override public <T> CompletableFuture<T> call(Supplier<CompletableFuture<T>> action){
                    // The ready and enabled checks run when the task actually executes, so a task
                    // queued before a disable still fails instead of touching the economy. Both a
                    // synchronous throw from action.get() and an exceptional inner future end up
                    // completing result exceptionally.
                    CompletableFuture<T> result=new CompletableFuture<>(); Runnable run=()->{ if(!ParaBankingPlugin.this.isEnabled()||!ParaBankingPlugin.this.ready){result.completeExceptionally(new IllegalStateException("Plugin unavailable"));return;} try{action.get().whenComplete((v,e)->{if(e==null)result.complete(v);else result.completeExceptionally(e);});}catch(Exception e){result.completeExceptionally(e);}};
                    // If scheduling itself throws, for example while the plugin is shutting down,
                    // the future fails at once instead of never completing.
                    if(Bukkit.isPrimaryThread())run.run();else try{Bukkit.getScheduler().runTask(ParaBankingPlugin.this,run);}catch(Exception e){result.completeExceptionally(e);} return result;
                }
            }, getLogger(), getConfig().getLong("transactions.provider-timeout-seconds",30L));
            // Placeholder executors let both commands answer while async initialization runs;
            // completeStartup replaces them.
            getCommand("bank").setExecutor((s,c,l,a)->{messages.send(s,"initializing"); return true;});
            getCommand("parabank").setExecutor((s,c,l,a)->{messages.send(s,"initializing"); return true;});
            startupStage = "card signing key and management menus";
            // These services must exist before the chain below, which calls atms.reload() and
            // presentation.reloadBindings().
            atms = new AtmService(this); cards = new CardService(this); managementGui = new ManagementGui(this); business = new BusinessService(this); businessGui = new BusinessGui(this); finance = new FinanceService(this); loanGui = new LoanGui(this); credit = new CreditService(this); automation = new AutomationService(this); automationGui = new AutomationGui(this); presentation=new BankPresentation(this);
            startupStage = "SQLite driver and schema initialization";
            // Order matters: the schema must exist before saved ATMs and NPC bindings are read.
            // Any failing stage skips the rest, and its error reaches dispatchStartupCompletion.
            storage.initialize().thenCompose(v->{ startupStage = "saved ATM loading"; return atms.reload(); }).thenCompose(v -> {startupStage="saved NPC binding loading"; return presentation.reloadBindings(); }).whenComplete((v,error)->dispatchStartupCompletion(error));
        }catch(Exception | LinkageError error){failStartup(error);}
    }

    /**
     * Does nothing if the plugin was disabled while the async chain was running. Otherwise it
     * makes sure completeStartup runs on the main thread.
     */
    private void dispatchStartupCompletion(Throwable error){
        if(!isEnabled())return;
        if(Bukkit.isPrimaryThread()){completeStartup(error);return;}
        try{Bukkit.getScheduler().runTask(this,()->completeStartup(error));}
        catch(RuntimeException | LinkageError dispatchError){
            ready=false;
            getLogger().log(Level.SEVERE,"ParaBanking startup completion could not be scheduled during "+startupStage,dispatchError);
            if(error!=null)getLogger().log(Level.SEVERE,"Original ParaBanking startup failure",error);
        }
    }

    private void completeStartup(Throwable error){
        if(!isEnabled())return;
        // An error from the async chain skips all registration and disables the plugin.
        if(error!=null){failStartup(error);return;}
        try{
            startupStage="banking menus and command registration";
            gui = new BankGui(this); getServer().getPluginManager().registerEvents(gui, this); getServer().getPluginManager().registerEvents(managementGui,this); getServer().getPluginManager().registerEvents(atms,this); getServer().getPluginManager().registerEvents(this, this);
            BankCommand bank = new BankCommand(this); getCommand("bank").setExecutor(bank); getCommand("bank").setTabCompleter(bank); ParaBankCommand admin = new ParaBankCommand(this); getCommand("parabank").setExecutor(admin); getCommand("parabank").setTabCompleter(admin);
            getServer().getPluginManager().registerEvents(businessGui,this);
            getServer().getPluginManager().registerEvents(loanGui,this);
            getServer().getPluginManager().registerEvents(automationGui,this);
            // The join handler ignores players while not ready, so players already online are
            // registered here once the flag is set.
            ready = true; NativeCompatibility.onlinePlayers().forEach(p -> remember(p.getUniqueId(), p.getName()));
            startupStage="presentation, scheduled services and API hooks"; presentation.start(); finance.start(); credit.start(); automation.start(); api=new ApiService(this);api.start();
            // Pending transactions are only reported; nothing here resolves or unlocks them.
            storage.pendingTransactions().thenAccept(list->{if(!list.isEmpty())getLogger().severe(list.size()+" pending transactions (up to 100 shown). Review /parabank pending before unlocking funds.");});
            startupStage="ready";
            getLogger().info("ParaBanking Build 14 FIX1 ready. Storage="+storage.name()+", Economy="+economy.provider().id());
        }catch(Exception | LinkageError failure){failStartup(failure);}
    }

    /**
     * The enabled check keeps this from asking to disable a plugin that is already disabled.
     */
    private void failStartup(Throwable failure){
        ready=false;
        getLogger().log(Level.SEVERE,"ParaBanking startup failed during "+startupStage+". Keep the existing database and card-key.yml; do not reset banking data.",failure);
        if(isEnabled())getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Runs only after startup has finished, so automation is already built. api is still checked
     * for null because it is assigned last, after the other services start.
     */
    @EventHandler public void join(PlayerJoinEvent event){if(ready) {remember(event.getPlayer().getUniqueId(), event.getPlayer().getName());automation.join(event.getPlayer());if(api!=null)api.refresh(event.getPlayer().getUniqueId());}}

    /**
     * Records the player's name first. When accounts.auto-create-checking is true, it then looks
     * up an existing personal checking account and opens a new one only if none is found. Any
     * failure in the chain is logged as a warning and swallowed, so a join never fails because of
     * it.
     */
    private void remember(UUID id,String name){boolean auto=getConfig().getBoolean("accounts.auto-create-checking",false); storage.remember(id,name).thenCompose(v->auto?accounts.personal(id,AccountType.CHECKING).thenCompose(a->a.isPresent()?CompletableFuture.completedFuture(a.get()):accounts.openPersonal(id,AccountType.CHECKING)):CompletableFuture.completedFuture(null)).exceptionally(e->{
            getLogger().warning("Account registration failed: "+e);
            return null;
        });}

    /**
     * Runs the action inline on the main thread, or schedules it otherwise. Enabled state is
     * checked again inside the task, because a disable can happen between scheduling and
     * execution. A scheduling refusal drops the action silently.
     */
    public void onMain(Runnable action){if(!isEnabled())return;if(Bukkit.isPrimaryThread())action.run(); else try{Bukkit.getScheduler().runTask(this,()->{if(isEnabled())action.run();});}catch(IllegalStateException ignored){}}
    /**
     * Each field is null-checked because a failed startup may have built only some of them.
     * Scheduled services and the engine stop first, then open menus close. Storage closes in
     * finally, so the database is closed even if a closeAll throws.
     */
    @Override public void onDisable(){ready=false; if(presentation!=null)presentation.stop(); if(api!=null)api.stop(); if(automation!=null)automation.stop(); if(finance!=null)finance.stop(); if(credit!=null)credit.stop(); if(engine!=null)engine.stop(); try{if(gui!=null)gui.closeAll(); if(managementGui!=null)managementGui.closeAll(); if(businessGui!=null)businessGui.closeAll(); if(loanGui!=null)loanGui.closeAll(); if(automationGui!=null)automationGui.closeAll();} finally{if(storage!=null)storage.close();}}
    /**
     * Refused while the engine is busy, with IllegalArgumentException("busy"). reloadConfig runs
     * before the components reload so they read the new values. The ATM reload is asynchronous,
     * and its failure is only logged.
     */
    public void reloadParaBanking(){if(engine.busy())throw new IllegalArgumentException("busy");reloadConfig();presentation.reload();finance.reload();credit.reload();automation.reload();messages.reload();gui.reload();managementGui.reload();businessGui.reload();loanGui.reload();automationGui.reload();economy.detect();atms.reload().exceptionally(e->{getLogger().severe("ATM reload failed: "+e); return null;});}
    public MessageService messages(){return messages;} public ServerCompatibility compatibility(){return compatibility;} public EconomyManager economy(){return economy;} public SQLiteStorage storage(){return storage;} public AccountManager accounts(){return accounts;} public TransactionEngine engine(){return engine;} public BankGui gui(){return gui;} public boolean ready(){return ready;}
    /**
     * Each call returns a new instance once ready, unlike merchantApi below, which is created once
     * and cached.
     */
    public BusinessSettlementApi businessSettlementApi(){if(!ready())throw new IllegalStateException("initializing"); return new BusinessSettlementApi(this);}
    public CommerceLinkApi commerceLinkApi(){if(!ready())throw new IllegalStateException("initializing"); return new CommerceLinkApi(this);}
    public SecuritiesApi securitiesApi(){if(!ready())throw new IllegalStateException("initializing"); return new SecuritiesApi(this);}
    private MerchantApi merchantApi;
    public MerchantApi merchantApi(){if(!ready())throw new IllegalStateException("initializing"); if(merchantApi==null)merchantApi=new MerchantApi(this); return merchantApi;}
    /**
     * api() returns null until completeStartup has created the API service.
     */
    public ManagementGui managementGui(){return managementGui;} public AtmService atms(){return atms;} public CardService cards(){return cards;} public BusinessService business(){return business;} public BusinessGui businessGui(){return businessGui;} public AutomationService automation(){return automation;} public AutomationGui automationGui(){return automationGui;} public BankApi api(){return api==null?null:api.api();} public BankPresentation presentation(){return presentation;} public CreditService credit(){return credit;} public FinanceService finance(){return finance;} public LoanGui loanGui(){return loanGui;}
}
