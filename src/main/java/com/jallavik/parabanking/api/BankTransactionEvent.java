/*
 * Bukkit event carrying one transaction reported by the engine observer and fired by ApiService.
 * The static getHandlerList is required by Bukkit's event registration.
 */
package com.jallavik.parabanking.api;

import com.jallavik.parabanking.transaction.BankTransaction;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class BankTransactionEvent extends Event {
    private static final HandlerList HANDLERS=new HandlerList(); private final BankTransaction transaction;
    public BankTransactionEvent(BankTransaction transaction){this.transaction=transaction;}
    public BankTransaction transaction(){return transaction;}
    public HandlerList getHandlers(){return HANDLERS;} public static HandlerList getHandlerList(){return HANDLERS;}
}
