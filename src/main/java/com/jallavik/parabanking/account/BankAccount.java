/*
 * Holds one account's identity, owner, number, type, balance, creation time, status and string
 * metadata. Balance, status and metadata are read under the object's monitor. Status is the only
 * field with a setter, and setStatus takes the same lock.
 */
package com.jallavik.parabanking.account;

import com.jallavik.parabanking.util.Data;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class BankAccount {
    private final UUID id, ownerId;
    private final String accountNumber;
    private final AccountType type;
    private BigDecimal balance;
    private final Instant createdAt;
    private AccountStatus status;
    private final Map<String,String> metadata;

    public BankAccount(UUID id, UUID ownerId, String accountNumber, AccountType type, BigDecimal balance, Instant createdAt, AccountStatus status, Map<String,String> metadata) {
        // Every argument except ownerId is null-checked, so an account may have no owner. The
        // balance is scaled to two decimals and bounded by Money.MAX. The metadata map is copied
        // into a fresh HashMap.
        this.id=Objects.requireNonNull(id); this.ownerId=ownerId; this.accountNumber=Objects.requireNonNull(accountNumber);
        this.type=Objects.requireNonNull(type); this.balance=Money.requireValid(balance); this.createdAt=Objects.requireNonNull(createdAt);
        this.status=Objects.requireNonNull(status); this.metadata=new HashMap<>(metadata);
    }
    public UUID id(){return id;} public UUID ownerId(){return ownerId;} public String accountNumber(){return accountNumber;}
    public AccountType type(){return type;} public synchronized BigDecimal balance(){return balance;} public Instant createdAt(){return createdAt;}
    public synchronized AccountStatus status(){return status;} public synchronized void setStatus(AccountStatus s){status=Objects.requireNonNull(s);}
    /**
     * Builds the returned map with Data.copyMap while holding the same lock as setStatus.
     */
    public synchronized Map<String,String> metadata(){return Data.copyMap(metadata);}
}
