package com.jallavik.parabanking.card;

import com.jallavik.parabanking.ParaBankingPlugin;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.compat.NativeCompatibility;
import com.jallavik.parabanking.service.AccountManager;
import com.jallavik.parabanking.util.Data;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Handles the /bank cards subcommands and makes the signed paper items that stand for cards.
 */
public final class CardService {
    /**
     * Reads the card id back from a card item. An item counts only when its marker lore line
     * carries a signature made with this server's key, so an edited or copied-in id reads as
     * empty. Reading never throws, never touches the database and never changes the item.
     */
    public static final class Identity {
        /**
         * A marker line holds MARK, the card id, ':' and the signature. URL-safe Base64 has no
         * ':', so a valid line splits into exactly two parts.
         */
        private static final String MARK = "§8card:", PREFIX = "card-item:v1:";
        private final byte[] secret;
        private Identity(byte[] secret){this.secret=secret;}
        /**
         * The limit -1 keeps an empty trailing signature as its own part. Lines without the marker
         * are skipped, and the first line with a matching signature wins. A marker line with a
         * malformed id throws, and the catch then makes the whole item read as empty, even if a
         * later line is valid.
         */
        public Optional<UUID> read(ItemStack item){try{ItemMeta meta=item==null?null:item.getItemMeta();List<String> lore=meta==null?null:meta.getLore();if(lore==null)return Optional.empty();for(String line:lore){if(line==null||!line.startsWith(MARK))continue;String[] parts=line.substring(MARK.length()).split(":",-1);if(parts.length!=2)continue;UUID id=UUID.fromString(parts[0]);if(MessageDigest.isEqual(sign(id).getBytes(StandardCharsets.UTF_8),parts[1].getBytes(StandardCharsets.UTF_8)))return Optional.of(id);}return Optional.empty();}catch(RuntimeException e){return Optional.empty();}}
        // HMAC-SHA256 over the fixed prefix and the card id, URL-safe Base64 without padding. A new Mac per call keeps this thread-safe.
        private String sign(UUID id){try{Mac mac=Mac.getInstance("HmacSHA256");mac.init(new SecretKeySpec(secret,"HmacSHA256"));return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal((PREFIX+id).getBytes(StandardCharsets.UTF_8)));}catch(GeneralSecurityException e){throw new IllegalStateException(e);}}
    }
    private final ParaBankingPlugin plugin; private final Identity identity;
    /**
     * The key is loaded in the constructor, so a bad card-key.yml stops the service from being
     * built instead of failing on the first card.
     */
    public CardService(ParaBankingPlugin plugin){this.plugin=plugin;identity=new Identity(key(new File(plugin.getDataFolder(),"card-key.yml")));}
    public Identity identity(){return identity;}
    /**
     * The signing key is made once, at the first start, as 32 random bytes in Base64 under "key".
     * An existing file is never rewritten: a new key would void every card item players hold, so
     * an unreadable or short key fails startup instead.
     */
    private static byte[] key(File file){try{if(!file.exists()){byte[] secret=new byte[32];new SecureRandom().nextBytes(secret);YamlConfiguration yaml=new YamlConfiguration();yaml.set("key",Base64.getEncoder().encodeToString(secret));yaml.save(file);return secret;}byte[] secret=Base64.getDecoder().decode(YamlConfiguration.loadConfiguration(file).getString("key",""));if(secret.length<32)throw new IllegalStateException("Invalid card-key.yml: key shorter than 32 bytes");return secret;}catch(IOException|IllegalArgumentException e){throw new IllegalStateException("Invalid card-key.yml",e);}}
    /**
     * Every action needs ready(), an online player and both card nodes. Only issue also needs
     * parabanking.cards.issue.
     */
    private boolean allowed(Player p,boolean issue){return plugin.ready()&&p.isOnline()&&p.hasPermission("parabanking.use")&&p.hasPermission("parabanking.cards")&&(!issue||p.hasPermission("parabanking.cards.issue"));}
    private static Map<String,String> vars(BankCard c){return Data.map("id",c.id.toString(),"account",c.account.toString(),"status",c.status.name(),"limit",c.limit.toPlainString());}
    public void command(Player p,String[]args){
        // args[1] is the action; with none given, the card menu opens.
        String action=args.length>1?args[1].toLowerCase(Locale.ROOT):"gui";
        // Permissions are checked before any argument is parsed, so a player without them never
        // sees a usage error.
        if(!allowed(p,action.equals("issue"))){plugin.messages().send(p,"no-permission");return;}
        UUID owner=p.getUniqueId();
        try{
            if(action.equals("gui")){if(args.length>2)throw new IllegalArgumentException("card-usage");plugin.managementGui().cards(p);return;}
            if(action.equals("issue")&&args.length==3){
                // The card cap is clamped to 1..100 as for credit lines; storage counts every card that is not cancelled, credit cards included.
                AccountType type=AccountManager.type(args[2]);int maximum=Math.max(1,Math.min(100,plugin.getConfig().getInt("cards.max-per-player",8)));BigDecimal limit=Money.parse(plugin.getConfig().getString("cards.default-limit","1000.00"));
                // The player's personal account of the given type must exist, or the future fails
                // with account-none. The cap and default limit are read from config on every
                // issue.
                complete(p,plugin.accounts().personal(owner,type).thenCompose(a->plugin.storage().issueCard(owner,a.orElseThrow(()->new IllegalArgumentException("account-none")).id(),limit,maximum)),c->plugin.messages().send(p,"card-info",vars(c)));
            }
            // Credit cards are handed out here too, so the card's account type is not checked. A full inventory gets nothing.
            else if(action.equals("item")&&args.length==3){UUID id=UUID.fromString(args[2]);complete(p,plugin.storage().card(id),c->{if(!owner.equals(c.owner))plugin.messages().send(p,"card-invalid");else if(c.status==BankCard.Status.CANCELLED)plugin.messages().send(p,"card-cancelled");else if(!p.getInventory().addItem(item(c)).isEmpty())plugin.messages().send(p,"card-inventory-full");else plugin.messages().send(p,"card-item-given",Data.map("id",c.id.toString()));});}
            else if((action.equals("freeze")||action.equals("unfreeze"))&&args.length==3||action.equals("cancel")&&args.length==4&&args[3].equalsIgnoreCase("CONFIRM")){UUID id=UUID.fromString(args[2]);BankCard.Status status=action.equals("freeze")?BankCard.Status.LOCKED:action.equals("unfreeze")?BankCard.Status.ACTIVE:BankCard.Status.CANCELLED;complete(p,plugin.storage().editCard(id,owner,status,null,p.getName()),v->plugin.messages().send(p,"card-updated"));}
            else if(action.equals("limit")&&args.length==4){UUID id=UUID.fromString(args[2]);BigDecimal limit=Money.parse(args[3]);complete(p,plugin.storage().editCard(id,owner,null,limit,p.getName()),v->plugin.messages().send(p,"card-updated"));}
            else throw new IllegalArgumentException("card-usage");
        }catch(Exception e){plugin.messages().error(p,e);}
    }
    /**
     * Results are handled on the main thread, and only while the player is online and still holds
     * the card permissions.
     */
    private <T> void complete(Player p,CompletableFuture<T> work,Consumer<T> done){work.whenComplete((v,e)->plugin.onMain(()->{if(!allowed(p,false))return;if(e!=null)plugin.messages().error(p,e);else done.accept(v);}));}
    // The visible name and lore come from messages; the last lore line is the signed marker that Identity reads.
    private ItemStack item(BankCard c){Map<String,String> vars=vars(c);ItemStack item=NativeCompatibility.icon("PAPER",Material.PAPER);ItemMeta meta=item.getItemMeta();NativeCompatibility.decorate(meta,plugin.messages().component("card-item-name",vars),Data.list(plugin.messages().component("card-item-lore",vars)));List<String> lore=meta.getLore()==null?new ArrayList<>():new ArrayList<>(meta.getLore());lore.add(Identity.MARK+c.id+":"+identity.sign(c.id));meta.setLore(lore);item.setItemMeta(meta);return item;}
}
