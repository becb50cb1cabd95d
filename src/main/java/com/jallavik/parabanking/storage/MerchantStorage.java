/*
 * Runs merchant payments against bank accounts: each merchant gets a system settlement pool
 * account, and orders in merchant_orders move money between that pool and a customer's card-linked
 * account. An order is first reserved, which only writes the order row after checking balances,
 * busy flags and the card's daily allowance. Capture then moves the money and records card usage,
 * complete closes the order, cancel voids a reservation that was never captured, and refund
 * reverses a captured or completed order. Each transition returns the order unchanged when it
 * already has the target state, so repeated calls do not move money twice. Credit-backed cards are
 * validated and charged through CreditStorage, and all database work runs inside bank.sql
 * callbacks.
 */
package com.jallavik.parabanking.storage;

import com.jallavik.parabanking.account.AccountStatus;
import com.jallavik.parabanking.account.AccountType;
import com.jallavik.parabanking.account.BankAccount;
import com.jallavik.parabanking.account.Money;
import com.jallavik.parabanking.card.BankCard;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class MerchantStorage{
private final SQLiteStorage bank;public MerchantStorage(SQLiteStorage bank){this.bank=bank;}
/**
 * Derives the pool account id from the merchant name with a name-based UUID, so the same name
 * always maps to the same account; move and poolAvailable recompute it instead of storing it.
 */
public static UUID pool(String m){return UUID.nameUUIDFromBytes(("ParaBanking:Merchant:"+m).getBytes(StandardCharsets.UTF_8));}
public static String number(String m){return "PB-MERCHANT-"+m;}
private static String id(UUID id){return Objects.requireNonNull(id).toString();}
/**
 * Accepts 1 to 40 letters, digits, underscores or hyphens; null or anything else fails with
 * merchant-invalid before the name is spliced into pool ids and account numbers.
 */
private static void name(String n){if(n==null||!n.matches("[A-Za-z0-9_-]{1,40}"))throw new IllegalArgumentException("merchant-invalid");}
private void initialize(Connection c,String m)throws SQLException{
// INSERT OR IGNORE makes this repeatable: after the first call the row exists and nothing changes,
// so reserve can call it before every order.
name(m);try(PreparedStatement p=c.prepareStatement("INSERT OR IGNORE INTO accounts(id,owner_uuid,account_number,account_type,balance,created_at,status,display_name) VALUES(?,NULL,?,'SYSTEM','0.00',?,'ACTIVE',?)")){p.setString(1,id(pool(m)));p.setString(2,number(m));p.setLong(3,System.currentTimeMillis());p.setString(4,m+" settlement pool");p.executeUpdate();}
// The row is read back because an ignored insert may leave an existing row under the pool id; a
// row that has an owner, is not SYSTEM or carries another number is rejected rather than used as a
// pool.
BankAccount a=bank.account(c,pool(m));
if(a.ownerId()!=null||a.type()!=AccountType.SYSTEM||!a.accountNumber().equals(number(m)))throw new IllegalStateException("Reserved merchant pool conflict");
}
public CompletableFuture<Void>initialize(String m){return bank.sql(c->{initialize(c,m);return null;});}
/**
 * Loads ten columns of one order as strings; a missing id fails with merchant-order-none, which
 * reserve treats as not yet created, and another merchant's order fails with no-permission.
 */
Map<String,String>order(Connection c,String m,UUID k)throws SQLException{try(PreparedStatement p=c.prepareStatement("SELECT * FROM merchant_orders WHERE id=?")){p.setString(1,id(k));try(ResultSet r=p.executeQuery()){if(!r.next())throw new IllegalArgumentException("merchant-order-none");if(!m.equals(r.getString("merchant")))throw new IllegalArgumentException("no-permission");Map<String,String>out=new LinkedHashMap<>();for(String f:Arrays.asList("id","merchant","actor","card","account","amount","direction","description","usage_day","state"))out.put(f,r.getString(f));return Collections.unmodifiableMap(out);}}}
public CompletableFuture<Map<String,String>>order(String merchant,UUID key){name(merchant);return bank.sql(c->order(c,merchant,key));}
/**
 * Lists open orders (RESERVED or CAPTURED) oldest first, re-reading each through order so every
 * entry has the same shape and passes the same merchant check.
 */
public CompletableFuture<List<Map<String,String>>>pending(String merchant){name(merchant);return bank.sql(c->{List<Map<String,String>>out=new ArrayList<>();try(PreparedStatement p=c.prepareStatement("SELECT id FROM merchant_orders WHERE merchant=? AND state IN ('RESERVED','CAPTURED') ORDER BY created_at")){p.setString(1,merchant);try(ResultSet r=p.executeQuery()){while(r.next())out.add(order(c,merchant,UUID.fromString(r.getString(1))));}}return Collections.unmodifiableList(out);});}
/**
 * A debit card may pay only if it belongs to the actor and is active, and its account is also the
 * actor's and is CHECKING or SAVINGS; these fail with card-invalid, while an account in any status
 * other than ACTIVE fails with account-unavailable.
 */
private BankCard card(Connection c,UUID actor,UUID key)throws SQLException{BankCard card=bank.merchantCard(c,key);BankAccount a=bank.account(c,card.account);
if(!card.owner.equals(actor)||card.status!=BankCard.Status.ACTIVE||!actor.equals(a.ownerId())||(a.type()!=AccountType.CHECKING&&a.type()!=AccountType.SAVINGS))throw new IllegalArgumentException("card-invalid");
if(a.status()!=AccountStatus.ACTIVE)throw new IllegalArgumentException("account-unavailable");
return card;}
// remaining daily card limit after recorded usage, reserved payments and pending withdrawals with their fees; below zero once they exceed it
private BigDecimal allowance(Connection c,BankCard card,String day)throws SQLException{BigDecimal spent=bank.merchantSpent(c,card.id,day);
// Reserved PAY orders of the day are not yet in card_usage, so they are added here and count
// against the limit before capture.
try(PreparedStatement p=c.prepareStatement("SELECT amount FROM merchant_orders WHERE card=? AND usage_day=? AND direction='PAY' AND state='RESERVED'")){p.setString(1,id(card.id));p.setString(2,day);try(ResultSet r=p.executeQuery()){while(r.next())spent=spent.add(new BigDecimal(r.getString(1)));}}
// Pending withdrawals on this card and day count together with their fee. Example: limit 500,
// recorded usage 200, a reserved 100 payment and a pending 50 withdrawal with fee 2 leave 148.
try(PreparedStatement p=c.prepareStatement("SELECT t.amount,x.fee FROM transactions t JOIN transaction_contexts x ON x.tx=t.id WHERE x.card=? AND x.usage_day=? AND t.type='WITHDRAWAL' AND t.state='PENDING'")){p.setString(1,id(card.id)); p.setString(2,day);try(ResultSet r=p.executeQuery()){while(r.next())spent=spent.add(new BigDecimal(r.getString(1))).add(new BigDecimal(r.getString(2)));}}
return card.limit.subtract(spent);}
/**
 * Collects the payment sources an actor can choose on the current UTC day: up to 100 debit cards,
 * then CreditStorage's own options.
 */
public CompletableFuture<List<Map<String,String>>>options(UUID actor){return bank.sql(c->{List<Map<String,String>>out=new ArrayList<>();String day=LocalDate.now(ZoneOffset.UTC).toString();
// A card that fails card() throws IllegalArgumentException, which is caught so the card is skipped
// instead of aborting the listing.
try(PreparedStatement p=c.prepareStatement("SELECT id FROM cards WHERE owner=? AND status='ACTIVE' ORDER BY created_at,id LIMIT 100")){p.setString(1,id(actor));try(ResultSet r=p.executeQuery()){while(r.next())try{BankCard card=card(c,actor,UUID.fromString(r.getString(1)));BankAccount a=bank.account(c,card.account);
// Accounts with pending bank work are left out, and remaining is clamped at 0.00 because allowance
// goes negative once usage and pending withdrawals exceed the limit.
if(bank.pending(c,a.id()))continue;Map<String,String>m=new LinkedHashMap<>();m.put("card",id(card.id));m.put("account",id(a.id()));m.put("number",a.accountNumber());m.put("type",a.type().name());m.put("balance",a.balance().toPlainString());m.put("remaining",allowance(c,card,day).max(new BigDecimal("0.00")).toPlainString());out.add(Collections.unmodifiableMap(m));}catch(IllegalArgumentException ignored){}}}
out.addAll(new CreditStorage(bank).options(c,actor));return Collections.unmodifiableList(out);});}
// pool balance minus reserved payouts and captured payments that may still be refunded
private BigDecimal poolAvailable(Connection c,String m)throws SQLException{BigDecimal value=bank.account(c,pool(m)).balance();try(PreparedStatement p=c.prepareStatement("SELECT amount FROM merchant_orders WHERE merchant=? AND ((direction='RECEIVE' AND state='RESERVED') OR (direction='PAY' AND state='CAPTURED'))")){p.setString(1,m);try(ResultSet r=p.executeQuery()){while(r.next())value=value.subtract(new BigDecimal(r.getString(1)));}}return value;}
/**
 * Defaults to allowing credit-backed cards.
 */
public CompletableFuture<Map<String,String>>reserve(String merchant,UUID key,UUID actor,UUID cardId,BigDecimal value,boolean receive,String description){return reserve(merchant,key,actor,cardId,value,receive,description,true);}
/**
 * Checks that need no database run before bank.sql: merchant name, positive amount, non-null ids,
 * and a description of 1 to 200 characters.
 */
public CompletableFuture<Map<String,String>>reserve(String merchant,UUID key,UUID actor,UUID cardId,BigDecimal value,boolean receive,String description,boolean allowCredit){name(merchant);BigDecimal amount=Money.requirePositive(value);id(key);id(actor);id(cardId);
if(description==null||description.isEmpty()||description.length()>200)throw new IllegalArgumentException("merchant-description");
return bank.sql(c->{initialize(c,merchant);String direction=receive?"RECEIVE":"PAY";try{Map<String,String>old=order(c,merchant,key);if(!old.get("actor").equals(id(actor))||!old.get("card").equals(id(cardId))||!old.get("amount").equals(amount.toPlainString())||!old.get("direction").equals(direction)||!old.get("description").equals(description))throw new IllegalArgumentException("idempotency-conflict");return old;}catch(IllegalArgumentException e){if(!"merchant-order-none".equals(e.getMessage()))throw e;}
// Credit cards skip card() and are checked by CreditStorage.validate instead, here with null as
// the last argument, where capture passes the order key.
boolean credit=CreditStorage.exists(c,cardId);
if(credit&&!allowCredit)throw new IllegalArgumentException("Credit borrowing is disabled or not permitted");
if(credit)new CreditStorage(bank).validate(c,merchant,actor,cardId,amount,receive,null);
BankCard card=credit?bank.merchantCard(c,cardId):card(c,actor,cardId);BankAccount a=bank.account(c,card.account);BankAccount pool=bank.account(c,pool(merchant));
// Fails with busy while the customer account or the pool has pending bank work, or when the pool
// is not ACTIVE; credit accounts use the merchant-specific pending check.
if((credit?bank.merchantBankPending(c,a.id()):bank.pending(c,a.id()))||pool.status()!=AccountStatus.ACTIVE||bank.merchantBankPending(c,pool.id()))throw new IllegalArgumentException("busy");
// The UTC date string is stored as usage_day and selects which day's limit the order counts
// against.
String day=LocalDate.now(ZoneOffset.UTC).toString();
// A payout needs the pool's free funds, not just its balance, and the customer's resulting balance
// must pass Money.requireValid; a payment instead needs customer funds, enough daily allowance and
// a valid resulting pool balance.
if(receive){if(poolAvailable(c,merchant).compareTo(amount)<0)throw new IllegalArgumentException("merchant-pool-insufficient");Money.requireValid(a.balance().add(amount));}
else{if(a.balance().compareTo(amount)<0)throw new IllegalArgumentException("insufficient-bank");if(allowance(c,card,day).compareTo(amount)<0)throw new IllegalArgumentException("card-limit");Money.requireValid(pool.balance().add(amount));}
// Only the order row is written here, and balances stay untouched until capture. The positional
// VALUES list follows the table's column order, with state fixed to RESERVED and created and
// updated times set together.
try(PreparedStatement p=c.prepareStatement("INSERT INTO merchant_orders VALUES(?,?,?,?,?,?,?,?,?,'RESERVED',?,?)")){p.setString(1,id(key));p.setString(2,merchant);p.setString(3,id(actor));p.setString(4,id(card.id));p.setString(5,id(a.id()));p.setString(6,amount.toPlainString());p.setString(7,direction);p.setString(8,description);p.setString(9,day);p.setLong(10,System.currentTimeMillis());p.setLong(11,System.currentTimeMillis());p.executeUpdate();}
return order(c,merchant,key);});}
/**
 * Writes the new state without checking the old one, so callers must check the transition first.
 */
private void state(Connection c,UUID key,String value)throws SQLException{try(PreparedStatement p=c.prepareStatement("UPDATE merchant_orders SET state=?,updated_at=? WHERE id=?")){p.setString(1,value);p.setLong(2,System.currentTimeMillis());p.setString(3,id(key));p.executeUpdate();}}
/**
 * Adds delta to the card's recorded usage for the day and upserts the card_usage row; a result
 * below zero throws, so a refund cannot push usage under zero.
 */
private void usage(Connection c,UUID card,String day,BigDecimal delta)throws SQLException{BigDecimal value=Money.requireValid(bank.merchantSpent(c,card,day).add(delta));if(value.signum()<0)throw new IllegalStateException("Negative card usage");try(PreparedStatement p=c.prepareStatement("INSERT INTO card_usage(card,day,spent) VALUES(?,?,?) ON CONFLICT(card,day) DO UPDATE SET spent=excluded.spent")){p.setString(1,id(card)); p.setString(2,day);p.setString(3,value.toPlainString());p.executeUpdate();}}
/**
 * PAY moves money from the account to the pool, RECEIVE from the pool to the account, and a refund
 * swaps the two.
 */
private void move(Connection c,Map<String,String>o,boolean refund)throws SQLException{UUID actor=UUID.fromString(o.get("actor"));UUID account=UUID.fromString(o.get("account"));boolean receive=o.get("direction").equals("RECEIVE");UUID source=receive?pool(o.get("merchant")):account;UUID destination=receive?account:pool(o.get("merchant"));if(refund){UUID swap=source;source=destination;destination=swap;}
BankAccount a=bank.account(c,source);BankAccount b=bank.account(c,destination);BigDecimal amount=new BigDecimal(o.get("amount"));
if(a.status()!=AccountStatus.ACTIVE||b.status()!=AccountStatus.ACTIVE)throw new IllegalArgumentException("account-unavailable");
if(bank.merchantBankPending(c,source)||bank.merchantBankPending(c,destination))throw new IllegalArgumentException("busy");
// The source balance is checked before writing; both balances are then overwritten from the values
// read above.
if(a.balance().compareTo(amount)<0)throw new IllegalArgumentException("insufficient-bank");
// A refund drawn from the pool must fit its free funds. poolAvailable already subtracts this order
// while it is CAPTURED, so its amount is added back: a pool of 100 with captured payments of 30
// (this one) and 50 gives 20, plus 30 is 50, enough to refund 30. A COMPLETED order is not
// subtracted and gets nothing added back.
if(source.equals(pool(o.get("merchant")))&&refund){BigDecimal available=poolAvailable(c,o.get("merchant"));if(o.get("state").equals("CAPTURED"))available=available.add(amount);if(available.compareTo(amount)<0)throw new IllegalArgumentException("merchant-pool-insufficient");}
bank.balance(c,source,a.balance().subtract(amount));bank.balance(c,destination,b.balance().add(amount));
// The transaction id is a name-based UUID of the phase and order id, so each order maps to one
// fixed capture id and one fixed refund id.
UUID tx=UUID.nameUUIDFromBytes(("Merchant:"+(refund?"refund:":"capture:")+o.get("id")).getBytes(StandardCharsets.UTF_8));
// Records both sides' balances from before the move, plus a detail text naming the merchant, the
// order and its description.
try(PreparedStatement p=c.prepareStatement("INSERT INTO transactions(id,actor,type,source,destination,amount,state,created_at,provider,phase,source_before,destination_before,detail) VALUES(?,?,?,?,?,?,'COMPLETED',?,'INTERNAL','SETTLED',?,?,?)")){p.setString(1,id(tx));p.setString(2,id(actor));p.setString(3,refund?"MERCHANT_REFUND":receive?"MERCHANT_PAYOUT":"MERCHANT_PAYMENT");p.setString(4,id(source));p.setString(5,id(destination));p.setString(6,amount.toPlainString());p.setLong(7,System.currentTimeMillis());p.setString(8,a.balance().toPlainString());p.setString(9,b.balance().toPlainString());p.setString(10,o.get("merchant")+" order="+o.get("id")+" "+o.get("description"));p.executeUpdate();}
// Credit-backed orders also update the credit ledger through CreditStorage.charge.
if(CreditStorage.exists(c,UUID.fromString(o.get("card"))))new CreditStorage(bank).charge(c,o,refund);
// Only payments touch card usage: capture adds the amount and refund subtracts it, both on the
// order's usage_day.
if(!receive)usage(c,UUID.fromString(o.get("card")),o.get("usage_day"),refund?amount.negate():amount);}
public CompletableFuture<Map<String,String>>capture(String merchant,UUID key){return capture(merchant,key,true);}
/**
 * allowCredit true becomes null, meaning no actor restriction; false becomes an empty set, which
 * rejects every credit-backed capture.
 */
public CompletableFuture<Map<String,String>>capture(String merchant,UUID key,boolean allowCredit){return capture(merchant,key,allowCredit?null:Collections.emptySet());}
/**
 * When not null, creditActors lists the actors still allowed to borrow on credit.
 */
public CompletableFuture<Map<String,String>>capture(String merchant,UUID key,Set<UUID>creditActors){return bank.sql(c->{Map<String,String>o=order(c,merchant,key);String state=o.get("state");
// Captured or completed orders are returned as they are, so a retried capture does not move money
// again; any state other than RESERVED then fails.
if(state.equals("CAPTURED")||state.equals("COMPLETED"))return o;
if(!state.equals("RESERVED"))throw new IllegalArgumentException("merchant-state");
if(CreditStorage.exists(c,UUID.fromString(o.get("card")))){
if(creditActors!=null&&!creditActors.contains(UUID.fromString(o.get("actor"))))throw new IllegalArgumentException("Credit borrowing is disabled or permission was removed");
// Credit orders are re-validated with the order key, and debit cards re-run card(), so a card or
// account that changed since reserve is caught before money moves.
new CreditStorage(bank).validate(c,merchant,UUID.fromString(o.get("actor")),UUID.fromString(o.get("card")),new BigDecimal(o.get("amount")),o.get("direction").equals("RECEIVE"),key);}
else card(c,UUID.fromString(o.get("actor")),UUID.fromString(o.get("card")));
String captureDay=LocalDate.now(ZoneOffset.UTC).toString();
// A capture on a later UTC day moves the order to today's usage_day and reloads it, so the payment
// counts against today's limit.
if(!captureDay.equals(o.get("usage_day"))){try(PreparedStatement p=c.prepareStatement("UPDATE merchant_orders SET usage_day=? WHERE id=?")){p.setString(1,captureDay);p.setString(2,id(key));p.executeUpdate();}
o=order(c,merchant,key);}
// The allowance still includes this reserved order, so it only has to be non-negative, and
// recorded usage plus this amount must stay within the limit. Example: limit 500, usage 400, this
// order 100 gives allowance 0 and 400+100=500, so both pass; another reserved 50 on the same day
// makes the allowance -50 and fails.
if(o.get("direction").equals("PAY")){BankCard card=bank.merchantCard(c,UUID.fromString(o.get("card")));if(allowance(c,card,o.get("usage_day")).signum()<0||bank.merchantSpent(c,card.id,o.get("usage_day")).add(new BigDecimal(o.get("amount"))).compareTo(card.limit)>0)throw new IllegalArgumentException("card-limit");}
// Money moves before the state changes, and both happen in the same callback.
move(c,o,false);state(c,key,"CAPTURED");return order(c,merchant,key);});}
/**
 * Rejects keys also found in company_fundings or business_settlements, so complete and refund
 * never handle those receipts.
 */
private void genericReceipt(Connection c,UUID key)throws SQLException{try(PreparedStatement p=c.prepareStatement("SELECT 1 FROM company_fundings WHERE id=?")){p.setString(1,id(key));try(ResultSet r=p.executeQuery()){if(r.next())throw new IllegalArgumentException("Company funding belongs to brokerage ledger; do not refund from merchant pool");}}try(PreparedStatement p=c.prepareStatement("SELECT 1 FROM business_settlements WHERE id=?")){p.setString(1,id(key));try(ResultSet r=p.executeQuery()){if(r.next())throw new IllegalArgumentException("Use business settlement API for this receipt");}}}
/**
 * Moves a CAPTURED order to COMPLETED without moving money; a repeat returns the completed order.
 */
public CompletableFuture<Map<String,String>>complete(String merchant,UUID key){return bank.sql(c->{genericReceipt(c,key);Map<String,String>o=order(c,merchant,key);if(o.get("state").equals("COMPLETED"))return o;if(!o.get("state").equals("CAPTURED"))throw new IllegalArgumentException("merchant-state");state(c,key,"COMPLETED");return order(c,merchant,key);});}
/**
 * Voids a RESERVED order. Reserve moved no money and recorded no card usage, so only the state
 * changes.
 */
public CompletableFuture<Map<String,String>>cancel(String merchant,UUID key){return bank.sql(c->{Map<String,String>o=order(c,merchant,key);if(o.get("state").equals("VOID"))return o;if(!o.get("state").equals("RESERVED"))throw new IllegalArgumentException("merchant-state");state(c,key,"VOID");return order(c,merchant,key);});}
/**
 * The reason must not be blank after trimming and may have at most 200 characters; this is checked
 * before any database work.
 */
public CompletableFuture<Map<String,String>>refund(String merchant,UUID key,String reason){if(reason==null||reason.trim().isEmpty()||reason.length()>200)throw new IllegalArgumentException("merchant-description");
return bank.sql(c->{genericReceipt(c,key);return refund(c,merchant,key,reason);});}

/**
 * Returns REFUNDED orders unchanged and refunds only CAPTURED or COMPLETED ones. It fails with
 * busy while other merchant work is pending on the customer account, then reverses the money,
 * marks the order and writes the reason to the audit log.
 */
Map<String,String>refund(Connection c,String merchant,UUID key,String reason)throws SQLException{Map<String,String>o=order(c,merchant,key);if(o.get("state").equals("REFUNDED"))return o;if(!Arrays.asList("CAPTURED","COMPLETED").contains(o.get("state")))throw new IllegalArgumentException("merchant-state");UUID a=UUID.fromString(o.get("account"));if(bank.otherMerchantPending(c,a,key))throw new IllegalArgumentException("busy");move(c,o,true);state(c,key,"REFUNDED");bank.audit(c,merchant,"MERCHANT REFUND "+key+" "+reason);return order(c,merchant,key);}
}
